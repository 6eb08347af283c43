package imageserver.archive;

import imageserver.model.ImageInstance;
import imageserver.model.Patient;
import imageserver.model.Series;
import imageserver.model.Study;

import java.io.IOException;

/**
 * A DICOM header read into the archive's patient, study, series and instance models.
 */
public interface DICOMHeader {

	/**
	 * Reads the header of the file; false if the file is not a DICOM image.
	 */
	public boolean readHeader(String filePath) throws IOException;

	public Patient getPatient();

	public Study getStudy();

	public Series getSeries();

	public ImageInstance getInstance();
}
