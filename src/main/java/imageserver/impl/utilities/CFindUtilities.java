package imageserver.impl.utilities;

/**
 * Helpers shared by the find implementations.
 */
public class CFindUtilities {

	/**
	 * @return a key that may be used to retrieve the query results: patientID + "_" + study UID,
	 * or null if either is null.
	 */
	public static String createRequestKey(String patientID, String studyinstuid) {
		String key = null;
		if (patientID != null && studyinstuid != null) {
			key = patientID + "_" + studyinstuid;
		}
		return key;
	}
}
