package imageserver.archive.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Base for the archive DAOs. Every operation gets its Session from getSession(), so a subclass
 * works either with a wired SessionFactory or with one Session shared by several DAOs.
 */
public abstract class AbstractHibernateDao {

	private SessionFactory fact;
	private org.hibernate.Session session;
	
	/**
	 * Used mostly by this class, call it if you want the Session that this
	 * class uses.  This may be a database resource.  
	 * @return
	 */
	protected final Session getSession() {
		
		// A SessionFactory, when set, always wins. A Session given to setSession is used only
		// while no factory is set. With neither set, every call throws.
		if (fact == null) {
			
			if (session == null)
				throw new RuntimeException("No Hibernate SessionFactory or Session provided to this DAO: " + this.getClass().toString());
			else
				return session;
			
		} else {
		
			try {
				
				// getCurrentSession returns the session bound to the current context. Calls made
				// in one context therefore share one unit of work instead of each opening a new
				// session.
				return fact.getCurrentSession();
				
			} catch (final HibernateException e) {
				
				e.printStackTrace();
				
				throw new RuntimeException("Trouble opening Hibernate Session", e);
				
			}
		
		}
	}

	public final void setSessionFactory(final SessionFactory fact) {
		this.fact = fact;
	}
	
	/**
	 * Regular DAOs are wired with SessionFactory.  You can also tell 
	 * some DAO's to start using a Session object by wiring them together
	 * manually in code.  Useful for example when you need one Unit of 
	 * Work for a collection of DAO's.  
	 * @param s
	 */
	public final void setSession(final Session s) {
		this.session = null; //helpful side effect saving you from yourself.  
		this.session = s;
	}
	
	/**
	 * Every method calls this from its finally block. Because it leaves the session open, a
	 * ScrollableResults returned by findScrollable can still be read after that method returns.
	 */
	protected final void closeSession(final Session s) {
		//use getCurrentSession(), commit / close is done for you....
	}

	
	/**
	 * Find polymorphically, not sure if this is the right idea, it could be 
	 * problematic.  
	 * @param strQuery
	 * @param map
	 * @return
	 */
	public List findList(String strQuery, Map map) {
		// Each map key must be a String naming a parameter in strQuery. An empty map runs the
		// query unbound. A HibernateException is printed and gives null rather than an exception,
		// so callers must handle null.
		Session session = null;
		
		try {
			session = getSession();
			Query query = session.createQuery(strQuery);
			Set set = map.keySet();
			Iterator it = set.iterator();
			
			while (it.hasNext()) {
				String key = (String) it.next();
				query.setParameter(key, map.get(key));
			}
			
			return query.list();
		} catch (HibernateException e) {
			e.printStackTrace();
			return null;
			
		} finally {
			closeSession(session);
		}
	}
	
	
	/**
	 * Finds a query and returns a scrollable hibernate result set.  These can be 
	 * quite useful with large queries.  
	 * @param strQuery
	 * @param map
	 * @return
	 */
	public ScrollableResults findScrollable(String strQuery, Map map) {
		// Same parameter rules as findList. The caller owns the returned results and must close
		// them.
		Session session = null;
		
		try {
			session = getSession();
			Query query = session.createQuery(strQuery);
			Set set = map.keySet();
			Iterator it = set.iterator();
			
			while (it.hasNext()) {
				String key = (String) it.next();
				query.setParameter(key, map.get(key));
			}
			
			return query.scroll();
		} catch (HibernateException e) {
			e.printStackTrace();
			return null;
			
		} finally {
			closeSession(session);
		}
	}

	/**
	 * Execute the query and return a list containing the results.  We can 
	 * request only a range of this list by passing in the indexBegin and
	 * indexEnd of the range of elements we wish to return.  
	 * @param query
	 * @param params
	 * @param indexBegin
	 * @param indexEnd
	 * @return
	 */
	public <T> List<T> executeQueryWithRange(String query, 
									  Map<String, String> params, 
									  int indexBegin, 
									  int indexEnd,
									  Class<T> returnType) {
		
		// Indexes are zero based and inclusive. With 10 rows, (3, 5) gives rows 3, 4 and 5. A
		// negative begin becomes 0. A negative indexEnd, or one of 10 or more, reads through row
		// 9.
		int begin;
		int end;
		
		ScrollableResults scrolls = null;
		try {
			scrolls = findScrollable(query, params);
			
			// Moving to the last row makes its zero-based row number plus one the total row count.
			scrolls.last();
			
			begin = indexBegin > -1 ? indexBegin : 0;
			
			int total = scrolls.getRowNumber() + 1;
			
			// A begin greater than the total restarts at row 0 rather than giving an empty list.
			begin = indexBegin > total ? 0 : begin;
			
			end = indexEnd < total && indexEnd >= 0 ? indexEnd : total - 1;
			
			List<T> objectsFound = new ArrayList<T>();
			scrolls.setRowNumber(begin);
			// Row i is read and then the cursor advances, so the cursor stays one step ahead of i.
			for(int i = begin; i <= end; i++) {
				
				// the entity is the first column of the current row
				objectsFound.add((T) scrolls.get(0));
			
				scrolls.next();
			}
			
			return objectsFound;
		} finally {
			
			// Closed even when reading fails, because the caller never sees this
			// ScrollableResults.
			scrolls.close();
			
		}
	}
	
