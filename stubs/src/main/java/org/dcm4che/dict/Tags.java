package org.dcm4che.dict;

/**
 * Stand-in for dcm4che 1.x org.dcm4che.dict.Tags: the tags the project names, as (group << 16 | element).
 */
public class Tags {
	/**
	 * Only these fourteen tags are defined here, unlike dcm4che's Tags, which names the whole data
	 * dictionary.
	 */
	public static final int QueryRetrieveLevel = 0x00080052;
	public static final int StudyDate = 0x00080020;
	public static final int StudyTime = 0x00080030;
	public static final int AccessionNumber = 0x00080050;
	public static final int Modality = 0x00080060;
	public static final int StudyDescription = 0x00081030;
	public static final int PatientName = 0x00100010;
	public static final int PatientID = 0x00100020;
	public static final int PatientBirthDate = 0x00100030;
	public static final int PatientSex = 0x00100040;
	public static final int StudyInstanceUID = 0x0020000D;
	public static final int StudyID = 0x00200010;
	public static final int NumberOfStudyRelatedSeries = 0x00201206;
	public static final int NumberOfStudyRelatedInstances = 0x00201208;
}
