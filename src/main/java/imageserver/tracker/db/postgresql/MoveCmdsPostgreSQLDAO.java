/*
 * Stores and reads move-command rows in the Movecmds table over JDBC. Public methods without a
 * Connection parameter open one from the inherited getConnection and close it before returning.
 * Inserting a new command also moves its master request and matching task to status MOV. Retries
 * and status changes find their target row as the highest id matching the request, image key and
 * nodes, then update that row. Most failures are logged rather than thrown, so callers see -1,
 * null or an empty list instead.
 */
package imageserver.tracker.db.postgresql;

import imageserver.tracker.Command;
import imageserver.tracker.ISTracker;
import imageserver.tracker.MoveCmd;
import imageserver.tracker.db.MoveCmdsDAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class MoveCmdsPostgreSQLDAO extends AbstractPostgreSQLDAO implements MoveCmdsDAO {
	/**
	 * Table name concatenated into every statement; column names come from the MoveCmdsCol
	 * constants.
	 */
	private final String table = "Movecmds";
	private Logger LOG = Logger.getLogger(MoveCmdsPostgreSQLDAO.class);

	public MoveCmdsPostgreSQLDAO() {}

	@Override
    public int insertMoveCmd (MoveCmd c)
	{
		// Stays -1 when an identical command already exists, when no generated key comes back, or
		// when any step throws before the key is read.
		int id = -1;
		Connection conn = getConnection();
		
		// Duplicate check: a row with the same request id, image key and from, to and end nodes
		// means the command is already recorded, and nothing is written.
		String sql = "SELECT * FROM " + table + " WHERE " + 
							MoveCmdsCol.RID + "=? AND " +
							MoveCmdsCol.IMAGEKEY + "=? AND " +
							MoveCmdsCol.FROMNODE + "=? AND " +
							MoveCmdsCol.TONODE + "=? AND " +
							MoveCmdsCol.ENDNODE + "=?";
		
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			// Parameters follow the placeholder order: request id, image key, from node, to node,
			// end node.
			ps.setInt(1, c.getReqID());
			ps.setString(2, c.getImageKey());
			ps.setString(3, c.getFromNode());
			ps.setString(4, c.getToNode());
			ps.setString(5, c.getEndNode());
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {	// not exist
				sql = "INSERT INTO " + table + " (" +
								MoveCmdsCol.STATUS + "," +
								MoveCmdsCol.SCOPE + "," +
								MoveCmdsCol.IMAGEKEY + "," +
								MoveCmdsCol.TRYNUM + "," +
								MoveCmdsCol.TONODE + "," +
								MoveCmdsCol.FROMNODE + "," + 
								MoveCmdsCol.CREATEDTSTAMP + "," + 
								MoveCmdsCol.RID + "," + 
								MoveCmdsCol.ENDNODE + ") VALUES(?,?,?,?,?,?,?,?,?)";
				// RETURN_GENERATED_KEYS lets the new row's id be read from this statement instead
				// of a second query.
				ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
				
				// A missing status defaults to PEN and a missing creation time to now; trynum is
				// always written as 1 for a new row.
				String status = c.getStatus();
				if (status == null) {
					status = ISTracker.Status.PEN.toString();
				}
				ps.setString(1, status);
				ps.setString(2, c.getScope());
				ps.setString(3, c.getImageKey());
				ps.setInt(4, 1);
				ps.setString(5, c.getToNode());
				ps.setString(6, c.getFromNode());
				Timestamp ts = c.getCreatedTstamp();
				if (ts == null) {
					ts = new Timestamp(System.currentTimeMillis());
				}
				ps.setTimestamp(7, ts);
				ps.setInt(8, c.getReqID());
				ps.setString(9, c.getEndNode());
				
				LOG.debug("About to execute " + ps);
				ps.execute();
				
				// The id is read back from the insert itself.
				rs = ps.getGeneratedKeys();
				// The generated-keys row is read by the id column name rather than by position.
				if (rs.next()) { // got id
					id = rs.getInt(MoveCmdsCol.ID.toString());
				}
				// Only a request still in PEN is moved to MOV, so a request already further along
				// keeps its status.
				sql = "UPDATE MasterRequest SET status = 'MOV' WHERE id=" + c.getReqID() + " AND status='PEN'";
				ps = conn.prepareStatement(sql);
				LOG.debug("Updating MasterRequest with " + ps);
				ps.executeUpdate();
				
				// The task row is matched by its tonode column against this command's end node,
				// not its to node, and set to MOV.
				sql = "UPDATE Tasks SET status = 'MOV' WHERE rid=" + c.getReqID() + " AND imagekey=? AND tonode=?";
				PreparedStatement tasksPs = conn.prepareStatement(sql);
				tasksPs.setString(1, c.getImageKey());
				tasksPs.setString(2, c.getEndNode());
				tasksPs.executeUpdate();				
				
				// One commit after the insert and both updates; an SQLException at any earlier
				// step leads to a rollback attempt instead.
				conn.commit();				
			}
		} catch (SQLException ex) {
			LOG.error("Unable to insert new MoveCmds record", ex);
			try {
				conn.rollback();
			} catch (SQLException ex1) {
				LOG.error("", ex1);
			}
		} finally {
			try {
				conn.close();
			} catch (SQLException ex) {
				LOG.error("", ex);
			}
		}
		return id;
	}
	
	@Override
    public MoveCmd getMoveCmd (int id){
		// Returns null if no row has this id or the query fails; only status, image key and the
		// two timestamps are filled, unlike the overload that takes a Connection.
		MoveCmd c = null;
		Connection conn = getConnection();

		String sql = "SELECT * FROM " + table + " WHERE id = " + id;
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next()) {
				c = new MoveCmd();
				c.setStatus(rs.getString(MoveCmdsCol.STATUS.toString()));
				c.setImageKey(rs.getString(MoveCmdsCol.IMAGEKEY.toString()));
				c.setCreatedTstamp(rs.getTimestamp(MoveCmdsCol.CREATEDTSTAMP.toString()));
				c.setUpdatedTstamp(rs.getTimestamp(MoveCmdsCol.UPDATEDTSTAMP.toString()));				
			}
		} catch (SQLException ex) {
			LOG.error("Unable to get MoveCmd object of id " + id, ex);
		} finally {	
			try {
				conn.close();
			} catch (SQLException ex) {
				LOG.error("", ex);
			}
		}		
		return c;
	}
	
	@Override
    public MoveCmd getNewestMoveCmd(int rid, String img, String enode) {
		Connection conn = getConnection();
		MoveCmd c = null;
		
		try {
			// Finds the highest id for the request, image and end node, then loads that row on the
			// same connection before it is closed.
			int id = getNewestMoveCmdID(rid, img, enode, conn);
			c = getMoveCmd(id, conn);
		} catch (SQLException ex) {
			LOG.error("Unable to get the newest MoveCmd in the database.", ex);
		} finally {
			try {
				conn.close();
			} catch (SQLException ex) {
				LOG.error("",ex);
			}
		}
		return c;
	}
	
	/**
	 * Uses the caller's connection and leaves it open; fills every column, returns null when no
	 * row matches, and lets SQL errors propagate to the caller.
	 */
	public MoveCmd getMoveCmd (int id, Connection conn) throws SQLException {
		MoveCmd c = null;

		String sql = "SELECT * FROM " + table + " WHERE id = " + id;
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		if (rs.next()) {
			c = new MoveCmd();
			c.setId(rs.getInt(MoveCmdsCol.ID.toString()));
			c.setStatus(rs.getString(MoveCmdsCol.STATUS.toString()));
			c.setErrMsg(rs.getString(MoveCmdsCol.ERRMSG.toString()));				
			c.setTryNum(rs.getInt(MoveCmdsCol.TRYNUM.toString()));
			c.setReqID(rs.getInt(MoveCmdsCol.RID.toString()));
			c.setImageKey(rs.getString(MoveCmdsCol.IMAGEKEY.toString()));
			c.setFromNode(rs.getString(MoveCmdsCol.FROMNODE.toString()));
			c.setEndNode(rs.getString(MoveCmdsCol.ENDNODE.toString()));
			c.setToNode(rs.getString(MoveCmdsCol.TONODE.toString()));
			c.setCreatedTstamp(rs.getTimestamp(MoveCmdsCol.CREATEDTSTAMP.toString()));
			c.setUpdatedTstamp(rs.getTimestamp(MoveCmdsCol.UPDATEDTSTAMP.toString()));					
		} 
		return c;
	}	
	
	/**
	 * An aggregate without GROUP BY returns exactly one row; with no matching rows MAX is NULL,
	 * which getInt reads as 0, so an unmatched rid, image and end node give 0.
	 */
	public int getNewestMoveCmdID(int rid, String img, String enode, Connection conn) throws SQLException {
		String sql;
		sql = "SELECT MAX(id) FROM " + 
				table + " WHERE " + 
						MoveCmdsCol.RID + "=" + rid + " AND " +
						MoveCmdsCol.IMAGEKEY + "=? AND " + 
						MoveCmdsCol.ENDNODE + "=?";
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, img);
		ps.setString(2, enode);
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			return rs.getInt(1);
		}
		return -1;
	}

	@Override
    public void incrementTryNum(int rid, String key, String tnode, String enode, String errmsg) {
		Connection conn = getConnection();
		
		// getMaxId gives -1 on a query error and 0 when nothing matches; the update then changes
		// no row unless one has that id.
		int id = this.getMaxId(rid, key, tnode, enode, conn);
		this.incrementTryNum(id, errmsg, conn);
		
		try {conn.close();} 
		catch (SQLException ex) {
			LOG.error("Unable to increment the try number of the movecmd.", ex);
		}
	}
	
	@Override
    public void incrementTryNum(int id) {
		String sql = "UPDATE " + table + " SET trynum=(trynum+1), updatedtstamp=?, status='RET' WHERE id=" + id;
		runIncrementPS(sql);
	}	

	/**
	 * Commits on success and attempts a rollback on failure but never closes conn; the caller owns
	 * it.
	 */
	private void incrementTryNum(int id, String errmsg, Connection conn) {
		
		String sql = "UPDATE " + table + " SET trynum=(trynum+1), updatedtstamp=?, status='RET', errmsg = ? WHERE id= ? ";
		
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			ps.setString(2, errmsg);
			ps.setInt(3, id);
			
			ps.executeUpdate();
			conn.commit();
		} catch (SQLException ex) {
			LOG.error("Unable to increment the try number for movecmd id " + id, ex);
			try {
				conn.rollback();
			} catch (SQLException e) {
				LOG.error("", ex);
			}
		}	
	}
	
	/**
	 * Expects sql whose first and only placeholder is a timestamp, which it binds to the current
	 * time; opens, commits and closes its own connection.
	 */
	private void runIncrementPS(String sql) {
		Connection conn = getConnection();
		
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			LOG.debug("pstatement: " + ps.toString());
			ps.executeUpdate();
			conn.commit();
		} catch (SQLException ex) {
			LOG.error("", ex);
		} finally {
			try {
				conn.close();
			} catch (SQLException ex) {
				LOG.error("", ex);
			}
		}
	}
	
	@Override
    public void updateStatus(int rid, String imgkey, String tnode, String enode,
			String status, String msg) {
		
		LOG.debug("Updating... Getting id...");
		LOG.debug("status: " + status);
		
		// If the status is null or empty then we do not update.
		if (status==null || status.equals("")) return;
		
		Connection conn = getConnection();
		
		int id = getMaxId(rid, imgkey, tnode, enode, conn);
		LOG.debug("id: " + id);
		
		// The overload below closes conn in its finally block; the to node it returns is not used
		// here.
		tnode = this.updateStatus(id, status, msg, conn);
	}
	
	/**
	 * Closes conn on every path past the status check, so callers must not use it afterwards;
	 * returns the row's to node, read after the commit, or null when status is empty, the row is
	 * missing or the update fails.
	 */
	public String updateStatus(int id, String status, String msg, Connection conn) {
		String tnode = null;
		
		// If the status is null or empty then we do not update.
		if (status==null || status.equals("")) return tnode;
		
		String sql;
		sql = "UPDATE " + table + " SET " +
				MoveCmdsCol.STATUS + "=?," +
				MoveCmdsCol.ERRMSG + "=?, " +
				MoveCmdsCol.UPDATEDTSTAMP + " =? WHERE " +
				MoveCmdsCol.ID + "=?";
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, status);
			ps.setString(2, msg);
			ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			ps.setInt(4, id);
			
			LOG.debug("Updating with \n" + ps);
			ps.executeUpdate();
			conn.commit();
			tnode = getToNode(id, conn);
		} catch (SQLException ex) {
			LOG.error("Unable to update status for MoveCmd id "+id, ex);
			try {
				conn.rollback();
			} catch (SQLException ex1) {
				LOG.error("", ex1);
			}
		} finally {
			try {
				conn.close();
			} catch (SQLException ex) {
				LOG.error("", ex);
			}
		}
		return tnode;
	}
	
	private int getMaxId(int rid, String img, String tnode, String enode, Connection conn) {
		// Returns -1 only if the query throws; no matching row gives 0, since MAX is NULL and
		// getInt reads NULL as 0.
		int id = -1;
		String sql;
		sql = new StringBuilder().append("SELECT MAX(").append(MoveCmdsCol.ID).append(") FROM ").append(table)
				.append(" WHERE ").append(MoveCmdsCol.RID).append("=? AND ")
				.append(MoveCmdsCol.IMAGEKEY).append("=? AND ")
				.append(MoveCmdsCol.TONODE).append("=? AND ")
				.append(MoveCmdsCol.ENDNODE).append("=?").toString();
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setInt(1, rid);
			ps.setString(2, img);
			ps.setString(3, tnode);
			ps.setString(4, enode);
			LOG.debug("Getting ID of the MoveCmd");
			
			ResultSet rs = ps.executeQuery();
			if(rs.next()) id = rs.getInt(1);
			rs = null;
		} catch (SQLException ex) {
			LOG.error("", ex);
		}
		return id;
	}
	
	/**
	 * Returns null when no row has this id or the query fails.
	 */
	private String getToNode(int id, Connection conn) {
		String node = null;
		String sql;
		sql = new StringBuilder().append("SELECT ").append(MoveCmdsCol.TONODE).append(" FROM ").append(table)
				.append(" WHERE ").append(MoveCmdsCol.ID).append("=").append(id).toString();
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next()) node = rs.getString(1);
			rs = null;
		} catch (SQLException ex) {
			LOG.error("",ex);
		}
		return node;
	}

	@Override
    public List<Command> getCmdListForTask(int rid, String img, String enode) {
		// Starts as an empty list so a failed query still returns an empty list rather than null.
		List<Command> cmdlist = new ArrayList<Command>();
		Connection conn = getConnection();
		
		String sql = "SELECT * FROM " + table + " WHERE " +
							MoveCmdsCol.RID + "=? AND " +
							MoveCmdsCol.IMAGEKEY + "=? AND " +
							MoveCmdsCol.ENDNODE + "=?";
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setInt(1, rid);
			ps.setString(2, img);
			ps.setString(3, enode);
			ResultSet rs = ps.executeQuery();
			cmdlist = getCmdListFromRS(rs);
		} catch (SQLException ex) {
			LOG.error("", ex);
		} finally {
			try {
				conn.close();
			} catch (SQLException ex) {
				LOG.error("", ex);
			}
		}
		return cmdlist;
	}

	@Override
    public Collection<? extends Command> getCmdListForReq(int rid) {
		// Raw list so the shared reader's List<Command> can be assigned to it; stays empty when
		// the request has no commands or the query fails.
		List clist = new ArrayList<MoveCmd>();
		Connection conn = getConnection();
		
		String sql = "SELECT * FROM " + table + " WHERE " +
							MoveCmdsCol.RID + "=" + rid;
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			clist = getCmdListFromRS(rs);
		} catch (SQLException ex) {
			LOG.error("", ex);
		} finally {
			try {
				conn.close();
			} catch (SQLException ex) {
				LOG.error("", ex);
			}
		}
		return clist;		
	}
	
	/**
	 * Reads the result set to its end, building one MoveCmd per row with every column set; an
	 * empty result gives an empty list.
	 */
	private List<Command> getCmdListFromRS(ResultSet rs) throws SQLException {
		List<Command> cmdlist = new ArrayList<Command>();
		while (rs.next()) {
			MoveCmd c = new MoveCmd();
			
			c.setId(rs.getInt(MoveCmdsCol.ID.toString()));
			c.setReqID(rs.getInt(MoveCmdsCol.RID.toString()));
			c.setImageKey(rs.getString(MoveCmdsCol.IMAGEKEY.toString()));
			c.setCreatedTstamp(rs.getTimestamp(MoveCmdsCol.CREATEDTSTAMP.toString()));
			c.setUpdatedTstamp(rs.getTimestamp(MoveCmdsCol.UPDATEDTSTAMP.toString()));
			c.setStatus(rs.getString(MoveCmdsCol.STATUS.toString()));
			c.setTryNum(rs.getInt(MoveCmdsCol.TRYNUM.toString()));
			c.setErrMsg(rs.getString(MoveCmdsCol.ERRMSG.toString()));
			c.setToNode(rs.getString(MoveCmdsCol.TONODE.toString()));
			c.setFromNode(rs.getString(MoveCmdsCol.FROMNODE.toString()));
			c.setEndNode(rs.getString(MoveCmdsCol.ENDNODE.toString()));
			
			cmdlist.add(c);
		}
		return cmdlist;
	}
}
