/*
 * Parses a DICOM file's header and copies its values into one Patient, Study, Series and
 * ImageInstance, all created by the constructor. readHeader opens the file as a little-endian
 * channel stream and lets ImageViewerDICOMHeader parse it. It then closes the streams and calls
 * writeFields only when parsing reports a valid image. writeFields links the models into a chain
 * (instance to series to study to patient) and gives study, series and instance the same created
 * time. The getters return those same four objects, so each readHeader call overwrites their
 * fields rather than producing new models.
 */
package imageserver.archive;

import com.sun.media.imageio.stream.FileChannelImageInputStream;

import imageserver.model.ImageInstance;
import imageserver.model.Patient;
import imageserver.model.Series;
import imageserver.model.Study;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

import utility.java.DateHelper;

/**
 * Reads a DICOM header through ImageViewerDICOMHeader and fills the patient, study, series and
 * instance models from it.
 */
public class ImageViewerHeaderWrapper implements DICOMHeader {
	private static Logger LOG = Logger.getLogger(ImageViewerHeaderWrapper.class);
	private Study study = null;
	private Series series = null;
	private ImageInstance instance = null;
	private Patient patient = null;
	private static Calendar cal = new GregorianCalendar();
	private ImageViewerDICOMHeader header;

	/**
	 * creates the header object
	 * 
	 */
	public ImageViewerHeaderWrapper() {
		study = new Study();
		series = new Series();
		instance = new ImageInstance();
		patient = new Patient();
	}

	@Override
	public boolean readHeader(String filePath) throws IOException {
		// The file path and update time are written before parsing, so the instance carries the
		// new path even when the file cannot be read and readHeader returns false.
		instance.setUpdateTime(cal.getTime());
		instance.setFilePath(filePath);
		header = new ImageViewerDICOMHeader();
		FileInputStream fis = new FileInputStream(filePath);
		FileChannel fc = fis.getChannel();
		FileChannelImageInputStream fciis = new FileChannelImageInputStream(fc);
		// The stream is set to little-endian before parsing starts, the byte order DICOM uses for
		// a file's meta information.
		fciis.setByteOrder(ByteOrder.LITTLE_ENDIAN);
		boolean validImage;
		// The finally block closes both the image stream and the file stream whether parsing
		// returns or throws; a thrown exception skips writeFields and propagates to the caller.
		try {
			validImage = header.readDICOMHeader(fciis);
		} finally {
			fciis.close();
			fis.close();
		}
		if (validImage) {
			writeFields();
		} else {
			LOG.info("Unable to read file: " + filePath);
		}
		return validImage;
	}

	private void writeFields() {
		// Write the patient fields
		patient.setPatientName(header.getPatientName());
		patient.setPatID(cleanHyphens(header.getPatientID()));
		patient.setBirthdate(DateHelper.getDate(header.getPatientBirthdate()));
		patient.setCreatedTime(new Date());
		// Only the first character of the header's sex value is kept, so "M" and "MALE" both give
		// 'M'; a null or empty value gives 'F'.
		patient.setSex(header.getPatientSex() != null && !header.getPatientSex().isEmpty() ? header.getPatientSex().toCharArray()[0]
				: 'F');
		patient.setUpdateTime(new Date());

		// Write the study fields
		study.setAccessionNumber(header.getStudyAccessionNumber());
		Date createdDateTime = new Date();
		// The content date and time strings are joined end to end and parsed as one value; if
		// parsing throws, the current time set just above is kept. This single value becomes the
		// created time of study, series and instance, and the instance's content date.
		try {
			createdDateTime = DateHelper.getDate(header.getContentDate() + header.getContentTime());
		} catch (Exception ex) {
			// keep the current time when the content date can't be parsed
		}
		study.setCreatedTime(createdDateTime);
		study.setDescription(header.getStudyDescription());
		study.setInstitution(header.getStudyInstitution());
		study.setModsInStudy(header.getSeriesImageModality());
		study.setPatient(patient);
		study.setReferringPhysician(header.getStudyReferringPhysician());
		study.setStudyDate(DateHelper.getDate(header.getStudyDate()));
		study.setStudyID(String.valueOf(header.getStudyID()));
		study.setStudyUID(header.getStudyInstanceUID());

		// Write the series fields
		series.setStudy(study);
		series.setBodyPart(header.getBodyPartExamined());
		series.setContrast(header.getSeriesContrast());
		series.setCreatedTime(DateHelper.getDate(header.getContentTime()));
		series.setDescription(header.getSeriesDescription());
		series.setImageType(header.getStudyImageType());
		series.setModality(header.getSeriesImageModality());
		series.setMrAcquisitionType(header.getSeriesMRAcquisitionType());
		series.setScanningSequence(header.getSeriesScanningSequence());
		series.setSequenceName(header.getSeriesSequenceName());
		series.setSeriesIUID(header.getSeriesInstanceUID());
		series.setSeriesNumber(String.valueOf(header.getSeriesNumber()));
		series.setCreatedTime(createdDateTime);
		series.setUpdateTime(new Date());

		// Write the instance fields
		instance.setSeries(series);
		instance.setContentDate(createdDateTime);
		instance.setCreatedTime(createdDateTime);
		instance.setSopCUID(header.getSOPClassUID());
		instance.setSopIUID(header.getSOPInstanceUID());
		instance.setUpdateTime(new Date());
		instance.setEchoNumber(String.valueOf(header.getImageEchoNumber()));
	}

	@Override
	public ImageInstance getInstance() {
		return instance;
	}

	@Override
	public Patient getPatient() {
		return patient;
	}

	@Override
	public Series getSeries() {
		return series;
	}

	@Override
	public Study getStudy() {
		return study;
	}

	/**
	 * Returns the input with every '-' removed and all other characters kept in order, e.g.
	 * "12-34-5" becomes "12345"; null and the empty string come back as they are.
	 */
	private String cleanHyphens(String string) {
		if (string == null)
			return null;
		if (string.equals(""))
			return "";
		StringBuffer clean = new StringBuffer();
		char[] chars = string.toCharArray();
		for (int i = 0; i < chars.length; i++)
			if (chars[i] != '-')
				clean.append(chars[i]);
		return clean.toString();
	}

}
