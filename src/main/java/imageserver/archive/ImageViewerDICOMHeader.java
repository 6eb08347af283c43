package imageserver.archive;

import java.io.IOException;
import java.io.InputStream;

import javax.imageio.stream.ImageInputStream;

import org.apache.log4j.Logger;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.TagFromName;

/**
 * Reads the header of a DICOM Part-10 file (up to the pixel data) with PixelMed and answers its
 * values as strings.
 */
public class ImageViewerDICOMHeader {
	private static Logger LOG = Logger.getLogger(ImageViewerDICOMHeader.class);
	private AttributeList list = new AttributeList();

	/**
	 * Reads the header; false if the stream holds no DICOM Part-10 file.
	 */
	public boolean readDICOMHeader(final ImageInputStream iis) {
		try {
			byte[] magic = new byte[4];
			iis.seek(128);
			iis.readFully(magic);
			if (!"DICM".equals(new String(magic, "US-ASCII")))
				return false;
			iis.seek(0);
			InputStream in = new InputStream() {
				public int read() throws IOException {
					return iis.read();
				}

				public int read(byte[] b, int off, int len) throws IOException {
					return iis.read(b, off, len);
				}
			};
			list.read(new DicomInputStream(in), TagFromName.PixelData);
			return true;
		} catch (Exception e) {
			LOG.debug("Not a DICOM file: " + e);
			return false;
		}
	}

	private String get(AttributeTag tag) {
		return Attribute.getSingleStringValueOrNull(list, tag);
	}

	public String getPatientName() {
		return get(TagFromName.PatientName);
	}

	public String getPatientID() {
		return get(TagFromName.PatientID);
	}

	public String getPatientBirthdate() {
		return get(TagFromName.PatientBirthDate);
	}

	public String getPatientSex() {
		return get(TagFromName.PatientSex);
	}

	public String getStudyAccessionNumber() {
		return get(TagFromName.AccessionNumber);
	}

	public String getContentDate() {
		return get(TagFromName.ContentDate);
	}

	public String getContentTime() {
		return get(TagFromName.ContentTime);
	}

	public String getStudyDescription() {
		return get(TagFromName.StudyDescription);
	}

	public String getStudyInstitution() {
		return get(TagFromName.InstitutionName);
	}

	public String getStudyReferringPhysician() {
		return get(TagFromName.ReferringPhysicianName);
	}

	public String getStudyDate() {
		return get(TagFromName.StudyDate);
	}

	public String getStudyInstanceUID() {
		return get(TagFromName.StudyInstanceUID);
	}

	public String getSeriesImageModality() {
		return get(TagFromName.Modality);
	}

	public String getBodyPartExamined() {
		return get(TagFromName.BodyPartExamined);
	}

	public String getSeriesContrast() {
		return get(TagFromName.ContrastBolusAgent);
	}

	public String getSeriesDescription() {
		return get(TagFromName.SeriesDescription);
	}

	public String getSeriesMRAcquisitionType() {
		return get(TagFromName.MRAcquisitionType);
	}

	public String getSeriesScanningSequence() {
		return get(new AttributeTag(0x0018, 0x0020));
	}

	public String getSeriesSequenceName() {
		return get(new AttributeTag(0x0018, 0x0024));
	}

	public String getSeriesInstanceUID() {
		return get(TagFromName.SeriesInstanceUID);
	}

	public String getSOPClassUID() {
		return get(TagFromName.SOPClassUID);
	}

	public String getSOPInstanceUID() {
		return get(TagFromName.SOPInstanceUID);
	}

	public String getStudyImageType() {
		return Attribute.getDelimitedStringValuesOrNull(list, TagFromName.ImageType);
	}

	public String getStudyID() {
		return Attribute.getSingleStringValueOrEmptyString(list, TagFromName.StudyID);
	}

	public String getSeriesNumber() {
		return Attribute.getSingleStringValueOrEmptyString(list, TagFromName.SeriesNumber);
	}

	public String getImageEchoNumber() {
		return Attribute.getSingleStringValueOrEmptyString(list, TagFromName.EchoNumbers);
	}
}
