/*
 * Persists and looks up AssociatedDataCollection entities through the shared base DAO. It works
 * either on the factory's current session or on one Session handed in, so that several DAOs share
 * a unit of work. The save methods return the same instance they were given, and the lookup by key
 * returns null when no collection matches or the query fails.
 */
package imageserver.archive.dao;

import imageserver.model.AssociatedDataCollection;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class AssociatedDataCollectionHibernateDAO extends AbstractHibernateDao {
	
	public AssociatedDataCollectionHibernateDAO(SessionFactory sf) {
		this.setSessionFactory(sf);
	}
	
	/**
	 * With this constructor no factory is set, so getSession returns this Session and every call
	 * joins the caller's unit of work.
	 */
	public AssociatedDataCollectionHibernateDAO(Session s) {
		this.setSession(s);
	}
		
	public AssociatedDataCollection saveAssociatedDataCollection(AssociatedDataCollection data) {
		
		this.save(data);
		
		return data;
	}
	
	public AssociatedDataCollection saveOrUpdateAssociatedDataCollection(AssociatedDataCollection data) {
		
		this.saveOrUpdate(data);
		
		return data;
	}
	
	public void updateAssociatedDataCollection(AssociatedDataCollection data) {
		
		this.update(data);
	
	}
	
	public AssociatedDataCollection getAssociatedDataCollection(Integer id) {
		
		return (AssociatedDataCollection) get(AssociatedDataCollection.class, id);
		
	}
	
	public AssociatedDataCollection findAssociatedDataCollection(String key) {
		
		Map<String, Object> params = new HashMap<String, Object>(4);
		
		params.put("key", key);
		
		String query = "from AssociatedDataCollection c where c.key = :key ";
		
		// uniqueResult raises a HibernateException when more than one collection has this key, and
		// the base class prints it and returns null, the same as a miss.
		return (AssociatedDataCollection) this.findUniqueResult(query, params);
		
		
	}
	
}
