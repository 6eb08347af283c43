package imageserver.tracker.db.postgresql;

import imageserver.tracker.db.DbUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.apache.log4j.Logger;

/**
 * Abstract class for the DAO classes, with connections, and a few utility methods.
 */
public abstract class AbstractPostgreSQLDAO
{
	private static Logger LOG =
		Logger.getLogger(AbstractPostgreSQLDAO.class);

	// Default values for the JDBC connection; they can be changed through the setters below.
	protected static String jdbcUrl = "jdbc:postgresql:is_db";
	protected static String driver = "org.postgresql.Driver";
	protected static String userName = "itm-user";
	protected static String password = "CHANGE_ME";

	/**
	 * Loads the default driver when the class is first initialised, before any setter runs.
	 */
	static
	{
		loadDriver();
	}

	/**
	 * URL, user and password are read on every getConnection, so changes apply to later
	 * connections only.
	 */
	public static void setJDBCUrl(String url) {
		jdbcUrl = url;
	}

	public static void setJDBCDriver(String driverString) {
		driver = driverString;
		loadDriver();
	}

	public static void setUserName(String newUsername) {
		userName = newUsername;
	}

	public static void setPassword(String newPassword) {
		password = newPassword;
	}

	/**
	 * A missing driver class is only logged. It shows up later, when DbUtil throws because no
	 * driver accepts the URL.
	 */
	private static void loadDriver() {
		try {
			Class.forName(driver);
		} catch ( java.lang.ClassNotFoundException e ) {
			LOG.error(e);
		}
	}

	/**
	 * Get a db connection utilizing the configured properties of this class.
	 */
	protected Connection getConnection() {
		// Opens a new connection on each call, and the caller must close it.
		return DbUtil.getConnection(jdbcUrl, driver, userName, password);
	}

	/**
	 * Bracket the "string" parameter with single quotes, so it can be inserted as a string type.
	 * <p> Converts null to NULL.
	 */
	protected String getSQLStr(String string) {
		if ( string == null ) {
			// An unquoted NULL makes SQL store a null value, not the text 'NULL'.
			return "NULL";
		} else {
			// Double embedded quotes so the value cannot end the literal early.
			return "'" + string.replace("'", "''") + "'";
		}
	}

	/**
	 *  Get the records for the given object id in the given table, or null if the
	 *  query fails.
	 */
	protected ResultSet getRecord( int id, String tableName ) {
		// tableName goes in unquoted, so it must be a plain table name. For example, id 7 on tasks
		// gives "SELECT * FROM tasks WHERE id = 7".
		String sql = "SELECT * FROM " + tableName + " WHERE id = " + id;

		Connection conn = getConnection();
		Statement statement = null;
		ResultSet rs = null;

		try {
			statement = conn.createStatement();
			// Copied out, so the rows stay readable after the connection is closed below.
			CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
			crs.populate(statement.executeQuery(sql));
			rs = crs;
		} catch ( SQLException ex ) {
			LOG.error("Unable to get record for id: " + id + " " + ex);
		} finally {
			try {
				conn.close();
			} catch ( SQLException e ) {
				LOG.error(e);
			}
		}
		return rs;
	}

}
