/*
 * Stores short values under the entity-attribute-value layout, either as one value per
 * MetaOfAttributes row or as arrays. An array is saved as an ARRAY metadata row, an EavArray
 * pointing at it, and one EavShort plus one EavArrayElement per item; the element records the
 * item's index and the EavShort id. Reading an array reverses this path: collection-wide queries
 * load every candidate value at once, and the elements of the matching array then pick values out
 * of that map by value id. Three helper DAOs share this DAO's session or factory.
 */
package imageserver.archive.eav;

import imageserver.archive.dao.AbstractHibernateDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class EavShortHibernateDao extends AbstractHibernateDao {

	/**
	 * Helper DAOs, each created with the same session or factory this DAO was given.
	 */
	private MetaOfAttributesHibernateDao metaOfAttributesDao;
	private EavArrayHibernateDao eavArrayDao;
	private EavArrayElementHibernateDao eavArrayElementDao;

	public EavShortHibernateDao(SessionFactory sf) {
		setSessionFactory(sf);
		metaOfAttributesDao = new MetaOfAttributesHibernateDao(sf);
		eavArrayDao = new EavArrayHibernateDao(sf);
		eavArrayElementDao = new EavArrayElementHibernateDao(sf);
	}

	public EavShortHibernateDao(Session s) {
		setSession(s);
		metaOfAttributesDao = new MetaOfAttributesHibernateDao(s);
		eavArrayDao = new EavArrayHibernateDao(s);
		eavArrayElementDao = new EavArrayElementHibernateDao(s);

	}

	public EavShort saveEavShort(final EavShort eavshort) {
		save(eavshort);
		return eavshort;
	}

	public EavShort saveOrUpdateEavShort(final EavShort eavshort) {
		saveOrUpdate(eavshort);
		return eavshort;
	}

	public void updateEavShort(final EavShort eavshort) {
		update(eavshort);
	}

	public EavShort getEavShort(final Integer id) {
		return (EavShort) get(EavShort.class, id);
	}

	public EavShort findEavShort(Integer attributeID) {
		final Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("attributeID", attributeID);
		final String query = "from imageserver.archive.eav.EavShort where attributeID = :attributeID ";
		return (EavShort) findUniqueResult(query, params);
	}

	/**
	 * The result is keyed by attributeID, so rows that share an attribute keep only the last one
	 * returned. Items of an array saved by saveEavShortArray all share one attributeID.
	 */
	@SuppressWarnings("unchecked")
	public Map<Integer, EavShort> findEavShortsForCollection(Integer collectionID) {
		Map<Integer, EavShort> results = new HashMap<Integer, EavShort>();
		final Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("collectionID", collectionID);
		final String query = 
			"select s from imageserver.archive.eav.EavShort s, imageserver.archive.eav.Collection c join c.attributes m " +
			" where m.id = s.attributeID and c.id = :collectionID ";
		List<EavShort> shortList = findList(query, params);
		for (EavShort sh : shortList) {
			results.put(sh.getAttributeID(), sh);
		}
		return results;
	}

	/**
	 * Joins the collection's attributes to the arrays that reference them and keeps only SHORT
	 * elements, so the result holds the values of every short array in the collection. It is keyed
	 * by value id, not attributeID, because each array element points at its value through
	 * valueID.
	 */
	@SuppressWarnings("unchecked")
	public Map<Integer, EavShort> findEavShortsForColectionArray(Integer collectionID) {
		Map<Integer, EavShort> results = new HashMap<Integer, EavShort>();
		final Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("collectionID", collectionID);
		params.put("dataType", EavArrayElement.SHORT);
		final String query = 
			"select distinct s from imageserver.archive.eav.EavShort s, imageserver.archive.eav.Collection c join c.attributes m " +
			", imageserver.archive.eav.EavArray a join a.arrayElements e where c.id = :collectionID " +
			" and m.id = a.attributeID and e.dataType = :dataType " +
			" and s.id = e.valueID";
		List<EavShort> shortList = findList(query, params);
		for (EavShort sh : shortList) {
			results.put(sh.getId(), sh);
		}
		return results;
	}

	/**
	 * Saves the metadata before the value because the value row needs the metadata id.
	 */
	public void saveEavShort(short value, Integer collectionID, String description) {
		// save metadata
		MetaOfAttributes metaOfAttributes = new MetaOfAttributes();
		metaOfAttributes.setCollectionID(collectionID);
		metaOfAttributes.setDescription(description);
		metaOfAttributes.setDataType(MetaOfAttributes.SHORT);
		metaOfAttributes = metaOfAttributesDao.saveMetaOfAttributes(metaOfAttributes);

		// save data
		EavShort eavShort = new EavShort();
		eavShort.setValue(value);
		eavShort.setAttributeID(metaOfAttributes.getId());
		saveEavShort(eavShort);

	}

	/**
	 * Returns null when no ARRAY attribute has this description, and the last match wins if
	 * several do. Every short value in the collection's arrays is loaded before the loop, so each
	 * element only needs a map lookup. Stored indexes are expected to run from 0 to size-1.
	 */
	public short[] retrieveEavShortArray(final Collection collection, final String description) {
		List<MetaOfAttributes> metaOfAttributes = collection.getAttributes(MetaOfAttributes.ARRAY);

		Map<Integer, EavShort> eavShorts = findEavShortsForColectionArray(collection.getId());
		short[] shorts = null; 
		EavArray eavArray = null;
		for (MetaOfAttributes matt : metaOfAttributes) {
			if (matt.getDescription().equals(description)) {
				eavArray = eavArrayDao.findEavArray(matt.getId());
				Set<EavArrayElement> elements = eavArray.getArrayElements();
				shorts = new short[elements.size()]; 
				// Each value goes to its stored index, whatever order getArrayElements() iterates in.
				for(EavArrayElement el : elements) {
					EavShort fl = eavShorts.get(el.getValueID());
					// Example: elements {index 1 -> value 7, index 0 -> value 3} give [3, 7].
					shorts[el.getIndex()] = fl.getValue();	
				}
			}
		}
		return shorts;
	}

	/**
	 * A null array writes nothing. An empty array still creates the metadata and EavArray rows,
	 * but no elements.
	 */
	public void saveEavShortArray(final Collection collection, short[] shortArray, final String description) {
		if (shortArray == null) {
			return;
		}
		// save metadata
		MetaOfAttributes metaOfAttributes = new MetaOfAttributes();
		metaOfAttributes.setCollectionID(collection.getId());
		metaOfAttributes.setDataType(MetaOfAttributes.ARRAY);
		metaOfAttributes.setDescription(description);
		metaOfAttributes = metaOfAttributesDao.saveMetaOfAttributes(metaOfAttributes);

		EavArray eavArray = new EavArray();
		eavArray.setAttributeID(metaOfAttributes.getId());
		eavArray = eavArrayDao.saveEavArray(eavArray);


		EavShort eavShort = null;
		int arrayCounter = 0;
		// Each value is saved before its element because the element stores the value's id.
		// Indexes count up from 0 in array order, so {5, 9} produces elements at index 0 and 1,
		// which is how the retrieve method rebuilds the order.
		for (short s : shortArray) {
			eavShort = new EavShort();
			eavShort.setAttributeID(metaOfAttributes.getId());
			System.out.println("float value = " + s);
			eavShort.setValue(s);
			eavShort = saveEavShort(eavShort);
			
			EavArrayElement eavArrayElement = new EavArrayElement();
			eavArrayElement.setArrayID(eavArray.getId());
			eavArrayElement.setDataType(EavArrayElement.SHORT);
			eavArrayElement.setIndex(arrayCounter++);
			eavArrayElement.setValueID(eavShort.getId());
			eavArrayElement = eavArrayElementDao.saveEavArrayElement(eavArrayElement);

		}

	}

}
