package dataserver.client;

/**
 * Stands in for the data server client library's lookup keys (dataserver.client.DataServerQueryParam).
 * Placeholder of issue 4 so that BaseClient compiles; issue 10 brings the working stand-in.
 */
public class DataServerQueryParam {
	public static final String DEFAULT_PATIENT_ID_KEY = "patientid";
	public static final String DEFAULT_LOGIN_KEY = "login";
	public static final String DEFAULT_PASSWORD_KEY = "password";
	public static final String DEFAULT_DEIDENTIFY_KEY = "deidentify";
	public static final String DEFAULT_START_DATE_KEY = "startdate";
	public static final String DEFAULT_END_DATE_KEY = "enddate";
}
