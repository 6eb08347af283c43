/*
 * Stores and reads find-command rows in the "findcmds" table over JDBC. Each public method opens
 * its own connection with the inherited getConnection and closes it, except the overloads that
 * take a caller's Connection, which leave it open. Writes call commit themselves, and most of them
 * roll back on SQLException; errors are logged rather than thrown, so callers see -1, null or an
 * empty list instead. The newest row for a request, image and end node is the one with the largest
 * id, found by getMaxId. getNewestAsyncCmd, incrementTryNum and updateFindCmd all build on that
 * lookup, and logAsynchFindCmd either inserts a row or routes to updateFindCmd.
 */
package imageserver.tracker.db.postgresql;

import imageserver.tracker.Command;
import imageserver.tracker.FindCmd;
import imageserver.tracker.ISTracker;
import imageserver.tracker.db.FindCmdsDAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class FindCmdsPostgreSQLDAO extends AbstractPostgreSQLDAO implements FindCmdsDAO
{
	/**
	 * Table name concatenated into every statement below.
	 */
	private final String table = "findcmds";
	private Logger LOG = Logger.getLogger(FindCmdsPostgreSQLDAO.class);
	
	
	/**
	 * Wraps the two-argument overload with a connection it owns; the overload never throws, so the
	 * close always runs, and -1 comes back when the insert failed or returned no key.
	 */
	public int insertFindCmd(FindCmd cmd) 
	{
		int id = -1;
		Connection conn = getConnection();
		id = insertFindCmd(cmd, conn);
		try {
			conn.close();
		} catch (SQLException ex) {
			LOG.error("Unable to insert FindCmd record.", ex);
		}
		return id;
		
		
	}
	
	public int insertFindCmd(FindCmd cmd, Connection conn)
	{
		int id = -1;
		// Parameter indexes 1 to 10 follow this column order; ID and TRYNUM are not listed, so
		// their values come from the table itself.
		String sql = "INSERT INTO " + table + " (" + FindCmdsCol.QUERY + ","
				+ FindCmdsCol.RESULT + "," 
				+ FindCmdsCol.ERRMSG + ","
				+ FindCmdsCol.CREATEDTSTAMP + ","
				+ FindCmdsCol.UPDATEDTSTAMP + "," 
				+ FindCmdsCol.RID + "," 
				+ FindCmdsCol.IMAGEKEY + ","
				+ FindCmdsCol.ENDNODE + ", " 
				+ FindCmdsCol.IMAGESFOUND + ","
				+ FindCmdsCol.CURNODE + ") VALUES(?,?,?,?,?,?,?,?,?,?)";
		try {
			PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			ps.setString(1, cmd.getQuery());
			// A command with no status is stored as PEN, so an inserted row never has a NULL
			// result through this method.
			String status = cmd.getStatus();
			if (status == null) {
				status = ISTracker.Status.PEN.toString();
			}
			ps.setString(2, status);
			ps.setString(3, cmd.getErrMsg());
			// The same timestamp fills both the created and updated columns, so a fresh row shows
			// them equal.
			Timestamp ts = cmd.getCreatedTstamp() == null? 
					new Timestamp(System.currentTimeMillis()) : cmd.getCreatedTstamp();
			ps.setTimestamp(4, ts);
			ps.setTimestamp(5, ts);
			ps.setInt(6, cmd.getReqID());
			ps.setString(7, cmd.getImageKey());
			ps.setString(8, cmd.getEndNode());
			ps.setInt(9, cmd.getImagesFound());
			ps.setString(10, cmd.getCurNode());
			LOG.debug("Inserting FinCmd with: " + ps);
			ps.execute();
			// The generated key is read by the ID column name; if no key row comes back, id stays
			// -1.
			ResultSet rs = ps.getGeneratedKeys();
			if (rs.next()) {
				id = rs.getInt(FindCmdsCol.ID.toString());
			}
			// Commit applies to the caller's connection, so it also commits any earlier
			// uncommitted work done on that connection.
			conn.commit();
		} catch (SQLException ex) {
			LOG.error("Failed to insert FindCmd.", ex);
			try {
				conn.rollback();
			} catch (SQLException e) {
				LOG.error("", e);
			}
		}
		return id;
	}
	/**
	 * Attempts to retrieve a FindCmd object based on its id.
	 * @param id
	 */
	public FindCmd getFindCmd(int id) 
	{
		FindCmd cmd = null;
		Connection conn = getConnection();
		// Returns null when no row matches or the query fails; only status, error message, request
		// id and the two timestamps are filled in, not the id or image fields.
		String sql = "SELECT * FROM " + this.table + " WHERE id = " + id;
		try {
			Statement statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(sql);
			if (rs.next()) {
				cmd = new FindCmd();
				cmd.setStatus(rs.getString(FindCmdsCol.RESULT.toString()));
				cmd.setErrMsg(rs.getString(FindCmdsCol.ERRMSG.toString()));
				cmd.setReqID(rs.getInt(FindCmdsCol.RID.toString()));
				cmd.setCreatedTstamp(rs.getTimestamp(FindCmdsCol.CREATEDTSTAMP.toString()));
				cmd.setUpdatedTstamp(rs.getTimestamp(FindCmdsCol.UPDATEDTSTAMP.toString()));
			}
		} catch (SQLException e) {
			LOG.error("Cannot get FindCmd record for id " + id, e);
		} finally {
			try {
				conn.close();
			} catch (SQLException e) {
				LOG.error("", e);
			}
		}
		return cmd;
	}
	
	
	/**
	 * Increments the try number of the newest FindCmd for the given request, image and end node.
	 * @param rid
	 * @param img
	 * @param enode
	 */
	public void incrementTryNum(int rid, String img, String enode)
	{
		// Without a newest command there is nothing to increment.
		Command newest = getNewestAsyncCmd(rid, img, enode);
		// getNewestAsyncCmd uses and closes its own connection, so the lookup and this update run
		// on two separate connections.
		if (newest == null)
			return;
		Connection conn = getConnection();
		int id = newest.getId();
		
		try {
			// The increment is done in SQL, so the new value does not depend on the tryNum held in
			// the fetched Command.
			String sql = "UPDATE " + table + " SET " + FindCmdsCol.TRYNUM + "=(" 
					+ FindCmdsCol.TRYNUM + "+1), "
					+ FindCmdsCol.UPDATEDTSTAMP + "=? " 
					+ "WHERE " + FindCmdsCol.ID + "=?";
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			ps.setInt(2, id);
			ps.executeUpdate();
			conn.commit();
		} catch (SQLException ex) {
			LOG.error("Unable to increment try number in FindCmds table. ", ex);
			try {
				conn.rollback();
			} catch (SQLException e) {
				LOG.error("", e);
			}
		} finally {
			try {
				conn.close();
			} catch (SQLException e) {
				LOG.error("", e);
			}
		}
	}
	
	/**
	 * Updates the status (result) of the newest find command for the given request and image.
	 * @param rid
	 * @param img
	 * @param status  The string value of Status type.
	 */
	public void updateStatus(int rid, String img, String status)
	{
		Connection conn = getConnection();
		try {
			// The subquery takes the largest id for the request and image across every end node,
			// unlike getMaxId, which also matches the end node; if nothing matches, MAX yields
			// NULL and no row is updated.
			String sql = "UPDATE " + table + " SET " 
					+ FindCmdsCol.RESULT + "=?, " 
					+ FindCmdsCol.UPDATEDTSTAMP + "=? WHERE " 
					+ FindCmdsCol.ID + "=(SELECT MAX(" 
					+ FindCmdsCol.ID + ") FROM " + table 
					+ " WHERE " + FindCmdsCol.RID + "=? AND " 
					+ FindCmdsCol.IMAGEKEY + "=?)";
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, status);
			ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			ps.setInt(3, rid);
			ps.setString(4, img);
			ps.executeUpdate();
			conn.commit();
		} catch (SQLException ex) {
			LOG.error("Unable to update Find status.", ex);
			try {
				conn.rollback();
			} catch (SQLException e) {
				LOG.error("", e);
			}
		} finally {
			try {
				conn.close();
			} catch (SQLException e) {
				LOG.error("", e);
			}
		}
	}

	
	/**
	 * Retrieves the list of find commands for the given request, image and end node.
	 * @param rid
	 * @param img
	 * @param enode
	 * @return an empty list if nothing was found
	 */
	public List<Command> getCmdList(int rid, String img, String enode)
	{
		List<Command> cmdlist = new ArrayList<Command>();
		Connection conn = getConnection();
		// No ORDER BY, so the list order is whatever the database returns.
		String sql = "SELECT * FROM " + this.table 
				+ " WHERE " + FindCmdsCol.RID + "=? AND " 
				+ FindCmdsCol.IMAGEKEY + "=? AND " 
				+ FindCmdsCol.ENDNODE + "=?";
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setInt(1,  rid);
			ps.setString(2, img);
			ps.setString(3, enode);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				// Request id, image key and end node come from the arguments rather than the row;
				// images found and current node are not read.
				Command cmd = new FindCmd();
				cmd.setId(rs.getInt(FindCmdsCol.ID.toString()));
				cmd.setReqID(rid);
				cmd.setImageKey(img);
				cmd.setEndNode(enode);
				cmd.setCreatedTstamp(rs.getTimestamp(FindCmdsCol.CREATEDTSTAMP.toString()));
				cmd.setUpdatedTstamp(rs.getTimestamp(FindCmdsCol.UPDATEDTSTAMP.toString()));
				cmd.setStatus(rs.getString(FindCmdsCol.RESULT.toString()));
				cmd.setTryNum(rs.getInt(FindCmdsCol.TRYNUM.toString()));
				cmd.setErrMsg(rs.getString(FindCmdsCol.ERRMSG.toString()));
				cmdlist.add(cmd);
			}
		} catch (SQLException ex) {
			LOG.error("Unable to get the list of FindCmds for rid " + rid, ex);
		} finally {
			try {
				conn.close();
			} catch (SQLException e) {
				LOG.error("", e);
			}
		}
		return cmdlist;
	}
	
	public List<Command> getCmdListForReq(int rid) 
	{
		List<Command> cmds = new ArrayList<Command>();
		Connection conn = getConnection();
		// Rows here leave id and request id unset on each FindCmd, while image key, nodes and
		// images found are filled in.
		String sql = "SELECT * FROM " + this.table + " WHERE " + FindCmdsCol.RID + "=" + rid;
		try {
			Statement statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(sql);
			while (rs.next()) {
				FindCmd cmd = new FindCmd();
				cmd.setCreatedTstamp(rs.getTimestamp(FindCmdsCol.CREATEDTSTAMP.toString()));
				cmd.setUpdatedTstamp(rs.getTimestamp(FindCmdsCol.UPDATEDTSTAMP.toString()));
				cmd.setStatus(rs.getString(FindCmdsCol.RESULT.toString()));
				cmd.setTryNum(rs.getInt(FindCmdsCol.TRYNUM.toString()));
				cmd.setErrMsg(rs.getString(FindCmdsCol.ERRMSG.toString()));
				cmd.setImagesFound(rs.getInt(FindCmdsCol.IMAGESFOUND.toString()));
				cmd.setImageKey(rs.getString(FindCmdsCol.IMAGEKEY.toString()));
				cmd.setCurNode(rs.getString(FindCmdsCol.CURNODE.toString()));
				cmd.setEndNode(rs.getString(FindCmdsCol.ENDNODE.toString()));
				cmds.add(cmd);
			}
		} catch (SQLException ex) {
			LOG.error("Unable to get the list of FindCmds for request id " + rid + " ", ex);
		} finally {
			try {
				conn.close();
			} catch (SQLException e) {
				LOG.error("", e);
			}
		}
		return cmds;
	}
	
	
	/**
	 * 
	 * @return  Returns the newest FindCmd object if found, null otherwise.
	 */
	public Command getNewestAsyncCmd(int rid, String img, String endNode)
	{
		Command cmd = null;
		// A null image skips the database entirely and returns null.
		if (img != null) {
			Connection conn = getConnection();
			String sql = "SELECT * FROM " + table + " WHERE id = ?";
			try {
				PreparedStatement ps = conn.prepareStatement(sql);
				// When nothing matches, getMaxId yields 0 (from a NULL MAX) or -1 (on error), so
				// this query then finds a row only if one has that id.
				ps.setInt(1, getMaxId(rid, img, endNode, conn));
				LOG.debug("Looking for newest Find command: \n" + ps);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					cmd = new FindCmd();
					cmd.setReqID(rid);
					cmd.setImageKey(img);
					cmd.setEndNode(endNode);
					cmd.setId(rs.getInt(FindCmdsCol.ID.toString()));
					cmd.setCreatedTstamp(rs.getTimestamp(FindCmdsCol.CREATEDTSTAMP.toString()));
					cmd.setUpdatedTstamp(rs.getTimestamp(FindCmdsCol.UPDATEDTSTAMP.toString()));
					cmd.setStatus(rs.getString(FindCmdsCol.RESULT.toString()));
					cmd.setTryNum(rs.getInt(FindCmdsCol.TRYNUM.toString()));
					cmd.setErrMsg(rs.getString(FindCmdsCol.ERRMSG.toString()));
					LOG.debug("Newest Find command found: id=" + cmd.getId());
				}
			} catch (SQLException ex) {
				LOG.error("Unable to find the newest asynchronous FindCmd for rid " + rid, ex);
			} finally {
				try {
					conn.close();
				} catch (SQLException e) {
					LOG.error("", e);
				}
			}
		}
		return cmd;
	}
	
	/**
	 * Uses the caller's connection and does not close it; the caller owns its lifetime.
	 */
	private int getMaxId(int rid, String img, String endNode, Connection conn)
	{
		int id = -1;
		String sql = "SELECT MAX(" + FindCmdsCol.ID + ") FROM " + table 
				+ " WHERE " + FindCmdsCol.RID + "=? AND " 
				+ FindCmdsCol.IMAGEKEY + "=? AND " 
				+ FindCmdsCol.ENDNODE  + "=?";
		
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setInt(1, rid);
			ps.setString(2, img);
			ps.setString(3, endNode);
			LOG.debug("Getting MAX id with: \n" + ps);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				// ResultSet.getInt returns 0 for SQL NULL, which is what MAX gives when no row
				// matches.
				id = rs.getInt(1);
			}
		} catch (SQLException ex) {
			LOG.error("Unable to find the FindCmd record.", ex);
		}
		return id;
	}
	
	/**
	 * This is a convenience method for recording find command execution asynchronously.
	 * 
	 * If no pending or retried FindCmd record is present, a new one is inserted and the
	 * referenced request's status is set to MOV if it has none yet.
	 * Otherwise the newest record is updated and its TryNum field incremented.
	 * @param cmd
	 */
	public void logAsynchFindCmd(FindCmd cmd)
	{
		Connection conn = getConnection();
		// Matches only rows still open for this request, image and end node, that is with result
		// RET or no result yet.
		String sql = "SELECT * FROM " + table 
				+ " WHERE " + FindCmdsCol.RID + "=? AND " 
				+ FindCmdsCol.IMAGEKEY + "=? AND " 
				+ FindCmdsCol.ENDNODE  + "=? AND (" 
				+ FindCmdsCol.RESULT + "='RET' OR " 
				+ FindCmdsCol.RESULT + " IS NULL)";
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setInt(1, cmd.getReqID());
			ps.setString(2, cmd.getImageKey());
			ps.setString(3, cmd.getEndNode());
			ResultSet rs = ps.executeQuery();
			// Only whether such a row exists matters; its contents are not read.
			if (!rs.next()) {
				// There is no record like this in the table. Insert then.
				this.insertFindCmd(cmd, conn);
				
				// Set request status to MOV.
				sql = "UPDATE MasterRequest SET status='MOV' WHERE id=" 
						+ cmd.getReqID() + " AND status IS NULL";
				Statement statement = conn.createStatement();
				statement.executeUpdate(sql);
				conn.commit();
				statement = null;
			} else {
				// The update targets the newest row for the key regardless of status, which may
				// differ from the open row just found.
				updateFindCmd(cmd, conn);
			}
		} catch (SQLException ex) {
			LOG.error("Unable to log the synchronous find result.", ex);
		} finally {
			try {
				conn.close();
			} catch (SQLException e) {
				LOG.error("", e);
			}
		}
	}
	
	public void updateFindCmd(FindCmd cmd, Connection conn)
	{
		// Requires at least one row for this request, image and end node to exist, since a null
		// result from getNewestAsyncCmd is dereferenced here; logAsynchFindCmd calls it only after
		// finding one.
		int id = getNewestAsyncCmd(cmd.getReqID(), cmd.getImageKey(), cmd.getEndNode()).getId();
		// Status, error message, updated time and images found are overwritten, and TRYNUM is
		// raised by one in SQL.
		String sql = "UPDATE " + table 
				+ " SET " + FindCmdsCol.RESULT + "=?," 
				+ FindCmdsCol.ERRMSG + "=?,"
				+ FindCmdsCol.UPDATEDTSTAMP + "=?," 
				+ FindCmdsCol.IMAGESFOUND + "=?," 
				+ FindCmdsCol.TRYNUM + "=(" 
				+ FindCmdsCol.TRYNUM + "+1)" 
				+ " WHERE " + FindCmdsCol.ID + "=?";
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, cmd.getStatus());
			ps.setString(2, cmd.getErrMsg());
			ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			ps.setInt(4, cmd.getImagesFound());
			ps.setInt(5, id);
			ps.executeUpdate();
			// Commits on the caller's connection and leaves it open; closing is the caller's job.
			conn.commit();
		} catch (SQLException ex) {
			LOG.error("Unable to update the FindCmd record.", ex);
			try {
				conn.rollback();
			} catch (SQLException e) {
				LOG.error("", e);
			}
		}
	}

}
