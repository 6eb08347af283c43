/*
 * Front for archive lookups and writes over studies, series and image instances. setSessionFactory
 * stores the factory and builds one study, series and instance DAO around it, and every other
 * method forwards to one of these. The delegates are null until then, so setSessionFactory must be
 * called before any other method. deleteStudy is the only method here that handles a transaction
 * itself, on the factory's current session; the other methods do not touch transactions.
 */
package imageserver.archive.dao;

import imageserver.model.ImageInstance;
import imageserver.model.ImageServerFindDescription;
import imageserver.model.Series;
import imageserver.model.Study;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;

public class ArchiveHibernateDao {

	private static Logger LOG = Logger.getLogger(ArchiveHibernateDao.class);
	
	/**
	 * Kept so that deleteStudy can reach the factory's current session and its transaction;
	 * getFact exposes the same instance.
	 */
	private SessionFactory fact;
	private StudyArchiveHibernateDao studyDao = null;
	private SeriesArchiveHibernateDao seriesDao = null;
	private InstanceArchiveHibernateDao instanceDao = null;
	
	public SessionFactory getFact() {
		return fact;
	}
	
	/**
	 * Replaces all three delegates on every call, so DAOs built from an earlier factory are
	 * dropped rather than rewired.
	 */
	public void setSessionFactory(SessionFactory fact) {
		this.fact = fact;
		this.studyDao = new StudyArchiveHibernateDao (fact);
		this.seriesDao = new SeriesArchiveHibernateDao (fact);
		this.instanceDao = new InstanceArchiveHibernateDao (fact);
		
	}
	
	
	/**
	 * Delete study within its own transaction.  
	 * @param studyUID Define the study you wish to destroy.  
	 * @return Was the finding and deletion of study successful?  
	 * @throws Exception In the event anything went wrong doing the destruction.  
	 */
	public boolean deleteStudy (String studyUID) throws Exception{
		boolean success = true;
		String errmsg = "";
		try {
			
			// Joins an already active transaction instead of opening another one, and begins one
			// if none is active; either way this method then commits or rolls back that
			// transaction, including one the caller began.
			if(!this.fact.getCurrentSession().getTransaction().isActive()){
				this.fact.getCurrentSession().beginTransaction();
			}
			
			Study study = this.studyDao.findStudy(studyUID);
			
			if(study != null){
				
				// The commit runs only after the delete returns; an exception from delete skips it
				// and goes to the catch, which rolls back.
				this.studyDao.delete(study);
				
				if(this.fact.getCurrentSession().getTransaction().isActive()){
					this.fact.getCurrentSession().getTransaction().commit();
				}
				
				return true;
								
			}
			else{
				// A missing study counts as a failure: the transaction is rolled back and the
				// method ends by throwing, so callers never get false back.
				errmsg = "attempted to delete study that does not exist";
				LOG.debug(errmsg);
				
				if(this.fact.getCurrentSession().getTransaction().isActive()){
					this.fact.getCurrentSession().getTransaction().rollback();
				}
				
				success = false;
			}
			
		}
		catch(Exception e){
			LOG.error("", e);
			success = false;
			errmsg = e.getMessage();
			
			// Rollback errors are swallowed so that the original error message is the one carried
			// by the RuntimeException below.
			try{
				
				if(this.fact.getCurrentSession().getTransaction().isActive()){
					this.fact.getCurrentSession().getTransaction().rollback();
				}
				
			}
			catch(HibernateException e2){
			}
		}
		
		// Both failure paths, a missing study or an exception, end here as an unchecked
		// RuntimeException that carries only the message, without the cause.
		if(!success){		
			throw new RuntimeException(errmsg);
		}
		
		return success;
	}
	
	public Integer getStudyCount(){
		
		return this.studyDao.getStudyCount();
		
	}
	
	/**
	 * Yields -1 when the instance DAO's count query fails, because
	 * InstanceArchiveHibernateDao.getImageCount reports failure that way.
	 */
	public Integer getImageCount(){
		
		return this.instanceDao.getImageCount();
		
	}
	
	public List<Study> findStudy ( Study study, String beginDate, String endDate, ImageServerFindDescription.Scope scope) throws Exception {
		
		return findStudy(study, beginDate, endDate, scope, -1, -1);
		
	}
	

	public Series findSeries (String uid){
		return this.seriesDao.findSeries(uid);
	}
	
	public Series findSeries (String uid, String description){
		return this.seriesDao.findSeries(uid, description);
	}
	
	public List<Series> findSeries (Series ser){
		return this.seriesDao.findSeries(ser);
	}
	
	public ImageInstance findInstance (String sopInstanceUID){
		
		return this.instanceDao.findImageInstance(sopInstanceUID);
		
	}
	
	public List<Study> findStudy (Study study, String beginDate, String endDate, ImageServerFindDescription.Scope scope, int indexBegin, int indexEnd) throws Exception {
		
		List<Study> studiesFound = null;
			
		try {
			
			
			// An example with every field null and both dates null or empty means no criteria, so
			// the study DAO's find-all is used with the given scope and range. Any single set
			// field or date takes the criteria path instead. For example, a Study with only
			// accessionNumber set and beginDate "" still goes to the criteria branch.
			if (study.getAccessionNumber() == null && 
				study.getCreatedTime() == null &&
				study.getDescription() == null &&
				study.getFilePath() == null &&
				study.getModsInStudy() == null &&
				study.getPatient() == null &&
				study.getStudyID() == null &&
				study.getStudyUID() == null &&
				study.getUpdatedTime() == null &&
				(beginDate == null || beginDate.equals("")) &&
				(endDate == null || endDate.equals(""))) {
				
				LOG.debug("calling findAllStudies");
				
				studiesFound = this.studyDao.findAllStudies(scope, indexBegin, indexEnd);
				
			} else {
				
				LOG.debug("calling find based on criteria");
			
				studiesFound = this.studyDao.findStudy(study, beginDate, endDate, scope, indexBegin, indexEnd);
			
			}
			
			LOG.debug("studies found count = " + studiesFound.size());

			if (studiesFound == null) {
			
				LOG.debug("could not find study!");
			}

		} catch (Exception e) {
		
			// Exceptions, including a null study argument, are logged and not rethrown, so a
			// failed lookup returns null even though the signature declares Exception.
			LOG.error("", e);
		
		}
	
		return studiesFound;
	}
	
	public Study findStudy (String studyUID) {
		return this.studyDao.findStudy(studyUID);
	}
	
	/**
	 * Uses saveOrUpdate, so the same call inserts a new study or updates a persisted one; series
	 * and instances go through the delegates' own save methods instead.
	 */
	public void saveStudy (Study s) {
		this.studyDao.saveOrUpdate(s);
	}

	public void saveSeries (Series ser) {
		this.seriesDao.saveSeries(ser);
	}
	
	public void saveInstance (ImageInstance instance) {
		this.instanceDao.saveImageInstance(instance);
	}
}
