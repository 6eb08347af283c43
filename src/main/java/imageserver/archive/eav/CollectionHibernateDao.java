/*
 * Reads and writes Collection rows through the AbstractHibernateDao helpers. The DAO is bound
 * either to a session factory or to one open Session given by the caller, and each save method
 * returns the object it was passed.
 */
package imageserver.archive.eav;

import imageserver.archive.dao.AbstractHibernateDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class CollectionHibernateDao  extends AbstractHibernateDao{

    public CollectionHibernateDao(SessionFactory sf) 
    {
        setSessionFactory(sf);
    }
    
    public CollectionHibernateDao(Session s) 
    {
        setSession(s);
    }

    public Collection saveCollection(Collection collection) 
    {
        save(collection);
        return collection;
    }

    public Collection saveOrUpdateCollection(Collection collection) 
    {
        saveOrUpdate(collection);
        return collection;
    }

    public void updateCollection(Collection collection) 
    {
        update(collection);
    }
    
	public Collection getCollection(Integer id)
	{
		return (Collection) get(Collection.class, id);
	}

    public Collection findCollection(String collectionID)
    {
    	Map<String, Object> params = new HashMap<String, Object>(4);
    	// The id arrives as text and is parsed here, so a null or non-numeric string throws
    	// NumberFormatException before any query runs.
    	params.put("collectionID", Integer.valueOf(collectionID));
    	String query = "from imageserver.archive.eav.Collection where id = :collectionID ";
    	
        return (Collection) findUniqueResult(query, params);
    }
    
    
    public List<Collection>  findCollections (String collectionID, Integer type)
    {
    	Map<String, Object> params = new HashMap<String, Object>(4);
    	// Despite its name, this value is matched against instanceUID, not id, and both it and
    	// type must match.
    	params.put("collectionID", collectionID);
    	params.put("type", type);
    	String query = "from imageserver.archive.eav.Collection where instanceUID = :collectionID and type = :type";

    	return findList(query, params);
    }

}
