/*
 * Reads and writes MetaOfAttributes rows, which record a collection id, data type and description
 * and are what the value DAOs point at through attributeID. The other DAOs call
 * saveMetaOfAttributes and then read the id back, so the save call has to return the same instance
 * once an id is set. The list queries filter by collection and type, and optionally by
 * description.
 */
package imageserver.archive.eav;

import imageserver.archive.dao.AbstractHibernateDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class MetaOfAttributesHibernateDao extends AbstractHibernateDao {

	public MetaOfAttributesHibernateDao(SessionFactory sf) {
		setSessionFactory(sf);
	}
	
    public MetaOfAttributesHibernateDao(Session s) {
		setSession(s);
	}

	public MetaOfAttributes saveMetaOfAttributes(final MetaOfAttributes metaofattributes) {
		save(metaofattributes);
		return metaofattributes;
	}

	public MetaOfAttributes saveOrUpdateMetaOfAttributes(final MetaOfAttributes metaOfAttributes) {
		saveOrUpdate(metaOfAttributes);
		return metaOfAttributes;
	}

	public void updateMetaOfAttributes(final MetaOfAttributes metaofattributes) {
		update(metaofattributes);
	}

	public MetaOfAttributes getMetaOfAttributes(final Integer id) {
		return (MetaOfAttributes) get(MetaOfAttributes.class, id);
	}

	/**
	 * Parses the string id with Integer.valueOf, so a null or non-numeric argument throws
	 * NumberFormatException before any query runs.
	 */
	public MetaOfAttributes findMetaOfAttributes(final String metaofattributesID) {
		final Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("metaofattributesID", Integer.valueOf(metaofattributesID));
		final String query = "from imageserver.archive.eav.MetaOfAttributes where id = :metaofattributesID ";
		return (MetaOfAttributes) findUniqueResult(query, params);
	}

	/**
	 * Returns every attribute of one data type in a collection. With no matches the result is
	 * whatever findList yields for an empty query.
	 */
	@SuppressWarnings("unchecked")
	public List<MetaOfAttributes> findMetaOfAttributesList(final Integer collectionID, final Integer dataType ){
		final Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("collectionID", collectionID);
		params.put("dataType", dataType);

		final String query = "from imageserver.archive.eav.MetaOfAttributes where collectionID = :collectionID and dataType = :dataType";
		return findList(query,params);
	}

	/**
	 * Returns a list, not a single row, because several attributes can share a description. For
	 * example, saving two arrays under one description in the same collection creates two ARRAY
	 * rows that both match.
	 */
	@SuppressWarnings("unchecked")
	public List<MetaOfAttributes> findMetaOfAttributesList(Integer collectionID, Integer dataType, String description) {
		final Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("collectionID", collectionID);
		params.put("dataType", dataType);
		params.put("description", description);

		final String query = "from imageserver.archive.eav.MetaOfAttributes where collectionID = :collectionID and dataType = :dataType and description = :description";
		return findList(query,params);
	}
}
