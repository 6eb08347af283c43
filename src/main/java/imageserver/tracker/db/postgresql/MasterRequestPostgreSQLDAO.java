/*
 * Stores and reads rows of the MasterRequest table through JDBC, each public method opening its
 * own connection from the inherited getConnection and closing it in a finally block before
 * returning. Every SQL string is built from the table field and the MReqCol constant names, and
 * the same names are used to read columns back from result sets. Writes commit explicitly and most
 * roll back on failure. Failures never propagate: each method logs the SQLException and answers
 * with null, -1, an empty list or no change, so callers cannot tell a failure from a missing row.
 */
package imageserver.tracker.db.postgresql;

import imageserver.tracker.ISTracker;
import imageserver.tracker.Request;
import imageserver.tracker.db.MasterRequestDAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/******************************************************************
 *
 *  DAO for the MasterRequest table implemented with PostgreSQL
 *
 ********************************************************************/
public class MasterRequestPostgreSQLDAO extends AbstractPostgreSQLDAO implements MasterRequestDAO
{
    /**
     * Logger tied to this class; every caught SQLException is reported here rather than rethrown.
     */
    private Logger LOG = Logger.getLogger(MasterRequestPostgreSQLDAO.class);
    /**
     * Concatenated into every statement, so renaming the table means changing only this value.
     */
    private final String table = "MasterRequest";

    // List of columns in the MasterReq table
    private enum MReqCol { ID, REQUESTTYPE, FROMNODE, STATUS, REQUEST_TS, UPDATED_TS, USERID, DESCRIPTION};

    /*
       Insert a row in the MasterRequest table with the given info associated with a
       master move request.
      */
    @Override
    public int insertMasterRequest(Request req)
    {
        // Stays -1 when the insert fails or no generated key comes back, so -1 is the caller's
        // failure signal.
        int newID = -1;
        Connection conn = getConnection();
        // ID, REQUESTTYPE and UPDATED_TS are not written, so their values come from the table's
        // own defaults or key generation.
        String sqlStr = "INSERT INTO " + table + " (" + MReqCol.STATUS + "," +
                MReqCol.USERID + "," + MReqCol.DESCRIPTION + "," + MReqCol.REQUEST_TS + "," + MReqCol.FROMNODE + ") VALUES(?,?,?,?,?)";

        try
        {
            PreparedStatement ps = conn.prepareStatement(sqlStr, Statement.RETURN_GENERATED_KEYS);
            String status = req.getStatus();
            // A request with no status is stored as pending; a request with status null is saved
            // with the string form of ISTracker.Status.PEN.
            if (status == null)
            {
                status = ISTracker.Status.PEN.toString();
            }
            ps.setString(1, status);
            ps.setString(2, req.getUserID());
            ps.setString(3, req.getDescription());
            // The creation time is the server clock at insert time; any timestamp held in req is
            // ignored.
            ps.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            ps.setString(5,req.getFromNode());

            // Logs the statement as the JDBC driver renders it, which may include the bound
            // values.
            LOG.debug("saving to db with : " + ps);
            ps.execute();
            // The new row's id is read back from the insert itself, before the commit, so a
            // concurrent insert cannot hand over its id. If no row comes back, -1 is returned.
            ResultSet rs = ps.getGeneratedKeys();
            if (rs.next())
            {
                newID = rs.getInt(MReqCol.ID.toString());
            }
            LOG.debug("NEW ID: " + newID);
            conn.commit();
        }
        catch (SQLException ex)
        {
            LOG.error("Unable to insert record in "  + table + " table.", ex);
            try
            {
                // Undoes the partial insert so the connection is not closed with uncommitted work.
                conn.rollback();
            }
            catch (SQLException e)
            {
                LOG.error("",e);
            }
        }
        finally{
            try
            {
                conn.close();
            }
            catch (SQLException e)
            {
                LOG.error("",e);
            }
        }

        return newID;
    }

