package imageserver.impl.utilities;

import imageserver.model.Patient;
import imageserver.model.Study;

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

	/**
	 * @return the result so far (null before the first study) with the study's XML appended.
	 */
	public static String addFoundStudy(String findResult, Study study) {
		return (findResult == null ? "" : findResult) + "\n" + study.toXML();
	}

	/**
	 * @return the studies found, wrapped in the patient's element as Patient.toXML writes it.
	 */
	public static String addPatientInfo(String findResult, Patient patient) {
		return patient.toXMLStart() + " >" + findResult + "\n" + patient.toXMLEnd();
	}
}
