/*
 * Stores short strings under the entity-attribute-value layout, as single values attached to a
 * MetaOfAttributes row or as arrays built from EavArray and EavArrayElement rows. Saving always
 * writes metadata first, then the array header, then one value and one element per item, because
 * each later row stores the id of an earlier one. Reading an array loads every STRING_SHORT array
 * value in the collection into a map keyed by value id, then walks the elements of the array whose
 * description matches and places each value at its stored index. Helper DAOs share this DAO's
 * session or factory.
 */
package imageserver.archive.eav;

import imageserver.archive.dao.AbstractHibernateDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class EavStringShortHibernateDao extends AbstractHibernateDao {

	/**
	 * Helper DAOs used by the array and composite save paths, each bound to the same session
	 * source as this DAO.
	 */
	private MetaOfAttributesHibernateDao metaOfAttributesDao;
	private EavArrayHibernateDao eavArrayDao;
	private EavArrayElementHibernateDao eavArrayElementDao;
	
	public EavStringShortHibernateDao(SessionFactory sf) {
		setSessionFactory(sf);
		metaOfAttributesDao = new MetaOfAttributesHibernateDao(sf);
		eavArrayDao = new EavArrayHibernateDao(sf);
		eavArrayElementDao = new EavArrayElementHibernateDao(sf);

	}

    public EavStringShortHibernateDao(Session s) {
		setSession(s);
		metaOfAttributesDao = new MetaOfAttributesHibernateDao(s);
		eavArrayDao = new EavArrayHibernateDao(s);
		eavArrayElementDao = new EavArrayElementHibernateDao(s);

	}

	public EavStringShort saveEavStringShort(final EavStringShort eavstringshort) {
		save(eavstringshort);
		return eavstringshort;
	}
	
	public EavStringShort saveOrUpdateEavStringShort(final EavStringShort eavstringshort) {
		saveOrUpdate(eavstringshort);
		return eavstringshort;
	}
	
	public void updateEavStringShort(final EavStringShort eavstringshort) {
		update(eavstringshort);
	}
	
	public EavStringShort getEavStringShort(final Integer id ) {
		return (EavStringShort)get(EavStringShort.class, id);
	}
	
	/**
	 * Goes through findUniqueResult, so it expects at most one string per attribute. Use
	 * findEavStringShorts when an attribute may hold several.
	 */
	public EavStringShort findEavStringShort(Integer attributeID ){
		final Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("attributeID", attributeID);
		final String query = "from imageserver.archive.eav.EavStringShort where attributeID = :attributeID ";
		return (EavStringShort)findUniqueResult(query,params);
	}

	/**
	 * Saves the metadata row first so that its id can be copied into the string row's attributeID.
	 */
	public void saveEavStringShort(String value, Integer collectionID, String description) {
		// save metadata
		MetaOfAttributes metaOfAttributes = new MetaOfAttributes();
		metaOfAttributes.setCollectionID(collectionID);
		metaOfAttributes.setDescription(description);
		metaOfAttributes.setDataType(MetaOfAttributes.STRING_SHORT);
		metaOfAttributes = metaOfAttributesDao.saveMetaOfAttributes(metaOfAttributes);

		// save data
		EavStringShort eavStringShort = new EavStringShort();
		eavStringShort.setAttributeID(metaOfAttributes.getId());
		eavStringShort.setValue(value);
		saveEavStringShort(eavStringShort );
	}

	/**
	 * Returns every string that points at the attribute. This includes all items of an array saved
	 * by saveEavStringShortArray, since they share the array's metadata id.
	 */
	@SuppressWarnings("unchecked")
	public List<EavStringShort> findEavStringShorts(Integer attributeID ){
		final Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("attributeID", attributeID );
		final String query = "from imageserver.archive.eav.EavStringShort where attributeID = :attributeID ";
		return findList(query,params);
	}

	/**
	 * Keyed by attributeID, so strings that share an attribute collapse to whichever row the query
	 * returned last.
	 */
	@SuppressWarnings("unchecked")
	public Map<Integer, EavStringShort> findEavStringShortsForCollection(Integer collectionID) {
		Map<Integer, EavStringShort> results = new HashMap<Integer, EavStringShort>();
		final Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("collectionID", collectionID);
		final String query = 
			"select s from imageserver.archive.eav.EavStringShort s, imageserver.archive.eav.Collection c join c.attributes m " +
			" where m.id = s.attributeID and c.id = :collectionID ";
		List<EavStringShort> stringShortList = findList(query, params);
		for (EavStringShort sh : stringShortList) {
			results.put(sh.getAttributeID(), sh);
		}
		return results;
	}
	
	
	/**
	 * Joins collection attributes to their arrays and keeps only STRING_SHORT elements. The map is
	 * keyed by the value's own id so that retrieveEavStringShortArray can resolve each element's
	 * valueID directly.
	 */
	@SuppressWarnings("unchecked")
	public Map<Integer, EavStringShort> findEavStringShortsForColectionArray(Integer collectionID) {
		Map<Integer, EavStringShort> results = new HashMap<Integer, EavStringShort>();
		final Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("collectionID", collectionID);
		params.put("dataType", EavArrayElement.STRING_SHORT);
		final String query = 
			"select distinct s from imageserver.archive.eav.EavStringShort s, imageserver.archive.eav.Collection c join c.attributes m " +
			", imageserver.archive.eav.EavArray a join a.arrayElements e where c.id = :collectionID " +
			" and m.id = a.attributeID and e.dataType = :dataType " +
			" and s.id = e.valueID";
		List<EavStringShort> shortList = findList(query, params);
		for (EavStringShort sh : shortList) {
			results.put(sh.getId(), sh);
		}
		return results;
	}

	
	/**
	 * A null array writes nothing, while an empty array still leaves a metadata row and an
	 * EavArray with no elements. Every item is saved as a new row, so saving twice under one
	 * description creates two ARRAY attributes.
	 */
	public void saveEavStringShortArray(final Collection collection, final String[] stringArray, final String description) {
		if (stringArray == null) {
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


		EavStringShort eavString = null;
		int arrayCounter = 0;
		// For {"a", "b"}, "a" is stored with index 0 and "b" with index 1. Each string is saved
		// before its element because the element needs the string's id.
		for (String s : stringArray) {
			eavString = new EavStringShort();
			eavString.setAttributeID(metaOfAttributes.getId());
			eavString.setValue(s);
			eavString = saveEavStringShort(eavString);
			
			EavArrayElement eavArrayElement = new EavArrayElement();
			eavArrayElement.setArrayID(eavArray.getId());
			eavArrayElement.setDataType(EavArrayElement.STRING_SHORT);
			eavArrayElement.setIndex(arrayCounter++);
			eavArrayElement.setValueID(eavString.getId());
			eavArrayElement = eavArrayElementDao.saveEavArrayElement(eavArrayElement);

		}

	}



	/**
	 * Returns null when no ARRAY attribute has this description. If several match, the last one
	 * wins. Each string goes to its stored index.
	 */
	public String[] retrieveEavStringShortArray(final Collection collection, final String description) {
		List<MetaOfAttributes> metaOfAttributes = collection.getAttributes(MetaOfAttributes.ARRAY);
		String[] strings = null;
		// Loaded once before the loop, so resolving the elements of any matching array needs no
		// further queries.
		Map<Integer, EavStringShort> eavStringShorts = findEavStringShortsForColectionArray(collection.getId());
		EavArray eavArray = null;
		for (MetaOfAttributes matt : metaOfAttributes) {
			if (matt.getDescription().equals(description)) {
				eavArray = eavArrayDao.findEavArray(matt.getId());
				Set<EavArrayElement> elements = eavArray.getArrayElements();
				strings = new String[elements.size()]; 
				for(EavArrayElement el : elements) {
					EavStringShort fl = eavStringShorts.get(el.getValueID());
					strings[el.getIndex()] = fl.getValue();	
				}
			}
		}
		return strings;
	}
	
	
}
