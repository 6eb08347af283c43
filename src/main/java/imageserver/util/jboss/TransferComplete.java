/*
 * Serializable value object for one completed study transfer: identifiers and application entity
 * titles are set at construction, and the file path and study and patient details are filled in
 * through setters. ImageServerNotificationService casts notification user data to this type and
 * publishes it on the study topic as an ObjectMessage, so it must stay serializable.
 */
package imageserver.util.jboss;

import java.io.Serializable;

public class TransferComplete implements Serializable
{
	/**
	 * Fixed so that JMS consumers deserializing the message object accept it while their class
	 * stays compatible; change it only when the serialized fields change incompatibly.
	 */
	private static final long serialVersionUID = 5659569551590599504L;

	private String patientID;
	private String studyInstanceUID;
	private String accessionNumber;
	private String callingAETitle;
	private String calledAETitle;
	private String patientName;
	private String filePath;
	private String referringPhysician;
	private String studyDate;
	private String studyTime;
	private String studyDescription;
	private String patientSex;
	private String patientBirthdate;

	/**
	 * Argument order differs from field order: the accession number comes first and the study
	 * instance UID last, so swapped String arguments still compile but store the wrong values. The
	 * other seven fields stay null until their setters are called.
	 */
	public TransferComplete( String accessionNumber,
			String callingAETitle,
			String calledAETitle,
			String patientID,
			String patientName, 
			String studyInstanceUID )
	{
			this.accessionNumber = accessionNumber;
			this.calledAETitle = calledAETitle;
			this.callingAETitle = callingAETitle;
			this.patientID = patientID;
			this.patientName = patientName;
			this.studyInstanceUID = studyInstanceUID;
	}
	
	public String getAccessionNumber() {
		return accessionNumber;
	}

	public void setAccessionNumber(String accessionNumber) {
		this.accessionNumber = accessionNumber;
	}

	public String getCalledAETitle() {
		return calledAETitle;
	}

	public void setCalledAETitle(String calledAETitle) {
		this.calledAETitle = calledAETitle;
	}

	public String getCallingAETitle() {
		return callingAETitle;
	}

	public void setCallingAETitle(String callingAETitle) {
		this.callingAETitle = callingAETitle;
	}

	public String getPatientID() {
		return patientID;
	}

	public void setPatientID(String patientID) {
		this.patientID = patientID;
	}

	public String getPatientName() {
		return patientName;
	}

	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}

	public String getStudyInstanceUID() {
		return this.studyInstanceUID;
	}
	
	public void setStudyInstanceUID(String instanceUID) {
		this.studyInstanceUID = instanceUID;
	}
	
	/**
	 * The path is stored as given; nothing here checks that it exists or is absolute.
	 */
	public void setFilePath(String fullFilePath) {
		this.filePath = fullFilePath;
	}

	public String getFilePath() {
		return this.filePath;
	}
	
	public void setReferringPhysician(String phys)
	{
		this.referringPhysician = phys;
	}
	
	/**
	 * Date and time are kept as plain strings with no parsing or validation.
	 */
	public void setStudyDate(String studyDate)
	{
		this.studyDate = studyDate;
	}
	
	public void setStudyTime(String time)
	{
		this.studyTime = time;
	}
	
	public void setStudyDescription(String desc)
	{
		this.studyDescription = desc;
	}
	
	public void setPatientSex(String sex)
	{
		this.patientSex = sex;
	}
	
	public void setPatientBirthdate(String birth)
	{
		this.patientBirthdate = birth;
	}

	public String getPatientBirthdate()
	{
		return this.patientBirthdate;
	}
	
	public String getPatientSex()
	{
		return this.patientSex;
	}

	public String getReferringPhysician() 
	{
		return this.referringPhysician;
	}

	public String getStudyDate() {
		return this.studyDate;
	}

	public String getStudyDescription()
	{
		return this.studyDescription;
	}
	
	public String getStudyTime() {
		return this.studyTime;
	}
	
	/**
	 * Builds the one-line summary printed by the queueing and publishing log calls. Unset fields
	 * appear as null, and the birthdate is left out.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append( "TransferComplete: " );
		buf.append( "[suid:" ).append( this.studyInstanceUID );
		buf.append( ",call:" ).append( this.callingAETitle );
		buf.append( ",called:" ).append( this.calledAETitle );
		buf.append( ",ptid:" ).append( this.patientID );
		buf.append( ",ptname:" ).append( this.patientName );
		buf.append( ",acc:" ).append( this.accessionNumber );
		buf.append( ",fspath:" ).append( this.filePath );
		buf.append( ",refphys:" ).append( this.referringPhysician );
		buf.append( ",sdate:" ).append( this.studyDate );
		buf.append( ",stime:" ).append( this.studyTime );
		buf.append( ",sdesc:" ).append( this.studyDescription );
		buf.append( ",sex:" ).append( this.patientSex );
		buf.append( "]" );
		return buf.toString();
	}
}
