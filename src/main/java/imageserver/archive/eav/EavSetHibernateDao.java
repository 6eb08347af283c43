/*
 * Reads and writes EavSet rows through the inherited Hibernate helpers, looking them up either by
 * row id or by the metadata id they point to.
 */
package imageserver.archive.eav;

import imageserver.archive.dao.AbstractHibernateDao;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class EavSetHibernateDao extends AbstractHibernateDao {

	public EavSetHibernateDao(SessionFactory sf) {
		setSessionFactory(sf);
	}

	public EavSetHibernateDao(Session s) {
		setSession(s);
	}

	public EavSet saveEavSet(final EavSet eavset) {
		save(eavset);
		return eavset;
	}

	public EavSet saveOrUpdateEavSet(final EavSet eavset) {
		saveOrUpdate(eavset);
		return eavset;
	}

	public void updateEavSet(final EavSet eavset) {
		update(eavset);
	}

	public EavSet getEavSet(final Integer id) {
		return (EavSet) get(EavSet.class, id);
	}

	/**
	 * Matches on attributeID, not on the row id, and uses findUniqueResult, so it assumes one set
	 * per attribute.
	 */
	public EavSet findEavSet(Integer attributeID) {
		final Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("attributeID", attributeID);
		final String query = "from imageserver.archive.eav.EavSet where attributeID = :attributeID ";
		return (EavSet) findUniqueResult(query, params);
	}

}
