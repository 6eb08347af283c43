/*
 * Stores integer values in an entity-attribute-value layout, where each EavInt row points through
 * attributeID at a MetaOfAttributes row that records the collection, description and data type.
 * Single-row save, update and get calls are passed to the inherited Hibernate helpers. The
 * composite saveEavInt writes the metadata row first so that its id can be copied into the value
 * row.
 */
package imageserver.archive.eav;

import imageserver.archive.dao.AbstractHibernateDao;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class EavIntHibernateDao extends AbstractHibernateDao {

	/**
	 * Built in each constructor on the same session or factory as this DAO, so metadata and value
	 * rows go through the same source.
	 */
	private MetaOfAttributesHibernateDao metaOfAttributesDao;
	
	public EavIntHibernateDao(SessionFactory sf) {
		setSessionFactory(sf);
		metaOfAttributesDao = new MetaOfAttributesHibernateDao(sf);
	}
	
    public EavIntHibernateDao(Session s) {
		setSession(s);
		metaOfAttributesDao = new MetaOfAttributesHibernateDao(s);

	}

	public EavInt saveEavInt(final EavInt eavInt) {
		save(eavInt);
		return eavInt;
	}
	
	public EavInt saveOrUpdateEavInt(final EavInt eavInt) {
		saveOrUpdate(eavInt);
		return eavInt;
	}
	
	public void updateEavInt(final EavInt eavInt) {
		update(eavInt);
	}
	
	public EavInt getEavInt(final Integer id ) {
		return (EavInt)get(EavInt.class, id);
	}
	
	/**
	 * Matches on the metadata id rather than the row id and goes through findUniqueResult, so it
	 * expects at most one value per attribute.
	 */
	public EavInt findEavInt(Integer attributeID ){
		final Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("attributeID", attributeID);
		final String query = "from imageserver.archive.eav.EavInt where attributeID = :attributeID ";
		return (EavInt)findUniqueResult(query,params);
	}

	/**
	 * The metadata must be saved first because the value row stores its id; reversing the steps
	 * would leave attributeID unset.
	 */
	public void saveEavInt(int value, Integer collectionID, String description) {
		// save metadata
		MetaOfAttributes metaOfAttributes = new MetaOfAttributes();
		metaOfAttributes.setCollectionID(collectionID);
		metaOfAttributes.setDescription(description);
		metaOfAttributes.setDataType(MetaOfAttributes.INT);
		metaOfAttributes = metaOfAttributesDao.saveMetaOfAttributes(metaOfAttributes);

		// save data
		EavInt eavInt = new EavInt();
		eavInt.setValue(value);
		eavInt.setAttributeID(metaOfAttributes.getId());
		saveEavInt(eavInt);
		
	}
	
}
