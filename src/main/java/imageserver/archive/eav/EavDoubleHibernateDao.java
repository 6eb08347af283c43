/*
 * Stores and reads double values in the EAV tables. A single value is saved as a MetaOfAttributes
 * row tied to a collection, plus an EavDouble row pointing at that attribute.
 * findEavDoublesForCollection joins back through the collection's attributes to gather these
 * values. The inner MetaOfAttributesHibernateDao is built on the same session factory or Session
 * as this DAO.
 */
package imageserver.archive.eav;

import imageserver.archive.dao.AbstractHibernateDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class EavDoubleHibernateDao  extends AbstractHibernateDao {

	
	private MetaOfAttributesHibernateDao metaOfAttributesDao;
	
    public EavDoubleHibernateDao(SessionFactory sf) {
        setSessionFactory(sf);
        metaOfAttributesDao = new MetaOfAttributesHibernateDao(sf);
    }
    
    /**
     * Both DAOs get the same Session, so the attribute row and the value row written by
     * saveEavDouble share it.
     */
    public EavDoubleHibernateDao(Session s) 
    {
        setSession(s);
        metaOfAttributesDao = new MetaOfAttributesHibernateDao(s);
    }

    public EavDouble saveEavDouble(EavDouble eavdouble) 
    {
        save(eavdouble);
        return eavdouble;
    }

    public EavDouble saveOrUpdateEavDouble(EavDouble eavdouble) 
    {
        saveOrUpdate(eavdouble);
        return eavdouble;
    }

    public void updateEavDouble(EavDouble eavdouble) 
    {
        update(eavdouble);
    }

	public EavDouble getEavDouble(Integer id)
	{
		return (EavDouble) get(EavDouble.class, id);
	}

    public EavDouble findEavDouble(Integer attributeID)
    {
    	Map<String, Object> params = new HashMap<String, Object>(4);
    	params.put("attributeID", attributeID);
    	// Matches on attributeID, the MetaOfAttributes id, not on the row's own id.
    	String query = "from imageserver.archive.eav.EavDouble where attributeID = :attributeID ";
    	
        return (EavDouble) findUniqueResult(query, params);
    }
    
    /**
     * Returns a map of EavDouble values where the key is the attributeID and value is the actual EavDouble
     * associated with that attribute.  This method will retrieve every double that is tied to a particular
     * collection.
     * @param collectionID
     * @return 
     */
    public Map<Integer,EavDouble> findEavDoublesForCollection(Integer collectionID)
    {
    	Map<Integer,EavDouble> results = new HashMap<Integer, EavDouble>();
    	Map<String, Object> params = new HashMap<String, Object>(4);
    	params.put("collectionID", collectionID);
    	
    	String query = "select s from imageserver.archive.eav.EavDouble s, imageserver.archive.eav.Collection c join c.attributes m "+
    					" where m.id = s.attributeID and c.id = :collectionID ";
    	
    	List<EavDouble> doubleList = findList(query, params);
    	for (EavDouble sh : doubleList)
    	{
    		// Keys are attribute ids, so if two doubles share one attribute, only the last one
    		// returned is kept. For example, for collection 7 with attributes 11 and 12 holding
    		// one double each, the map has keys 11 and 12.
    		results.put(sh.getAttributeID(), sh);
    	}
    	return results;
    }
    
    /**
     * Saves a single double value as a new attribute of the given collection
     * @param value
     * @param collectionID
     * @param description
     */
    public void saveEavDouble(double value, Integer collectionID, String description)
    {
        MetaOfAttributes metaOfAttributes = new MetaOfAttributes();
        metaOfAttributes.setCollectionID(collectionID);
        metaOfAttributes.setDescription(description);
        metaOfAttributes.setDataType(MetaOfAttributes.DOUBLE);
        // The attribute row is saved first because the value row's attributeID is read from it a
        // few lines below.
        metaOfAttributes = metaOfAttributesDao.saveMetaOfAttributes(metaOfAttributes);
        
        EavDouble eavDouble = new EavDouble();
        eavDouble.setValue(value);
        eavDouble.setAttributeID(metaOfAttributes.getId());
        saveEavDouble(eavDouble);
    	
    }
    
	
}
