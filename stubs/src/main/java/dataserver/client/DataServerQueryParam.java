/*
 * Stand-in for the data server's client library (dataserver.client.DataServerQueryParam), which no
 * registry serves: the lookup keys under which a caller hands the standard values to a retrieval.
 */
package dataserver.client;

public class DataServerQueryParam {

    public static final String DEFAULT_PATIENT_ID_KEY = "patientid";
    public static final String DEFAULT_LOGIN_KEY = "login";
    public static final String DEFAULT_PASSWORD_KEY = "password";
    public static final String DEFAULT_DEIDENTIFY_KEY = "deidentify";
    public static final String DEFAULT_START_DATE_KEY = "startdate";
    public static final String DEFAULT_END_DATE_KEY = "enddate";
}