	/**
	 * Specialised find method.  This one will optionally accept the name of a 
	 * class and return a list of objects of T + models extending T.   
	 * @param strQuery
	 * @param map Define the key-values for the Query Parameters.  
	 * @return
	 */
	public <T> List<T> findList(String strQuery, Map<String, String> map, Class<T> returnType) {
		// returnType only fixes T. Rows are not checked against it. On failure the query and its
		// parameters go to stderr and null is returned.
		Session session = null;
		
		try {
			session = getSession();
			Query query = session.createQuery(strQuery);
			Set<String> set = map.keySet();
			for (String key : set) {
				query.setParameter(key, map.get(key));
			}
			
			return query.list();
			
		} catch (HibernateException e) {
			
			System.err.println("query: " + strQuery + "\n -> params: " + map);
			
			e.printStackTrace();
			return null;
			
		} finally {
			closeSession(session);
		}
	}
	
	
	/**
	 * Custom version including return type as type of data expected to find.  
	 * @param strQuery
	 * @param map
	 * @return
	 */
	public <T> T findUniqueResult(String strQuery, Map<String, String> map, Class<T> returnType) {
		// Gives null when no row matches. More than one match also ends in null, because that
		// exception is a HibernateException and is caught here.
		Session session = null;
		
		try {
			session = getSession();
			Query query = session.createQuery(strQuery);
			Set set = map.keySet();
			Iterator it = set.iterator();
			
			while (it.hasNext()) {
				String key = (String) it.next();
				query.setParameter(key, map.get(key));
			}
			
			
			return (T)query.uniqueResult();
			
		} catch (HibernateException e) {
			e.printStackTrace();
			return null;
		
		} finally {
			closeSession(session);
		}
	}
	
	
	
	public Object findUniqueResult (String strQuery, Map map) {
		Session session = null;
		
		try {
			session = getSession();
			Query query = session.createQuery(strQuery);
			Set set = map.keySet();
			Iterator it = set.iterator();
			
			while (it.hasNext()) {
				String key = (String) it.next();
				query.setParameter(key, map.get(key));
			}
			
			return query.uniqueResult();
			
		} catch (HibernateException e) {
			e.printStackTrace();
			return null;
		
		} finally {
			closeSession(session);
		}
	}
	
	/**
	 * Retreive the Hibernate Object.  
	 */
	public final Object get(Class parameterClass, Serializable parameter) {
		
		// Session.get gives null for an unknown id. Unlike the find methods, failures here are
		// rethrown as RuntimeException.
		final Session s = this.getSession();
		
		try {
			
			return s.get(parameterClass, parameter);
			
		} catch (final HibernateException e) {
		
			e.printStackTrace();
			
			throw new RuntimeException("Unable to retreive Hibernate object: " + parameterClass, e);
			
		} finally {
			this.closeSession(s);
		}
	}
	
	/**
	 * Updates a hibernate object.  
	 * @param obj
	 */
	public final void update(final Object obj) {
		
		final Session s = this.getSession();
		
		try {
			
			// update expects an object carrying an existing identifier. save assigns one.
			s.update(obj);
			
		} catch (final HibernateException e) {
			e.printStackTrace();
			
			throw new RuntimeException("Unable to update Hibernate object: " + obj, e);
			
		} finally {
		
			closeSession(s);
		
		}
	}
	
	/**
	 *  May throw a RuntimeException wrapping a HibernateException.
	 * @param obj
	 */
	public final void saveOrUpdate(final Object obj) {
	
		final Session s = this.getSession();
		
		try {
		
			s.saveOrUpdate(obj);
		
		} catch (final HibernateException e) {
			
			e.printStackTrace();
			
			throw new RuntimeException("Unable to save or update Hibernate object: " + obj, e);
			
		} finally {
		
			closeSession(s);
		}
	}
	
	/**
	 *  May throw a RuntimeException wrapping a HibernateException.
	 * @param obj
	 */
	public final void save(final Object obj) {
		final Session s = this.getSession();
		try	{
			s.save(obj);
			
		} catch (final HibernateException e) {
			e.printStackTrace();
			
			throw new RuntimeException("Unable to save Hibernate object: " + obj, e);
			
		} finally {
		
			closeSession(s);
		
		}
	}
	
	/**
	 * Remove a hibernate object
	 *  May throw a RuntimeException wrapping a HibernateException.
	 * @param obj
	 */
	public final void delete(final Object obj) {
		final Session s = getSession();
		
		try {
		
			s.delete(obj);
		
		} catch (final HibernateException e) {
		
			e.printStackTrace();
			
			throw new RuntimeException("Unable to delete Hibernate object: " + obj, e);
			
		} finally {
			closeSession(s);
		}
	}
}
