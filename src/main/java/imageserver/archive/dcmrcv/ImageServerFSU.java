package imageserver.archive.dcmrcv;

import imageserver.model.Patient;
import imageserver.router.messaging.HTTPImageServerArchiveMessaging;
import imageserver.util.jboss.TransferComplete;

import java.io.File;
import java.util.Date;

import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;
import org.dcm4che.net.Association;


public class ImageServerFSU extends DcmRcvFSU {

	
	// the last dataset received on each association, whose own thread calls toFile and closed
	ThreadLocal<Dataset> ds = new ThreadLocal<Dataset>();
	private static HTTPImageServerArchiveMessaging armsg;

	
	public ImageServerFSU(File dicomdir, Configuration cfg) {
		super(dicomdir, cfg);
	}
	
	static public void setMessaging(String url, String command) {
		armsg = new HTTPImageServerArchiveMessaging(url, command);
	}
	
	public File toFile(Dataset ds) {
		this.ds.set(ds);
		return super.toFile(ds);
	}
	
	public void closed(Association src) {
		
		System.err.println("CLOSED ASSOCIATION!!!");
		super.closed(src);
		Dataset ds = this.ds.get();
		
		//PAT
		Date dob = null;
		String name = "";
		String patientID = "";
		String sex = "";
		
		//REQ
		String referringPhysician = "";
		Date studyDate = null;
		
		//RPS
		String description = "";
		
		String studyUID = "";
		
		//SCH
		String accessionNumber = "";
		
		if (ds == null)  {
			log.error("The Dataset was null!");
			return;
		}
		// DICOM tags: (0008,0050) Accession Number
		if (ds.getString(Tags.AccessionNumber) != null)
			accessionNumber = ds.getString(Tags.AccessionNumber);
		// (0010,0030) Patient's Birth Date
		if (ds.getDate(Tags.PatientBirthDate) != null)
			dob = new Date(ds.getDate(Tags.PatientBirthDate).getTime());
		// (0010,0010) Patient's Name
		if (ds.getString(Tags.PatientName) != null)
			name = ds.getString(Tags.PatientName);
		// (0010,0020) Patient ID
		if (ds.getString(Tags.PatientID) != null)
			patientID = ds.getString(Tags.PatientID);
		// (0010,0040) Patient's Sex
		if (ds.getString(Tags.PatientSex) != null)
			sex = ds.getString(Tags.PatientSex);
		// (0008,0090) Referring Physician's Name
		if (ds.getString(0x00080090) != null)
			referringPhysician = ds.getString(0x00080090);
		// (0008,0020) Study Date
		if (ds.getDate(Tags.StudyDate) != null)
			studyDate = new Date(ds.getDate(Tags.StudyDate).getTime());
		// (0008,1030) Study Description
		if (ds.getString(Tags.StudyDescription) != null)
			description = ds.getString(Tags.StudyDescription);
		// (0020,000D) Study Instance UID
		if (ds.getString(Tags.StudyInstanceUID) != null)
			studyUID = ds.getString(Tags.StudyInstanceUID);

		log.info("name: " + name + " studyid: " + studyUID);
		
		// patient ID / study date / study ID (0020,0010): the study directory toFile wrote, whose
		// fs-file-id levels start with these values, each named as level() names it
		String filePath =  level(ds.getString(Tags.PatientID)) +File.separator+ level(ds.getString(Tags.StudyDate)) + File.separator + level(ds.getString(Tags.StudyID));
		
		TransferComplete tc = new TransferComplete(accessionNumber, src.getCallingAET(), src.getCalledAET(), patientID, name, studyUID);
		tc.setReferringPhysician(referringPhysician);
		tc.setStudyDescription(description);
		tc.setPatientSex(sex);
		tc.setPatientBirthdate(ds.getString(Tags.PatientBirthDate));
		tc.setFilePath(filePath);
		// (0008,0030) Study Time
		tc.setStudyTime(ds.getString(Tags.StudyTime));
		tc.setStudyDate(ds.getString(Tags.StudyDate));
		
		log.info("TRANSFER COMPLETE: " + tc);
		
		String archiveMessage = "<update path=\"";
		archiveMessage = archiveMessage + Patient.escapeXmlAttribute(filePath);
		archiveMessage = archiveMessage + "\" />";
		armsg.sendArchiveMessage(archiveMessage);
	}
}
