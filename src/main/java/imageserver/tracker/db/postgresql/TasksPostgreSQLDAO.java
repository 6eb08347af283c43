/*
 * Stores and reads task rows in the tasks table, where each task is identified by a request id, an
 * image key and a target node and carries a status. Each public method takes its own connection
 * from getConnection, runs its statements and closes the connection in a finally block, and every
 * write commits explicitly before closing. Only addTaskSet rethrows a failure. The other methods
 * log any SQLException and return null, -1, an empty list or false. The private getId works on the
 * caller's connection, so updateStatus can find the id and update the row on one connection.
 */
package imageserver.tracker.db.postgresql;

import imageserver.tracker.Task;
import imageserver.tracker.db.TasksDAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class TasksPostgreSQLDAO extends AbstractPostgreSQLDAO implements TasksDAO {

	private static Logger LOG  = Logger.getLogger(TasksPostgreSQLDAO.class);
	
	private final String table = "tasks"; 
	
	/**
	 * The constant names are used as column names, both inside the SQL strings and in ResultSet
	 * lookups through toString, so renaming a constant changes the SQL that runs.
	 */
	private static enum TasksCol{ID, IMAGEKEY, RID, TONODE, STATUS};
	
	/**
	 * One prepared statement is executed once per task, and the whole set is committed once at the
	 * end, so either all rows are stored or, after a rollback, none are. Id and status are not
	 * supplied and are left to the database. An empty set commits without inserting anything. Any
	 * failure is logged and rethrown as a RuntimeException.
	 */
	@Override
	public void addTaskSet( Set<Task> tSet) {
		Connection conn = getConnection();

		String sqlStr = "INSERT INTO tasks";
		sqlStr += " (" + TasksCol.IMAGEKEY + "," + TasksCol.RID + "," + TasksCol.TONODE + ") VALUES(?,?,?)";
		try {
			PreparedStatement ps = conn.prepareStatement(sqlStr);
			for( Task t :tSet){
				ps.setString(1, t.getImageKey());
				ps.setInt(2, t.getRId());
				ps.setString(3, t.getToNode());
				ps.execute();
			}
			conn.commit();
		} 
		catch (SQLException ex) {
		   LOG.error("", ex);
		   try {
				conn.rollback();
			} catch (SQLException e) {
				LOG.error("", ex);
			}
		   throw new RuntimeException("Unable to store the task set.", ex);
		}
		finally{
			try {
				conn.close();
			} catch (SQLException e) {
				LOG.error("", e);
			}
		}
	}

	/**
	 * Returns the key the database generated for the new row, read by the ID column name from the
	 * generated-keys result. If the insert or the key read fails, it returns -1 after logging.
	 */
	@Override
	public int insertTask(Task t) {
		int newID = -1;

		Connection conn = getConnection();
		String sql = "INSERT INTO tasks (" + TasksCol.IMAGEKEY + "," + TasksCol.RID + "," + TasksCol.TONODE + ") VALUES(?,?,?)";

		try {
			PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			
			ps.setString(1, t.getImageKey());
			ps.setInt(2, t.getRId());
			ps.setString(3, t.getToNode());
			
			ps.execute();

			ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			newID = rs.getInt(TasksCol.ID.toString());
			conn.commit();
			
			
		} catch (SQLException ex) {
			LOG.error("", ex);
		}
		finally{
			try {
				conn.close();
			} catch (SQLException e) {
				LOG.error("", e);
			}
		}
		return newID;
	}

	/**
	 * Returns null both when no row has this id and when the query fails. The request id column is
	 * not copied into the returned Task.
	 */
	@Override
	public Task getTask(int id) {
		Task t = null;
		Connection conn = getConnection();
	
		String sqlStr = "SELECT * FROM " + table + " WHERE id = " + id;

		try {
			Statement s = conn.createStatement();
			ResultSet rs = s.executeQuery(sqlStr);
			if (rs.next()) {
				t = new Task();
				t.setId(rs.getInt(TasksCol.ID.toString()));
				t.setStatus(rs.getString(TasksCol.STATUS.toString()));
				t.setImageKey(rs.getString(TasksCol.IMAGEKEY.toString()));
				t.setToNode(rs.getString(TasksCol.TONODE.toString()));
			}
		} catch (SQLException ex) {
			LOG.error("", ex);
		}
		finally{
			try {
				conn.close();
			} catch (SQLException e) {
				LOG.error("", e);
			}
		}
		return t;
	}

	/**
	 * When several rows match, only the first row's status is returned.
	 */
	@Override
	/*
	 *  returns null if no tasks exist for ReqID, img, and to-be-forwarded-node
	 */
	public String getStatus(int rid, String img, String tnode) {
		Connection conn = getConnection();
		String status = null;
		
		String sql = "SELECT " + TasksCol.STATUS + " FROM " + table + " WHERE " + TasksCol.RID + "=? AND " +
				TasksCol.IMAGEKEY + "=? AND " + TasksCol.TONODE + "=?";
			
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setInt(1, rid);
			ps.setString(2, img);
			ps.setString(3, tnode);
			
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
				status = rs.getString(TasksCol.STATUS.toString());
				
		} catch (SQLException ex) {
			LOG.error("", ex);
		}
		finally{
			try {
				conn.close();
			} catch (SQLException e) {
				LOG.error("", e);
			}
		}
		
		return status;
	}

	/**
	 * Opens a connection, delegates to the private overload and then closes the connection, so a
	 * missing match or a failed query comes back as -1.
	 */
	@Override
	public int getId(int rid, String img, String tnode) {
		int id = -1;
		Connection conn = getConnection();
		
		id = getId(rid, img, tnode, conn);
		
		try {
			conn.close();
		} catch (SQLException ex) {
			LOG.error("", ex);
		}
		
		return id;
	}

	/**
	 * Leaves the connection open because the caller owns it. The id is read by column index 1, the
	 * only selected column, from the first matching row.
	 */
	private int getId(int rid, String img, String tnode, Connection conn) {
		int id = -1;
		String sql = "SELECT " + TasksCol.ID + " FROM " + table + " WHERE " + TasksCol.RID + "=? AND " +
				TasksCol.IMAGEKEY + "=? AND " + TasksCol.TONODE + "=?";
			
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setInt(1, rid);
			ps.setString(2, img);
			ps.setString(3, tnode);
			
			LOG.debug("Getting id from tasks table with: " + ps);
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
				id = rs.getInt(1);
				
		} catch (SQLException ex) {
			LOG.error("", ex);
		}
		
		return id;
	}

	/**
	 * The id lookup and the update share one connection and then a single commit. When no task
	 * matches, the update runs with the id -1.
	 */
	@Override
	public void updateStatus(int rid, String img, String tnode, String status) {
		Connection conn = getConnection();
		
		//first find the existing tasks id to update
		int id = getId(rid, img, tnode, conn);
		
		String sqlStr = "UPDATE " + table + " SET " + TasksCol.STATUS + "=? WHERE " + TasksCol.ID + "=" + id;
		try {
			PreparedStatement ps = conn.prepareStatement(sqlStr);
			ps.setString(1, status);
			LOG.debug("Updating Tasks table with: " + ps);
			ps.execute();
			conn.commit();
		} 
		catch (SQLException ex) {
		  LOG.error("", ex);
		}
		finally{
			try {
				conn.close();
			} catch (SQLException e) {
				LOG.error("", e);
			}
		}	
	}

	/**
	 * The request id is set from the argument instead of being read from the row. An empty list
	 * means either no tasks for the request or a logged failure.
	 */
	@Override
	public List<Task> getTasksForReqID(int rid) {
		List<Task> tlist = new ArrayList<Task>();
		Connection conn = getConnection();

		String sqlstr = "SELECT * FROM tasks WHERE rid=?";
		try{
			PreparedStatement ps = conn.prepareStatement(sqlstr);
			ps.setInt(1, rid);
			ResultSet rs = ps.executeQuery();
			while( rs.next() ){
				Task t = new Task();
				t.setId( rs.getInt(TasksCol.ID.toString()) );
				t.setRId(rid);
				t.setImageKey(rs.getString(TasksCol.IMAGEKEY.toString()));
				t.setToNode(rs.getString(TasksCol.TONODE.toString()));
				t.setStatus(rs.getString(TasksCol.STATUS.toString()));
				tlist.add(t);
			}
		}
		catch( SQLException ex){
			LOG.error("", ex);
		}
		finally{
			try {
				conn.close();
			} catch (SQLException e) {
				LOG.error("", e);
			}
		}
		
		return tlist;
	}

	/**
	 * DISTINCT returns each image key once, even when the request has tasks for that image to
	 * several nodes.
	 */
	@Override
	public List<String> getImagesForReqID(int rid) {
		List<String> images = new ArrayList<String>();
		Connection conn = getConnection();

		String sql = "SELECT DISTINCT(" + TasksCol.IMAGEKEY + ") FROM " + table + " WHERE " + TasksCol.RID + "=" + rid;
		try {
			Statement s = conn.createStatement();
			ResultSet rs = s.executeQuery(sql);
			while( rs.next() )
				images.add( rs.getString(1) );
			
		} catch (SQLException ex) {
			LOG.error("", ex);
		}
		finally{
			try {
				conn.close();
			} catch (SQLException e) {
				LOG.error("", e);
			}
		}		
	
		return images;
	}

	/**
	 * Searches for any row of the request whose status is not 'SUC' or is null, and returns true
	 * only when there is none. For example, statuses SUC, SUC and null give false. A request with
	 * no tasks at all gives true. A query failure leaves the result false.
	 */
	@Override
	public boolean allSucceeded(int rid) {
		Connection conn = getConnection();
		
		String sqlstr = "SELECT * FROM tasks WHERE (status!='SUC' OR status IS NULL) AND rid=" + rid;
		boolean suc = false;
		
		try {
			Statement s = conn.createStatement();
			ResultSet rs = s.executeQuery(sqlstr);
			// suc is true only if rs.next() is false or empty set...
			suc = ! rs.next();
			LOG.debug("!rs.next() = " + suc);
		} catch (SQLException ex) {
			LOG.error("", ex);
		}
		finally{
			try {
				conn.close();
			} catch (SQLException e) {
				LOG.error("", e);
			}
		}		
	
		return suc;
	}

}
