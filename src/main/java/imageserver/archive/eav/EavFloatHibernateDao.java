package imageserver.archive.eav;

import imageserver.archive.dao.AbstractHibernateDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class EavFloatHibernateDao  extends AbstractHibernateDao {

	
	private MetaOfAttributesHibernateDao metaOfAttributesDao;
	private EavArrayHibernateDao eavArrayDao;	
	private EavArrayElementHibernateDao eavArrayElementDao;
	
	
    public EavFloatHibernateDao(SessionFactory sf) {
        setSessionFactory(sf);
        metaOfAttributesDao = new MetaOfAttributesHibernateDao(sf);
        eavArrayDao = new EavArrayHibernateDao(sf);
        eavArrayElementDao = new EavArrayElementHibernateDao(sf);
    }
    
    public EavFloatHibernateDao(Session s) 
    {
        setSession(s);
        metaOfAttributesDao = new MetaOfAttributesHibernateDao(s);
        eavArrayDao = new EavArrayHibernateDao(s);
        eavArrayElementDao = new EavArrayElementHibernateDao(s);

    }

    public EavFloat saveEavFloat(EavFloat eavfloat) 
    {
        save(eavfloat);
        return eavfloat;
    }

    public EavFloat saveOrUpdateEavFloat(EavFloat eavfloat) 
    {
        saveOrUpdate(eavfloat);
        return eavfloat;
    }

    public void updateEavFloat(EavFloat eavfloat) 
    {
        update(eavfloat);
    }

	public EavFloat getEavFloat(Integer id)
	{
		return (EavFloat) get(EavFloat.class, id);
	}

    public EavFloat findEavFloat(Integer attributeID)
    {
    	Map<String, Object> params = new HashMap<String, Object>(4);
    	params.put("attributeID", attributeID);
    	String query = "from imageserver.archive.eav.EavFloat where attributeID = :attributeID ";
    	
        return (EavFloat) findUniqueResult(query, params);
    }
    
    /**
     * This method will return a map of the EavFloat objects that are elements of float arrays
     * within a given collection.
     * 
     * Returns a map where the key is the id of the EavFloat and the value is the EavFloat itself
     * @param collectionID
     * @return
     */
    public Map<Integer,EavFloat> findEavFloatsForColectionArray(Integer collectionID)
    {
    	Map<Integer,EavFloat> results = new HashMap<Integer, EavFloat>();
    	
    	Map<String, Object> params = new HashMap<String, Object>(4);
    	params.put("collectionID", collectionID);
    	params.put("dataType", EavArrayElement.FLOAT);
    	
    	String query = "select distinct s from imageserver.archive.eav.EavFloat s, imageserver.archive.eav.Collection c join c.attributes m ,"+
    					" imageserver.archive.eav.EavArray a join a.arrayElements e where c.id = :collectionID "+ 
    					" and m.id = a.attributeID and e.dataType = :dataType "+
    					" and s.id = e.valueID";
    	
    	List<EavFloat> floatList = findList(query, params);
    	for (EavFloat sh : floatList)
    	{
    		results.put(sh.getId(), sh);
    	}
    	return results;
    }
    
    /**
     * Saves a single float value as a new attribute of the given collection
     * @param value
     * @param collectionID
     * @param description
     */
    public void saveEavFloat(float value, Integer collectionID, String description)
    {
        MetaOfAttributes metaOfAttributes = new MetaOfAttributes();
        metaOfAttributes.setCollectionID(collectionID);
        metaOfAttributes.setDescription(description);
        metaOfAttributes.setDataType(MetaOfAttributes.FLOAT);
        metaOfAttributes = metaOfAttributesDao.saveMetaOfAttributes(metaOfAttributes);
        
        EavFloat eavFloat = new EavFloat();
        eavFloat.setValue(value);
        eavFloat.setAttributeID(metaOfAttributes.getId());
        
        saveEavFloat(eavFloat);
    }
    
    /**
     * This method will handle the saving of a float array as an attribute of the given collection.
     */
    public void saveEavFloatArray(Collection collection,  float[] floatArray, String description)
    {
    	//create the meta of attributes entry with a DataType of Array and a reference to the collection id
    	MetaOfAttributes metaOfAttributes = new MetaOfAttributes();
    	metaOfAttributes.setCollectionID(collection.getId());
    	metaOfAttributes.setDataType(MetaOfAttributes.ARRAY);
    	metaOfAttributes.setDescription(description);
    	metaOfAttributes = metaOfAttributesDao.saveMetaOfAttributes(metaOfAttributes);
    	
    	//create the entry in EAV_ARRAY referencing the attribute
    	EavArray eavArray = new EavArray();
    	eavArray.setAttributeID(metaOfAttributes.getId());
    	eavArray = eavArrayDao.saveEavArray(eavArray);
    	
    	//create the actual float entry in eav_float
    	EavFloat eavFloat = null;
    	int arrayCounter = 0;
    	for (float f : floatArray)
    	{
        	eavFloat = new EavFloat();
        	eavFloat.setAttributeID(metaOfAttributes.getId());
        	eavFloat.setValue(f);
        	eavFloat = saveEavFloat(eavFloat);
    	
        	//create the eav_array_element for each element (this will reference the float value that was just
        	//created
        	EavArrayElement eavArrayElement = new EavArrayElement();
        	eavArrayElement.setArrayID(eavArray.getId());
        	eavArrayElement.setDataType(EavArrayElement.FLOAT);
        	eavArrayElement.setIndex(arrayCounter++);
        	eavArrayElement.setValueID(eavFloat.getId());
        	eavArrayElement = eavArrayElementDao.saveEavArrayElement(eavArrayElement);
    		
    	}
    }
    
    /**
     * This method will retreive an array of floats associated with a particular collection.  The keyword "description"
     * will be used to find the meta of attribute set in the collection. 
     * 
     * @param collection
     * @param description
     * @return
     */
    public float[]	retrieveEavFloatArray(Collection collection,  String description)
    {
    	List<MetaOfAttributes> metaOfAttributes = collection.getAttributes(MetaOfAttributes.ARRAY);
    	float[] floats = null;
    	
    	// get all the eav floats for the collection
    	Map<Integer, EavFloat> eavFloats = findEavFloatsForColectionArray(collection.getId());
    	
    	for (MetaOfAttributes matt : metaOfAttributes) {
			//go through each of the meta of attributes attached to this particular collection....
    		//find out which one is being referenced by the description
			if (matt.getDescription().equals(description)) {
				//for the particular match (the one specified by the description, grab the actual EavArray
				EavArray eavArray = eavArrayDao.findEavArray(matt.getId());

				// go around through each of the array elements and find the matching float value (this uses the map
				// that was built above
				Set<EavArrayElement> elements = eavArray.getArrayElements();
				floats = new float[elements.size()];
				for (EavArrayElement el : elements) {
					EavFloat fl = eavFloats.get(el.getValueID());
					floats[el.getIndex()] = fl.getValue();
				}
			}
		}
    	return floats;
    }
}