    @Override
    public List<Request> getRequests(Date date, String status)
    {
        // Returned empty both when nothing matches and when the query fails.
        List<Request> reqs = new ArrayList<Request>();
        Connection conn = getConnection();
        // The comparison is strict: a request created exactly at the given instant is not
        // returned.
        String sqlStr = "SELECT * FROM " + table + " WHERE " + MReqCol.REQUEST_TS + " > ? ";

        // The status filter is added only for a non-null, non-empty value; for status "" the query
        // filters on time alone and has one parameter.
        if(status != null && !status.equals(""))
        {
            sqlStr += " AND " + MReqCol.STATUS + " = ? ";
        }

        // Runs before the try block, so a null date throws instead of being logged.
        Timestamp ts = new Timestamp(date.getTime());

        try
        {
            PreparedStatement ps = conn.prepareStatement(sqlStr);
            ps.setTimestamp(1, ts);
            // Must repeat the test above, because parameter 2 exists only when the status clause
            // was appended.
            if (status != null && !status.equals(""))
                ps.setString(2, status);

            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                // REQUESTTYPE is not copied onto the Request; getRequestType reads it separately.
                Request mReq = new Request();
                mReq.setId(rs.getInt(MReqCol.ID.toString()));
                mReq.setFromNode(rs.getString(MReqCol.FROMNODE.toString()));
                mReq.setCreatedTstamp(rs.getTimestamp(MReqCol.REQUEST_TS.toString()));
                mReq.setUpdatedTstamp(rs.getTimestamp(MReqCol.UPDATED_TS.toString()));
                mReq.setUserID(rs.getString(MReqCol.USERID.toString()));
                mReq.setDescription(rs.getString(MReqCol.DESCRIPTION.toString()));
                mReq.setStatus(rs.getString(MReqCol.STATUS.toString()));
                reqs.add(mReq);
            }
        }
        catch (SQLException ex)
        {
            LOG.error("Unable get " + table + "s.", ex);
        }
        finally{
            try
            {
                conn.close();
            }
            catch (SQLException e)
            {
                LOG.error("",e);
            }
        }

