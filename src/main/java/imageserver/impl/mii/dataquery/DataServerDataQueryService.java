/*
 * Serves data queries through DataServerClientAdapter. Each invoke rebuilds the config from the
 * resources directory, creates a new adapter, converts the description's string-keyed parameters
 * to QueryParam keys, and then returns or streams the result.
 */
package imageserver.impl.mii.dataquery;

import imageserver.impl.mii.dataquery.DataServerClientAdapter.ConfigParam;
import imageserver.impl.mii.dataquery.DataServerClientAdapter.QueryParam;
import imageserver.model.ImageServerDataQueryDescription;
import imageserver.router.DataService;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class DataServerDataQueryService extends DataService {

    private static Logger LOG = Logger.getLogger(DataServerDataQueryService.class);
	private Map<ConfigParam, String> configParams = null;

	public DataServerDataQueryService() {
		this(null);
	}

	public DataServerDataQueryService(String name) {
		super(name);
	}

	@Override
	public String invoke(ImageServerDataQueryDescription dqdesc) throws RuntimeException {
		// Rebuilds the shared configParams field on each call, from the resources directory at
		// that moment.
		setupConfigParams();
		DataServerClientAdapter dqa = new DataServerClientAdapter(configParams);
		Map<QueryParam, String> queryParams = convertParams(dqdesc.getParams());
		return dqa.run(queryParams);
	}

	@Override
	public void invoke(ImageServerDataQueryDescription dqdesc, OutputStream out)
			throws RuntimeException {
		setupConfigParams();
		DataServerClientAdapter dqa = new DataServerClientAdapter(configParams);
		Map<QueryParam, String> queryParams = convertParams(dqdesc.getParams());
		dqa.run(queryParams, out);
	}

	/**
	 * Keys must match enum constant names exactly, case included: "MRN" converts, but "mrn" is
	 * logged and dropped while the rest of the parameters still go through.
	 */
	private Map<QueryParam, String> convertParams(Map<String, String> params) {
		Map<QueryParam, String> converts = new HashMap<QueryParam, String>();
		for (String key : params.keySet()) {
			try {
				converts.put(QueryParam.valueOf(key), params.get(key));
			} catch (Exception e) {
                LOG.error("Can't convert string to QueryParam.  Not passing it along.", e);
			}
		}
		return converts;
	}

	private void setupConfigParams() {
		String base = getResourcesDir();
        LOG.info("Created DataServer service.  Resources dir: "+base);
		configParams = new HashMap<ConfigParam, String>();
		configParams.put(ConfigParam.BASE, base);
		// Config file paths are joined to the resources directory with "/", e.g. "res" gives
		// "res/ucla/dataserverConfig.xml".
		configParams.put(ConfigParam.CLIENT_CONFIG, base + "/ucla/dataserverConfig.xml");
		configParams.put(ConfigParam.QUERY_CONFIG, base + "/ucla/dataserverQueries.xml");
		configParams.put(ConfigParam.QUERY_TIMEOUT, "180000");
	}
}
