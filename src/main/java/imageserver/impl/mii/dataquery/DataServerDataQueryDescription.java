/*
 * Builds a data query description for a site by storing parameters under
 * DataServerClientAdapter.QueryParam keys, with one setter per parameter.
 */
package imageserver.impl.mii.dataquery;

import imageserver.impl.mii.dataquery.DataServerClientAdapter.QueryParam;
import imageserver.model.ImageServerDataQueryDescription;

public class DataServerDataQueryDescription extends ImageServerDataQueryDescription {

	public DataServerDataQueryDescription(String site) {
		super(site);
	}
	
	/**
	 * The adapter only tests whether this key is present, so an empty value is enough to request
	 * the list of data sources.
	 */
	public void setAvailableDatasourcesQuery() {
		addParam(QueryParam.GET_AVAILABLE_DATASOURCES, "");
	}
	
	public void setParametersForDataSourceQuery(String datasource) {
		addParam(QueryParam.GET_PARAMETERS_FOR_DATASOURCE, datasource);
	}
	
	public void setUsername(String username) {
		addParam(QueryParam.USERNAME, username);
	}

	public void setPassword(String password) {
		addParam(QueryParam.PASSWORD, password);
	}

	public void setDatasource(String datasource) {
		addParam(QueryParam.DATASOURCE, datasource);
	}

	public void setMrn(String mrn) {
		addParam(QueryParam.MRN, mrn);
	}

	public void setBeginDate(String bd) {
		addParam(QueryParam.BEGIN_DATE, bd);
	}

	public void setEndDate(String ed) {
		addParam(QueryParam.END_DATE, ed);
	}
}
