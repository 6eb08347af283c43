/*
 * Reads and writes EavMap rows through the inherited Hibernate helpers, using either a session
 * factory or a single session supplied by the caller.
 */
package imageserver.archive.eav;

import imageserver.archive.dao.AbstractHibernateDao;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Dao for retrieval of EAV_MAP.
 * 
 */

public class EavMapHibernateDao extends AbstractHibernateDao {

	public EavMapHibernateDao(SessionFactory sf) {
		setSessionFactory(sf);
	}
	public EavMapHibernateDao(Session s) {
		setSession(s);
	}
    
	public EavMap saveEavMap(final EavMap eavMap) {
		save(eavMap);
		return eavMap;
	}
	
	public EavMap saveOrUpdateEavMap(final EavMap eavMap) {
		saveOrUpdate(eavMap);
		return eavMap;
	}
	
	public void updateEavMap(final EavMap eavMap) {
		update(eavMap);
	}
	
	public EavMap getEavMap(final Integer id ) {
		return (EavMap)get(EavMap.class, id);
	}
	
	/**
	 * Parses the string id with Integer.valueOf, so "12" queries id 12, while null or "x" throws
	 * NumberFormatException.
	 */
	public EavMap findEavMap(final String eavMapID ){
		final Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("eavMapID", Integer.valueOf(eavMapID));
		final String query = "from imageserver.archive.eav.EavMap where id = :eavMapID ";
		return (EavMap)findUniqueResult(query,params);
	}

}
