package dataserver.client;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Stands in for the data server client library's retrieval (dataserver.client.DataServerRetrieval).
 * Placeholder of issue 4 so that BaseClient compiles: every query fails until issue 10 brings the
 * working stand-in.
 */
public class DataServerRetrieval {
	public static final String TARGET_PATH = "targetpath";

	public DataServerRetrieval(String[] args) {
	}

	public void setDebug(boolean debug) {
	}

	public InputStream executeRetrieval(String datasource, Hashtable<String, String> lookup, boolean b) {
		throw new UnsupportedOperationException("data server stand-in comes with issue 10");
	}

	public String getQueryDescription(String datasource) {
		throw new UnsupportedOperationException("data server stand-in comes with issue 10");
	}

	public ArrayList<String> getSupportedQueries() {
		throw new UnsupportedOperationException("data server stand-in comes with issue 10");
	}
}