        return reqs;
    }

    @Override
    public Request getMasterRequest(int id)
    {
        // The id is concatenated directly into the SQL; only the first matching row is read.
        String sql = "SELECT * FROM " +  table + " WHERE id = " + id;
        Connection conn = getConnection();
        try
        {
            Statement statement = conn.createStatement();
            ResultSet rs = statement.executeQuery(sql);
            // Returns from inside the try; the finally block still closes the connection before
            // the caller gets the object.
            if (rs != null && rs.next())
            {
                Request mReq = new Request();
                mReq.setId(rs.getInt(MReqCol.ID.toString()));
                mReq.setFromNode(rs.getString(MReqCol.FROMNODE.toString()));
                mReq.setCreatedTstamp(rs.getTimestamp(MReqCol.REQUEST_TS.toString()));
                mReq.setUpdatedTstamp(rs.getTimestamp(MReqCol.UPDATED_TS.toString()));
                mReq.setUserID(rs.getString(MReqCol.USERID.toString()));
                mReq.setDescription(rs.getString(MReqCol.DESCRIPTION.toString()));
                mReq.setStatus(rs.getString(MReqCol.STATUS.toString()));
                LOG.debug("Returning Request object for " + table + " id " + id);
                return mReq;
            }
        }
        catch (SQLException ex)
        {
            LOG.error("Unable to get Request object for id " + id,ex);
        }
        finally
        {
            try
            {
                conn.close();
            }
            catch (SQLException e)
            {
                LOG.error("",e);
            }
        }

        // Reached both when no row has this id and when the query fails.
        return null;
    }

    /*
     Query the table identified from id and return the status.
    */
    @Override
    public String getStatus(int id)
    {
        Connection conn = getConnection();
        // Reads only the STATUS column of the row with this id.
        String sqlstr = "SELECT " + MReqCol.STATUS + " FROM " + table + " WHERE id=" + id;
        try
        {
            Statement  statement =  conn.createStatement();
            ResultSet rs = statement.executeQuery(sqlstr);
            if (rs.next())
            {
                return rs.getString(MReqCol.STATUS.toString());
            }
            else
            {
                // A missing id is logged as an error but, like a failed query, ends in a null
                // return.
                LOG.error("Request id " + id + " does not exist.");
            }
        }
        catch (SQLException ex)
        {
            LOG.error("Unable to get request status for id " + id,ex);
        }
        finally
        {
            try
            {
                conn.close();
            }
            catch (SQLException e)
            {
                LOG.error("",e);
            }
        }

        return null;

    }


    /*
 Update the status of the master request identified by rid with the value specified by move status.
*/
    @Override
    public void setStatus(int rid, String status)
    {
        LOG.debug("Updating move status for request: " + rid + " with status: " + status);

        // A null status makes the call a no-op, returning before any connection is taken.
        if (status==null)
            return;

        Connection conn = getConnection();
        // Writes the new status together with the current time in UPDATED_TS; an id with no row
        // updates zero rows without any signal.
        String sqlStr = "UPDATE " + table + " SET ";
        sqlStr += MReqCol.STATUS + "=?, " + MReqCol.UPDATED_TS + "=?";
        sqlStr += " WHERE " + MReqCol.ID + "=?";
        try
        {
            PreparedStatement ps = conn.prepareStatement(sqlStr);
            ps.setString(1, status);
            ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            ps.setInt(3, rid);
            ps.executeUpdate();
            conn.commit();
        }
        catch (SQLException ex)
        {
            // Failure is logged and the caller gets no indication.
            LOG.error("Unable to set request status for id " + rid,ex);
        }
        finally{
            try
            {
                conn.close();
            }
            catch (SQLException e)
            {
                LOG.error("",e);
            }
        }

    }

    /*
    Get the request type of the master request
     */
    @Override
    public String getRequestType(int id)
    {

        // Stays null when no row exists; a row whose REQUESTTYPE is NULL also gives null, so the
        // two cases look the same.
        String rType = null;
        Connection conn = getConnection();
        String sql = "SELECT " + MReqCol.REQUESTTYPE + " FROM " + table+ " WHERE id=" + id;

        try
        {
            Statement  statement =  conn.createStatement();
            ResultSet rs = statement.executeQuery(sql);
            if (rs.next())
            {
                rType = rs.getString(MReqCol.REQUESTTYPE.toString());
            }

            return rType;
        }
        catch (SQLException ex)
        {
            LOG.error("Unable to get request type for id " + id,ex);
        }
        finally
        {
            try
            {
                conn.close();
            }
            catch (SQLException e)
            {
                LOG.error("",e);
            }
        }

        return null;
    }

    @Override
    public void setRequestType(int id, String requestType)
    {
        Connection conn = getConnection();

        try
        {
            // getUpdateStr puts the value at parameter 1 and the id at parameter 2, which fixes
            // the order of the two setters below.
            PreparedStatement ps = conn.prepareStatement(getUpdateStr(MReqCol.REQUESTTYPE));
            ps.setString(1, requestType);
            ps.setInt(2, id);
            ps.executeUpdate();

            conn.commit();
        }
        catch (SQLException ex)
        {
            LOG.error("Unable to set request type for id " + id,ex);
            try
            {
                // Rollback keeps the failed update from being left pending on the connection.
                conn.rollback();
            }
            catch (SQLException e)
            {
                LOG.error("",e);
            }
        }
        finally{
            try
            {
                conn.close();
            }
            catch (SQLException e)
            {
                LOG.error("",e);
            }
        }
    }

    /**
     * Builds a single-column update keyed on id. For example, getUpdateStr(MReqCol.FROMNODE) gives
     * "UPDATE MasterRequest SET FROMNODE=?  WHERE id=?", with the value as parameter 1 and the id
     * as parameter 2.
     */
    public String getUpdateStr(MReqCol column)
    {
        String ustr = "UPDATE " + table + " SET " + column + "=? ";
        ustr += " WHERE id=?";

        return ustr;
    }

    @Override
    public String getFromNode(int id)
    {
        // Null when the id is missing, when FROMNODE is NULL, or when the query fails.
        String fNode = null;
        Connection conn = getConnection();
        String sql = "SELECT " + MReqCol.FROMNODE + " FROM " + table + " WHERE id=" + id;
        try
        {
            Statement  statement =  conn.createStatement();
            ResultSet rs = statement.executeQuery(sql);
            if (rs.next())
            {
                fNode = rs.getString(MReqCol.FROMNODE.toString());
            }

            return fNode;
        }
        catch (SQLException ex)
        {
            LOG.error("Unable to get from node for id " + id,ex);
        }
        finally
        {
            try
            {
                conn.close();
            }
            catch (SQLException e)
            {
                LOG.error("",e);
            }
        }

        return null;
    }

    @Override
    public void setFromNode(int id, String fromNode)
    {
        Connection conn = getConnection();

        try
        {
            // Same two-parameter update shape as setRequestType, with the node as value and id as
            // key.
            PreparedStatement ps = conn.prepareStatement(getUpdateStr(MReqCol.FROMNODE));
            ps.setString(1, fromNode);
            ps.setInt(2, id);
            ps.executeUpdate();

            conn.commit();
        }
        catch (SQLException ex)
        {
            LOG.error("Unable to set from node for id " + id,ex);
            try
            {
                conn.rollback();
            }
            catch (SQLException e)
            {
                LOG.error("",e);
            }
        }
        finally{
            try
            {
                conn.close();
            }
            catch (SQLException e)
            {
                LOG.error("",e);
            }
        }
    }

    /*
    Update the status of the row identified by id with given status and current time
     */
    @Override
    public void updateStatus(Integer id, String status)
    {
        Connection conn = getConnection();
        // Unlike setStatus, the id is concatenated into the SQL rather than bound, and a null
        // status is not filtered out, so it is written as NULL.
        String sql = "UPDATE " + table + " SET " + MReqCol.STATUS + "=?, " + MReqCol.UPDATED_TS + "=? WHERE id=" + id;
        try
        {
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, status);
            // Each status change also stamps UPDATED_TS with the current time, in the same
            // statement.
            ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));

            LOG.debug("Updating " + table + " table with: " + ps.toString());

            ps.executeUpdate();
            conn.commit();
        }
        catch (SQLException ex)
        {
            LOG.error("Unable to update status for id " + id,ex);
            try
            {
                conn.rollback();
            }
            catch (SQLException e)
            {
                LOG.error("",e);
            }
        }
        finally{
            try
            {
                conn.close();
            }
            catch (SQLException e)
            {
                LOG.error("",e);
            }
        }

    }


    public int getMaxID()
    {
        // -1 is returned only when the query fails.
        int maxid = -1;

        // MAX on an empty table still returns one row holding NULL, and getInt reads SQL NULL as
        // 0, so an empty table yields 0 rather than -1.
        String sql   = "SELECT MAX(" + MReqCol.ID + ") FROM " + table;

        Connection conn = getConnection();

        try
        {
            Statement  statement =  conn.createStatement();
            ResultSet rs = statement.executeQuery(sql);
            if (rs.next())
            {
                maxid = rs.getInt(1);
            }

            // Returned from inside the try after the finally block closes the connection; the
            // final return below is reached only after an exception.
            return maxid;
        }
        catch (SQLException ex)
        {
            LOG.error("Unable to find the highest id in the table.",ex);
        }
        finally
        {
            try
            {
                conn.close();
            }
            catch (SQLException e)
            {
                LOG.error("",e);
            }
        }

        return maxid;
    }

}
