/*
 * Runs DataServer retrievals from a map of query parameters and hands back the result either as
 * one string or written to a stream. Two special keys short-circuit the retrieval, returning the
 * supported query list or a query description instead. Otherwise setupQuery builds a lookup table
 * from the parameters and passes it, with the configured query config, client config and base
 * directory, to a fresh DataServerRetrieval.
 */
package imageserver.impl.mii.dataquery;

import dataserver.client.DataServerQueryParam;
import dataserver.client.DataServerRetrieval;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.tools.ant.filters.StringInputStream;

/**
 * This adapter runs a data query using the DataServer client-side component.
 * 
 * To use it, first initialize the configuration parameters. Then provide and
 * execute the query. The result will be returned as a string. Alternatively,
 * an OutputStream may be supplied to receive the results.
 */
public class DataServerClientAdapter {

	public enum ConfigParam {
		HOST, BASE, CLIENT_CONFIG, QUERY_CONFIG, QUERY_TIMEOUT
	}

	public enum QueryParam {

		USERNAME,
		PASSWORD, DATASOURCE, MRN, BEGIN_DATE, END_DATE, GET_AVAILABLE_DATASOURCES, GET_PARAMETERS_FOR_DATASOURCE,

		LASTNAME, FIRSTNAME, SEX, FACILITY, SEARCHTYPE, SEARCHCOMPLETELASTNAME, DEIDENTIFY
	}

	private String host = null;
	private String base = null;
	private String clientConfig = null;
	private String queryConfig = null;

	/**
	 * Reads the base directory and the two config file paths from the map; absent keys leave those
	 * fields null.
	 */
	public DataServerClientAdapter(Map<ConfigParam, String> configParams) {
		host = configParams.get(ConfigParam.HOST);
		base = configParams.get(ConfigParam.BASE);
		clientConfig = configParams.get(ConfigParam.CLIENT_CONFIG);
		queryConfig = configParams.get(ConfigParam.QUERY_CONFIG);
	}

	/**
	 * Lines are joined without separators, and the result is null if reading fails.
	 */
	public String run(Map<QueryParam, String> queryParams) {
		InputStream is = setupQuery(queryParams);
		return readResult(is);
	}

