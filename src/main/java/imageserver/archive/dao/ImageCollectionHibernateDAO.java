/*
 * Stores ImageCollection entities and searches them by example. findImageCollection turns each
 * non-empty field of the example into a named parameter and appends one condition per parameter to
 * an HQL query. It hands both to the base class, which binds every map entry by name.
 * buildExpression decides, field by field, between an exact match and LIKE. An example with
 * nothing set produces no WHERE clause and matches every collection.
 */
package imageserver.archive.dao;

import imageserver.model.ImageCollection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class ImageCollectionHibernateDAO extends AbstractHibernateDao {

	public ImageCollectionHibernateDAO(SessionFactory sf) {
		this.setSessionFactory(sf);
	}
	
	public ImageCollectionHibernateDAO(Session s) {
		this.setSession(s);
	}
		
	public ImageCollection saveImageCollection(ImageCollection data) {
		
		this.save(data);
		
		return data;
	}
	
	public ImageCollection saveOrUpdateImageCollection(ImageCollection data) {
		
		this.saveOrUpdate(data);
		
		return data;
	}
	
	public void updateImageCollection(ImageCollection data) {
		
		this.update(data);
	
	}
	
	
	public List<ImageCollection> findImageCollection(ImageCollection exampleQuery) {
		
		Map<String, Object> params = new HashMap<String, Object>(4);
		
		if (exampleQuery.getName() != null && !exampleQuery.getName().equals(""))
			params.put("name", exampleQuery.getName());
		
		if (exampleQuery.getDescription() != null && !exampleQuery.getDescription().equals(""))
			params.put("desc", exampleQuery.getDescription());
		
		if (exampleQuery.getType() != null && !exampleQuery.getType().equals(""))
			params.put("type", exampleQuery.getType());
		
		if (exampleQuery.getAuthor() != null && !exampleQuery.getAuthor().equals(""))
			params.put("author", exampleQuery.getAuthor());
		
		// Only the first tag is used; a collection matches when that tag is among its tags.
		if (exampleQuery.getTags() != null && exampleQuery.getTags().size() > 0)
			params.put("tag", exampleQuery.getTags().get(0));
		
		String query = "from ImageCollection c";
		
		// The first present condition opens the WHERE clause and each later one is prefixed with
		// AND. Example: name "ab%" and author "x" give from ImageCollection c WHERE  c.name  LIKE
		// :name AND  c.author  =  :author.
		boolean hasWhere = false;
		
		if (params.containsKey("name")) {
			
			if (!hasWhere) {
				query += " WHERE ";
				hasWhere = true;
			}
			else
				query += " AND ";
			
			query += this.buildExpression("c.name", "name", params);
		}
		
		if (params.containsKey("desc")) {
			
			if (!hasWhere) {
				query += " WHERE ";
				hasWhere = true;
			}
			else
				query += " AND ";
			
			query += this.buildExpression("c.description", "desc", params);
		}
		
		if (params.containsKey("type")) {
			
			if (!hasWhere) {
				query += " WHERE ";
				hasWhere = true;
			}
			else
				query += " AND ";
			
			query += this.buildExpression("c.type", "type", params);
		}
		
		if (params.containsKey("author")) {
			
			if (!hasWhere) {
				query += " WHERE ";
				hasWhere = true;
			}
			else
				query += " AND ";
			
			query += this.buildExpression("c.author", "author", params);
		}
		
		if (params.containsKey("tag")) {
			
			if (!hasWhere) {
				query += " WHERE ";
				hasWhere = true;
			}
			else
				query += " AND ";
			
			query += " :tag in elements(c.tags)";
		}
		
		return this.findList(query, params);
		
	}
	
	
	
	/**
	 * Chooses LIKE when the value contains a percent sign, so callers supply the wildcard
	 * themselves, and = otherwise. Only the parameter name enters the query text, never the value.
	 * The value must be a String, as it is cast here.
	 */
	private String buildExpression(String column, String name, Map<String, Object> params) {
		
		String query = " " + column + " ";
		
		String value = (String) params.get(name);
		
		if (value.contains("%")) {
			
			query += " LIKE ";
		}
		else {
			
			query += " = ";
		}
		
		query += " :" + name;
		
		return query;
	}
	
}
