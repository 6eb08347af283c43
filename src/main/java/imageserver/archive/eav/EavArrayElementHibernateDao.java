/*
 * Persists and looks up EavArrayElement rows, the per-index links from an EavArray to a stored
 * value. It uses the AbstractHibernateDao helpers over a session factory or a caller's Session.
 */
package imageserver.archive.eav;

import imageserver.archive.dao.AbstractHibernateDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class EavArrayElementHibernateDao  extends AbstractHibernateDao
{
	
    public EavArrayElementHibernateDao(SessionFactory sf) {
        setSessionFactory(sf);
    }
    
    public EavArrayElementHibernateDao(Session s) 
    {
        setSession(s);
    }

    public EavArrayElement saveEavArrayElement(EavArrayElement eavArrayElement) 
    {
        save(eavArrayElement);
        return eavArrayElement;
    }

    public EavArrayElement saveOrUpdateEavArrayElement(EavArrayElement eavArrayElement) 
    {
        saveOrUpdate(eavArrayElement);
        return eavArrayElement;
    }

    public void updateEavArrayElement(EavArrayElement eavArrayElement) 
    {
        update(eavArrayElement);
    }

	public EavArrayElement getEavArrayElement(Integer id)
	{
		return (EavArrayElement) get(EavArrayElement.class, id);
	}

    public EavArrayElement findEavArrayElement(String eavArrayElementID)
    {
    	Map<String, Object> params = new HashMap<String, Object>(4);
    	// The text id is parsed first, so null or non-numeric input throws NumberFormatException.
    	params.put("eavArrayElementID", Integer.valueOf(eavArrayElementID));
    	String query = "from imageserver.archive.eav.EavArrayElement where id = :eavArrayElementID ";
    	
        return (EavArrayElement) findUniqueResult(query, params);
    }
    
    public List<EavArrayElement>  findEavArrayElementList (Integer arrayID)
    {
    	Map<String, Object> params = new HashMap<String, Object>(4);
    	params.put("arrayID", arrayID);
    	// The query has no order by, so the list order need not follow each element's index.
    	// Callers that rebuild an array should place values by getIndex().
    	String query = "from imageserver.archive.eav.EavArrayElement where arrayID = :arrayID";

    	return findList(query, params);
    }
}
