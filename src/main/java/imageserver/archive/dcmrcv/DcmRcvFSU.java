package imageserver.archive.dcmrcv;

import java.io.File;

import org.apache.log4j.Logger;
import org.dcm4che.data.Dataset;
import org.dcm4che.net.Association;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;

/**
 * Names the files the DICOM receiver stores: under the directory, one level per attribute of
 * fs-file-id (e.g. PatientID,StudyDate,StudyID,SeriesInstanceUID,SOPInstanceUID), each named by the
 * attribute's value, "null" when absent, with path separators as '_' and ".." as "_.." so that the
 * file stays under the directory.
 */
public class DcmRcvFSU {

	protected static Logger log = Logger.getLogger(DcmRcvFSU.class);

	private final File dir;
	private final String[] fileID;

	public DcmRcvFSU(File dicomdir, Configuration cfg) {
		dir = dicomdir;
		fileID = cfg.getProperty("fs-file-id").split(",");
	}

	public File toFile(Dataset ds) {
		File file = dir;
		for (String name : fileID) {
			AttributeTag tag = AttributeList.getDictionary().getTagFromName(name.trim());
			file = new File(file, level(ds.getString(tag.getGroup() << 16 | tag.getElement())));
		}
		return file;
	}

	static String level(String value) {
		String name = String.valueOf(value).replace('/', '_').replace(File.separatorChar, '_');
		return name.equals("..") ? "_" + name : name;
	}

	public void closed(Association src) {
		log.info("Association closed: " + src.getCallingAET() + " to " + src.getCalledAET());
	}
}
