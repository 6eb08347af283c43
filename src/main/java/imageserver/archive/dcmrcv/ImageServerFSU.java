package imageserver.archive.dcmrcv;

import imageserver.model.Patient;
import imageserver.router.messaging.HTTPImageServerArchiveMessaging;
import imageserver.util.jboss.TransferComplete;

import java.io.File;
import java.util.Date;

import org.dcm4che.data.Dataset;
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
		if (ds.getString(0x00080050) != null)
			accessionNumber = ds.getString(0x00080050);
		// (0010,0030) Patient's Birth Date
		if (ds.getDate(0x00100030) != null)
			dob = new Date(ds.getDate(0x00100030).getTime());
		// (0010,0010) Patient's Name
		if (ds.getString(0x00100010) != null)
			name = ds.getString(0x00100010);
		// (0010,0020) Patient ID
		if (ds.getString(0x00100020) != null)
			patientID = ds.getString(0x00100020);
		// (0010,0040) Patient's Sex
		if (ds.getString(0x00100040) != null)
			sex = ds.getString(0x00100040);
		// (0008,0090) Referring Physician's Name
		if (ds.getString(0x00080090) != null)
			referringPhysician = ds.getString(0x00080090);
		// (0008,0020) Study Date
		if (ds.getDate(0x00080020) != null)
			studyDate = new Date(ds.getDate(0x00080020).getTime());
		// (0008,1030) Study Description
		if (ds.getString(0x00081030) != null)
			description = ds.getString(0x00081030);
		// (0020,000D) Study Instance UID
		if (ds.getString(0x0020000D) != null)
			studyUID = ds.getString(0x0020000D);

		log.info("name: " + name + " studyid: " + studyUID);
		
		// patient ID / study date / study ID (0020,0010): the study directory toFile wrote, whose
		// fs-file-id levels start with these values, each named as level() names it
		String filePath =  level(ds.getString(0x00100020)) +File.separator+ level(ds.getString(0x00080020)) + File.separator + level(ds.getString(0x00200010));
		
		TransferComplete tc = new TransferComplete(accessionNumber, src.getCallingAET(), src.getCalledAET(), patientID, name, studyUID);
		tc.setReferringPhysician(referringPhysician);
		tc.setStudyDescription(description);
		tc.setPatientSex(sex);
		tc.setPatientBirthdate(ds.getString(0x00100030));
		tc.setFilePath(filePath);
		// (0008,0030) Study Time
		tc.setStudyTime(ds.getString(0x00080030));
		tc.setStudyDate(ds.getString(0x00080020));
		
		log.info("TRANSFER COMPLETE: " + tc);
		
		String archiveMessage = "<update path=\"";
		archiveMessage = archiveMessage + Patient.escapeXmlAttribute(filePath);
		archiveMessage = archiveMessage + "\" />";
		armsg.sendArchiveMessage(archiveMessage);
	}
}
