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

    public EavArray saveEavArray(EavArray hd) 
    {
        save(hd);
        return hd;
    }

    public EavArray saveOrUpdateEavArray(EavArray hd) 
    {
        saveOrUpdate(hd);
        return hd;
    }

    public void updateEavArray(EavArray hd) 
    {
        update(hd);
    }

	public EavArray getEavArray(Integer id)
	{
		return (EavArray) get(EavArray.class, id);
	}

    public EavArray findEavArray(Integer attributeID)
    {
    	Map<String, Object> params = new HashMap<String, Object>(4);
    	params.put("attributeID", attributeID);
    	String query = "from imageserver.archive.eav.EavArray where attributeID = :attributeID ";
    	
        return (EavArray) findUniqueResult(query, params);
    }

}
