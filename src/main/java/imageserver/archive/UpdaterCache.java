package imageserver.archive;

import imageserver.archive.dao.PatientArchiveHibernateDao;
import imageserver.archive.dao.SeriesArchiveHibernateDao;
import imageserver.archive.dao.StudyArchiveHibernateDao;
import imageserver.model.Patient;
import imageserver.model.Series;
import imageserver.model.Study;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class encapsulates small replacement caches for study, series, and patient objects,
 * backed by their DAOs. This class also contains several convenience methods for finding
 * patients, studies, and series.
 * 
 * 
 */
public class UpdaterCache {

	private HashMap<String, Patient> cachedPatients = new HashMap<String, Patient>();
	private List<String> cachedPatIDs = new ArrayList<String>();
	private int patientCacheCapacity = 3;
	private HashMap<String, Study> cachedStudies = new HashMap<String, Study>();
	private List<String> cachedStudyUIDs = new ArrayList<String>();
	private int studyCacheCapacity = 5;
	private HashMap<String, Series> cachedSeries = new HashMap<String, Series>();
	private List<String> cachedSeriesUIDs = new ArrayList<String>();
	private int seriesCacheCapacity = 5;
	private StudyArchiveHibernateDao studyDao;
	private PatientArchiveHibernateDao patientDao;
	private SeriesArchiveHibernateDao seriesDao;

	public UpdaterCache(StudyArchiveHibernateDao studyDao, PatientArchiveHibernateDao patientDao,
			SeriesArchiveHibernateDao seriesDao) {
		this.studyDao = studyDao;
		this.patientDao = patientDao;
		this.seriesDao = seriesDao;
	}

	/**
	 * Empties all caches.
	 * 
	 */
	public void flushCaches() {
		cachedPatients.clear();
		cachedPatients = null;
		cachedPatients = new HashMap<String, Patient>();
		cachedPatIDs.clear();
		cachedPatIDs = null;
		cachedPatIDs = new ArrayList<String>();
		cachedStudies.clear();
		cachedStudies = null;
		cachedStudies = new HashMap<String, Study>();
		cachedStudyUIDs.clear();
		cachedStudyUIDs = null;
		cachedStudyUIDs = new ArrayList<String>();
		cachedSeries.clear();
		cachedSeries = null;
		cachedSeries = new HashMap<String, Series>();
		cachedSeriesUIDs.clear();
		cachedSeriesUIDs = null;
		cachedSeriesUIDs = new ArrayList<String>();
	}

	/**
	 * Adds a patient object to the cache
	 * 
	 * @param patient
	 *            the patient object to add
	 */
	public void cachePatient(Patient patient) {
		String removeuid;
		if (cachedPatients.size() >= patientCacheCapacity) {
			removeuid = cachedPatIDs.remove(0);
			cachedPatients.remove(removeuid);
		}
		cachedPatients.put(patient.getPatID(), patient);
		cachedPatIDs.add(patient.getPatID());
	}

	/**
	 * Retrieves a patient by ID from either the cache or the database
	 * 
	 * @param patid
	 *            the ID of the patient to retrieve
	 * @return the patient retrieved from the cache or the database or null if no patient was found
	 */
	public Patient findPatient(String patid) {
		Patient returnPat = cachedPatients.get(patid);
		if (returnPat == null) {
			returnPat = patientDao.findPatient(patid);
			if (returnPat != null) {
				cachePatient(returnPat);
			}
		}
		return returnPat;
	}

	/**
	 * Adds a study object to the cache
	 * 
	 * @param study
	 *            the study object to add
	 */
	public void cacheStudy(Study study) {
		String removeuid;
		if (cachedStudies.size() >= studyCacheCapacity) {
			removeuid = cachedStudyUIDs.remove(0);
			cachedStudies.remove(removeuid);
		}
		cachedStudies.put(study.getStudyUID(), study);
		cachedStudyUIDs.add(study.getStudyUID());
	}

	/**
	 * Finds a specific study object from either the cache or the database based on its unique ID
	 * 
	 * @param studyid
	 *            the unique ID of the study to find
	 * @return the study found from the cache or the database or null if no study was found
	 */
	public Study findStudy(String studyid) {
		Study returnStudy = cachedStudies.get(studyid);
		if (returnStudy == null) {
			returnStudy = this.studyDao.findStudy(studyid);
			if (returnStudy != null)
				cacheStudy(returnStudy);
		}
		return returnStudy;
	}

	/**
	 * Adds a series object to the cache
	 * 
	 * @param ser
	 *            the series object to add
	 */
	public void cacheSeries(Series ser) {
		String removeuid;
		if (cachedSeries.size() >= seriesCacheCapacity) {
			removeuid = cachedSeriesUIDs.remove(0);
			cachedSeries.remove(removeuid);
		}
		String key = ser.getSeriesIUID();
		cachedSeries.put(key, ser);
		cachedSeriesUIDs.add(key);
	}

	/**
	 * Finds a series object from either the cache or the database based on its unique identifier
	 * 
	 * @param serid
	 *            the unique identifier to search for
	 * @return the series retrieved from the cache or the database, or null if none was found
	 */
	public Series findSeries(String serid) {
		Series returnSer = this.cachedSeries.get(serid);
		if (returnSer == null) {
			returnSer = this.seriesDao.findSeries(serid);
			if (returnSer != null)
				cacheSeries(returnSer);
		}
		return returnSer;
	}

	/**
	 * Sets the Patient DAO used by the class.
	 */
	public void setPatientDao(PatientArchiveHibernateDao patientDao) {
		this.patientDao = patientDao;
	}

	/**
	 * Sets the Series DAO used by the class.
	 */
	public void setSeriesDao(SeriesArchiveHibernateDao seriesDao) {
		this.seriesDao = seriesDao;
	}

	/**
	 * Sets the Study DAO used by the class.
	 */
	public void setStudyDao(StudyArchiveHibernateDao studyDao) {
		this.studyDao = studyDao;
	}

	/**
	 * Gets the Patient DAO used by the class.
	 */
	public PatientArchiveHibernateDao getPatientDao() {
		return this.patientDao;
	}

	/**
	 * Gets the Series DAO used by the class.
	 */
	public SeriesArchiveHibernateDao getSeriesDao() {
		return this.seriesDao;
	}

	/**
	 * Gets the Study DAO used by the class.
	 */
	public StudyArchiveHibernateDao getStudyDao() {
		return this.studyDao;
	}

}
