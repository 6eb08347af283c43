/*
 * Persists and looks up EavArray rows over a session factory or a caller's Session, using the
 * AbstractHibernateDao helpers.
 */
package imageserver.archive.eav;

import imageserver.archive.dao.AbstractHibernateDao;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class EavArrayHibernateDao  extends AbstractHibernateDao
{	
    public EavArrayHibernateDao(SessionFactory sf) {
        setSessionFactory(sf);
    }
    
    public EavArrayHibernateDao(Session s) 
    {
        setSession(s);
    }

    public EavArray saveEavArray(EavArray eavArray) 
    {
        save(eavArray);
        return eavArray;
    }

    public EavArray saveOrUpdateEavArray(EavArray eavArray) 
    {
        saveOrUpdate(eavArray);
        return eavArray;
    }

    public void updateEavArray(EavArray eavArray) 
    {
        update(eavArray);
    }

	public EavArray getEavArray(Integer id)
	{
		return (EavArray) get(EavArray.class, id);
	}

    public EavArray findEavArray(Integer attributeID)
    {
    	Map<String, Object> params = new HashMap<String, Object>(4);
    	params.put("attributeID", attributeID);
    	// Looks up by the owning attribute's id rather than the array's own id. Because
    	// findUniqueResult is used, one array per attribute is expected.
    	String query = "from imageserver.archive.eav.EavArray where attributeID = :attributeID ";
    	
        return (EavArray) findUniqueResult(query, params);
    }

}
