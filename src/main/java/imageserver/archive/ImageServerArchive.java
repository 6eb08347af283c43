package imageserver.archive;

import imageserver.model.Associable;
import imageserver.model.AssociatedData;
import imageserver.model.ImageCollection;
import imageserver.model.ImageInstance;
import imageserver.model.ImageServerFindDescription;
import imageserver.model.Series;
import imageserver.model.Study;

import java.io.OutputStream;
import java.util.List;

public interface ImageServerArchive {

	/**
	 * Stop the archive. This will stop processing of all updates. Call
	 * this method during a Closeable implementation when normally shutting 
	 * down.
	 */
	public void stop();
	
	/**
	 * Execute the command and write the result to the given stream. 
	 * @param command command to be executed.
	 * @param os stream receiving the result of the executed command.
	 */
	public void execute(String command, OutputStream os);
	
	/**
	 * Request the archive to update the study located at the given file path
	 * and all of its sub-contents.
	 * @param filePath the complete file path for the study
	 * @return value indicating success or failure
	 */
	public String updateStudy(String filePath) throws RuntimeException;
	
	/**
	 * Updates the given study. Note: the complete filepath for the study and 
	 * all of its images must be included.
	 * @param study the study to be updated
	 * @return the updated study with database structure objects embedded
	 */
	public Study updateStudy(Study study) throws RuntimeException;
	
	/**
	 * Request the archive to update the image located at the given file path
	 * and all of its sub-contents.
	 * @param filePath the complete file path for the study
	 * @return value indicating success or failure
	 */
	public String updateImageInstance(String filePath) throws RuntimeException;
	
	/**
	 * Request the archive to update an arbitrary object (for example an FSO) at the 
	 * given file path.
	 * @param filePath the complete filepath for the arbitrary object
	 * @return value indicating success or failure.
	 */
	public String updateArbitrary(String filePath) throws RuntimeException;
	
	/**
	 * Walk the archive, looking for objects to be updated. Pass each object
	 * (for figuration and upating by updateArbitrary) on to default object filesystem. 
	 * @param filePath the file path from which to search.
	 * @return result of the operation.
	 */
	public String refreshArchive(String filePath) throws RuntimeException;
	
	/**
	 * Cleanup the archive. This removes directories and files that were previously
	 * updated, but should not be. It is safe to run this method repeatedly. 
	 */
	public String cleanupArchive() throws RuntimeException;
	
	/**
	 * Get the statistics for the archive, such as the number of studies and images. 
	 * @return an object array with alternating labels and statistics. For example, 
	 *   getStatictics()[0] might have the label "studies" and  getStatictics()[1] would
	 *   have the number of studies.
	 */
	public Object[] getStatistics();

	/** 
	 * Set the paths where files may be rescued in case of some event during an update operation. This
	 * is normally set to the same path where the rest of the configuration data for the app
	 * resides.
	 * @param path
	 */
	public void setRescueFilePath(String path);

	/**
	 * Set the approximate percentage of objects to be removed from default object filesystem when
	 * disk space is running low.
	 * @param pct
	 */
	public void setPurgePercentage(double pct);

	/**
	 * Delete all objects associated with the study. This includes all instances contained
	 * within the study, but should <b>not</b> include files that are *not* part of the archive.
	 * No files *outside* the archive tree should be deleted or modified.
	 * @param studyUID the study to be deleted
	 * @return boolean indicating whether the delete was successful.
	 */
	public boolean deleteStudy(String studyUID);

	/**
	 * Find a study with the given UID.
	 * @param uid
	 */
	public Study findStudy(String uid);
	/**
	 * Find study given the study criteria and study date range. uses scope to determine
	 * how much recursion through the data.
	 * @param study Study to match
	 * @param beginStudyDate Begin date.
	 * @param endStudyDate End date.
	 * @param levels Scope values (DICOM)
	 * @return A list of studies matching the occurrences, or empty list of none match.
	 */
	public List<Study> findStudy(Study study,
			String beginStudyDate, String endStudyDate,
			ImageServerFindDescription.Scope levels);
	/**
	 * Find study given the study criteria and study date range. uses scope to determine
	 * how much recursion through the data.
	 * @param study Study to match
	 * @param beginStudyDate Begin date.
	 * @param endStudyDate End date.
	 * @param levels Scope values (DICOM)
	 * @return A list of studies matching the occurrences, or empty list of none match.
	 */
	public List<Study> findStudy(Study study,
			String beginStudyDate, String endStudyDate,
			ImageServerFindDescription.Scope levels, int indexBegin, int indexEnd);
	
	/**
	 * Save the archive tally to the database for the given study
	 * @param studyUID the study in question
	 * @param archiveTally the tally
	 */
	public void saveArchiveTally(String studyUID, String archiveTally);
	
	/**
	 * Find series given search supplied criteria. 
	 */
	public List<Series> findSeries(String iuid, String bodyPart, String modality);
	public List<Series> findSeries(Series ser);
	public Series       findSeries(String seriesUID);
	public ImageInstance findInstance(String sopInstanceUID);
	
	/**
	 * Set the base path on which the archive will operate. 
	 * @param basePath
	 */
	public void setBasePath(String basePath);
	public AssociatedData saveAssociatedData(Study study, Associable assoc);
	public AssociatedData saveAssociatedData(ImageInstance instance, Associable assoc);
	public AssociatedData saveAssociatedData(Series series, Associable assoc);
	
	public List<Associable> getAssociatedDataForPatient(String patientID, String type);
	public List<Associable> getAssociatedDataForStudy(String studyUID, String type);
	public List<Associable> getAssociatedDataForSeries(String seriesUID, String type);
	
	public ImageCollection saveImageCollection(ImageCollection collection);	
	public List<ImageCollection> getImageCollection(String name);	
	public List<ImageCollection> getImageCollection(ImageCollection collection);	
}
