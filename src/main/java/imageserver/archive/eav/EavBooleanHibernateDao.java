/*
 * Persists and looks up EavBoolean rows over a session factory or a caller's Session, using the
 * AbstractHibernateDao helpers. Each save method returns the object it was given.
 */
package imageserver.archive.eav;

import imageserver.archive.dao.AbstractHibernateDao;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class EavBooleanHibernateDao  extends AbstractHibernateDao{

	
    public EavBooleanHibernateDao(SessionFactory sf) {
        setSessionFactory(sf);
    }
    
    public EavBooleanHibernateDao(Session s) 
    {
        setSession(s);
    }

    public EavBoolean saveEavBoolean(EavBoolean eavbool) 
    {
        save(eavbool);
        return eavbool;
    }

    public EavBoolean saveOrUpdateEavBoolean(EavBoolean eavbool) 
    {
        saveOrUpdate(eavbool);
        return eavbool;
    }

    public void updateEavBoolean(EavBoolean eavbool) 
    {
        update(eavbool);
    }

	public EavBoolean getEavBoolean(Integer id)
	{
		return (EavBoolean) get(EavBoolean.class, id);
	}

    public EavBoolean findEavBoolean(String eavboolID)
    {
    	Map<String, Object> params = new HashMap<String, Object>(4);
    	// Unlike the double and float lookups, this one matches the row's own id. That id is
    	// parsed from text, so null or non-numeric input throws NumberFormatException.
    	params.put("eavboolID", Integer.valueOf(eavboolID));
    	String query = "from imageserver.archive.eav.EavBoolean where id = :eavboolID ";
    	
        return (EavBoolean) findUniqueResult(query, params);
    }
}
