/*
 * Persists ImageInstance entities, looks them up by instance UID, by file path or by generated id,
 * and counts them. Lookups go through the base class, so a miss and a failed query both come back
 * as null. The count runs its own query on getSession and reports failure as -1 instead of
 * throwing.
 */
package imageserver.archive.dao;

import imageserver.model.ImageInstance;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Separate Archive DAO methods for physical files storage and 
 * other physical representation of DICOM or other data being
 * stored.  
 */

public class InstanceArchiveHibernateDao extends AbstractHibernateDao {
	
	private static Logger LOG = Logger.getLogger(InstanceArchiveHibernateDao.class);
	
	public InstanceArchiveHibernateDao(SessionFactory sf) {
		this.setSessionFactory(sf);
	}
	
	public InstanceArchiveHibernateDao(Session s) {
		this.setSession(s);
	}
		
	public ImageInstance saveImageInstance(ImageInstance instance) {
		
		this.save(instance);
		
		return instance;
	}
	
	public ImageInstance saveOrUpdateImageInstance(ImageInstance instance) {
		
		this.saveOrUpdate(instance);
		
		return instance;
	}
	
	public void updateImageInstance(ImageInstance instance) {
		
		this.update(instance);
	
	}
	
	public ImageInstance getImageInstance(Integer id) {
		
		return (ImageInstance) get(ImageInstance.class, id);
		
	}
	
	
	public ImageInstance findImageInstance(String instanceID) {
		
		Map<String, Object> params = new HashMap<String, Object>(4);
		
		params.put("instanceID", instanceID);
		
		String query = "from ImageInstance where SOP_IUID = :instanceID ";
				
		// Null when no instance has this UID; more than one match also yields null, because the
		// base class catches uniqueResult's exception.
		return (ImageInstance) this.findUniqueResult(query, params);
		
	}


	public ImageInstance findImageInstanceByFilePath(String filePath) {
		
		Map<String, Object> params = new HashMap<String, Object>(4);
		
		params.put("filePath", filePath);
		
		String query = "from ImageInstance where FILE_PATH = :filePath ";
				
		return (ImageInstance) this.findUniqueResult(query, params);
		
	}
	
	
	
	public Integer getImageCount () {
		
		// Starts at -1 so that any exception leaves -1 as the reported count, including getSession
		// finding neither a factory nor a session.
		Long result = new Long(-1);
		
		try{
			
			String queryStr = "select count(inst) from ImageInstance inst";
			
			Query query = this.getSession().createQuery(queryStr);
			
			result = (Long) query.uniqueResult();
			
		}
		catch(Exception e){
			// error trying to get the image count, this is
			// a non-breaking issue, return -1.
			
			LOG.error("", e);
		}
		
		// The count arrives as a Long and is narrowed to int with intValue; values up to
		// Integer.MAX_VALUE pass unchanged.
		return new Integer(result.intValue());
	}
	
	
	
}
