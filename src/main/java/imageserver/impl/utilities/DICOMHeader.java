package imageserver.impl.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.stream.ImageInputStream;

import org.apache.log4j.Logger;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.TagFromName;

/**
 * Reads the header of a DICOM file (up to the pixel data) and looks its items up by lower-case
 * name, for the header-based file layout of FileCopyUtils.
 */
public class DICOMHeader {

	private static Logger LOG = Logger.getLogger(DICOMHeader.class);

	private static final Map<String, AttributeTag> ITEMS = new HashMap<String, AttributeTag>();
	static {
		ITEMS.put("patientid", TagFromName.PatientID);
		ITEMS.put("patientname", TagFromName.PatientName);
		ITEMS.put("studyinstuid", TagFromName.StudyInstanceUID);
		ITEMS.put("seriesinstuid", TagFromName.SeriesInstanceUID);
		ITEMS.put("sopinstuid", TagFromName.SOPInstanceUID);
		ITEMS.put("studyid", TagFromName.StudyID);
		ITEMS.put("studydate", TagFromName.StudyDate);
		ITEMS.put("seriesnumber", TagFromName.SeriesNumber);
		ITEMS.put("instancenumber", TagFromName.InstanceNumber);
		ITEMS.put("modality", TagFromName.Modality);
		ITEMS.put("accessionnumber", TagFromName.AccessionNumber);
	}

	private AttributeList list;

	/**
	 * Returns false when the stream holds no DICOM header.
	 */
	public boolean readDICOMHeader(final ImageInputStream iis) {
		try {
			AttributeList l = new AttributeList();
			l.read(new DicomInputStream(new InputStream() {
				public int read() throws IOException {
					return iis.read();
				}
				public int read(byte[] b, int off, int len) throws IOException {
					return iis.read(b, off, len);
				}
			}), TagFromName.PixelData);
			if (l.get(TagFromName.SOPInstanceUID) == null && l.get(TagFromName.StudyInstanceUID) == null)
				return false;
			list = l;
			return true;
		} catch (Exception e) {
			LOG.debug("Not a DICOM header: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Returns the item's value as a String, or null when the item is unknown or absent.
	 */
	public Object doLookup(String itemName) {
		AttributeTag tag = itemName == null ? null : ITEMS.get(itemName.toLowerCase());
		if (tag == null || list == null)
			return null;
		String value = Attribute.getSingleStringValueOrNull(list, tag);
		return value == null ? null : value.trim();
	}
}