	/**
	 * Line breaks are dropped while copying, and closing the writer also closes out; a read error
	 * is printed and leaves out open.
	 */
	public void run(Map<QueryParam, String> queryParams, OutputStream out) {
		InputStream is = setupQuery(queryParams);

		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));

			String line = null;
			while ((line = br.readLine()) != null) {
				bw.append(line);
			}
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private InputStream setupQuery(Map<QueryParam, String> queryParams) {

		// Presence of the key is enough: its value is ignored, and it wins over every other
		// parameter.
		if (queryParams.containsKey(QueryParam.GET_AVAILABLE_DATASOURCES)) {
			return new StringInputStream(getDataSources());
		}
		String paramsForDs = queryParams.get(QueryParam.GET_PARAMETERS_FOR_DATASOURCE);
		if (paramsForDs != null) {
			return new StringInputStream(getParamsForDataSource(paramsForDs));
		}

		String username = queryParams.get(QueryParam.USERNAME);
		String password = queryParams.get(QueryParam.PASSWORD);
		String datasource = queryParams.get(QueryParam.DATASOURCE);

		String mrn = queryParams.get(QueryParam.MRN);

		// Without an MRN a number is made from the thread id plus the current milliseconds, e.g.
		// thread 12 at 1000 ms gives "1012".
		if (mrn == null || mrn.equals("")) {
			mrn = String.valueOf(Thread.currentThread().getId() + System.currentTimeMillis());
		}

		String beginDate, endDate;
		beginDate = queryParams.get(QueryParam.BEGIN_DATE);
		endDate = queryParams.get(QueryParam.END_DATE);

		String targetDir = base;

		Hashtable<String, String> lookupValues = new Hashtable<String, String>();
		lookupValues.put(DataServerRetrieval.TARGET_PATH, targetDir);
		lookupValues.put(DataServerQueryParam.DEFAULT_PATIENT_ID_KEY, mrn);
		lookupValues.put(DataServerQueryParam.DEFAULT_LOGIN_KEY, username);
		lookupValues.put(DataServerQueryParam.DEFAULT_PASSWORD_KEY, password);

		// The de-identify entry is always present, and it is empty when not requested.
		if (queryParams.containsKey(QueryParam.DEIDENTIFY)) {
			lookupValues.put(DataServerQueryParam.DEFAULT_DEIDENTIFY_KEY, queryParams
					.get(QueryParam.DEIDENTIFY));
		} else {
			lookupValues.put(DataServerQueryParam.DEFAULT_DEIDENTIFY_KEY, "");
		}

		if (beginDate != null)
			lookupValues.put(DataServerQueryParam.DEFAULT_START_DATE_KEY, beginDate);
		if (endDate != null)
			lookupValues.put(DataServerQueryParam.DEFAULT_END_DATE_KEY, endDate);

		// Every parameter is also copied under its lowercased enum name, e.g. BEGIN_DATE as
		// "begin_date", username and password included.
		for (QueryParam qp : queryParams.keySet()) {
			lookupValues.put(qp.toString().toLowerCase(), queryParams.get(qp));
		}

		// The six-element argument array passes the query config, client config and base
		// directory, leaving the last three null.
		DataServerRetrieval dsr = new DataServerRetrieval(new String[] { queryConfig,
				clientConfig, base, null, null, null });
		dsr.setDebug(true);

		InputStream is = dsr.executeRetrieval(datasource, lookupValues, false);
		// A null stream from the retrieval becomes a RuntimeException rather than reaching the
		// readers.
		if (is == null) {
			throw new RuntimeException("Input source is null");
		} else {
			return is;
		}
	}

	/**
	 * Builds its own retrieval with the same arguments as setupQuery and returns the description
	 * text unchanged.
	 */
	private String getParamsForDataSource(String datasource) {
		DataServerRetrieval dsr = new DataServerRetrieval(new String[] { queryConfig,
				clientConfig, base, null, null, null });
		dsr.setDebug(true);

		return dsr.getQueryDescription(datasource);
	}

	private String getDataSources() {
		DataServerRetrieval dsr = new DataServerRetrieval(new String[] { queryConfig,
				clientConfig, base, null, null, null });
		dsr.setDebug(true);

		ArrayList<String> queries = dsr.getSupportedQueries();

		StringBuffer qlist = new StringBuffer();

		for (String q : queries) {
			qlist.append(q).append(",");
		}

		// Each name is followed by a comma, so queries "toc" and "labs" give list="toc,labs,".
		return "<supportedQueries list=\"" + qlist + "\"/>";
	}

	private String readResult(InputStream is) {
		String result = null;

		try {

			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuffer sb = new StringBuffer();
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			result = sb.toString();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Demonstration that prints the parameter description of the "toc" data source to standard
	 * output, using config files under the webapp resources directory.
	 */
	public static void main(String[] args) {
		String base = "src/main/webapp/WEB-INF/resources/";
		Map<ConfigParam, String> configParams = new HashMap<ConfigParam, String>();
		configParams.put(ConfigParam.HOST, null);
		configParams.put(ConfigParam.BASE, base);
		configParams.put(ConfigParam.CLIENT_CONFIG, base + "ucla/dataserverConfig.xml");
		configParams.put(ConfigParam.QUERY_CONFIG, base + "ucla/dataserverQueries.xml");
		configParams.put(ConfigParam.QUERY_TIMEOUT, "20000");

		DataServerClientAdapter dq = new DataServerClientAdapter(configParams);

		Map<QueryParam, String> queryParams = new HashMap<QueryParam, String>();
		queryParams.put(QueryParam.USERNAME, "demo_user");
		queryParams.put(QueryParam.PASSWORD, "PASSWORD_PLACEHOLDER");
		queryParams.put(QueryParam.GET_PARAMETERS_FOR_DATASOURCE, "toc");

		dq.run(queryParams, System.out);
	}
}
