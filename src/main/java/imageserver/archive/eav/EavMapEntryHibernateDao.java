/*
 * Reads and writes EavMapEntry rows by passing each call to the inherited Hibernate helpers, bound
 * either to a session factory or to one open session.
 */
package imageserver.archive.eav;

import imageserver.archive.dao.AbstractHibernateDao;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Dao for retrieval of EAV_MAP_ENTRY.
 * 
 */
public class EavMapEntryHibernateDao extends AbstractHibernateDao {
	public EavMapEntryHibernateDao(SessionFactory sf) {
		setSessionFactory(sf);
	}

	public EavMapEntryHibernateDao(Session s) {
		setSession(s);
	}
	
	public EavMapEntry saveEavMapEntry(final EavMapEntry eavMapEntry) {
		save(eavMapEntry);
		return eavMapEntry;
	}
	
	public EavMapEntry saveOrUpdateEavMapEntry(final EavMapEntry eavMapEntry) {
		saveOrUpdate(eavMapEntry);
		return eavMapEntry;
	}

	public void updateEavMapEntry(final EavMapEntry eavMapEntry) {
		update(eavMapEntry);
	}

	public EavMapEntry getEavMapEntry(final Integer id) {
		return (EavMapEntry) get(EavMapEntry.class, id);
	}

	/**
	 * The id arrives as text and is parsed with Integer.valueOf, so a null or non-numeric argument
	 * throws NumberFormatException before any query runs.
	 */
	public EavMapEntry findEavMapEntry(final String eavMapEntryID) {
		final Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("eavMapEntryID", Integer.valueOf(eavMapEntryID));
		final String query = "from imageserver.archive.eav.EavMapEntry where id = :eavMapEntryID ";
		return (EavMapEntry) findUniqueResult(query, params);
	}
}
