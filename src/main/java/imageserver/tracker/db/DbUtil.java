package imageserver.tracker.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Utility functions for our db interface.
 */
public class DbUtil {

  /**
   * Get a connection to the database (for when we don't have a pooled connection).
   */
  public static Connection getConnection(String jdbcUrl, String driver, String username,
      String password) {
    // Both the driver lookup and the connect throw SQLException. It is rethrown unchecked, so
    // callers need no throws clause.
    try {
      // Make sure a registered driver accepts the URL.
      DriverManager.getDriver(jdbcUrl);
      Connection conn = DriverManager.getConnection(jdbcUrl, username, password);
      // The DAOs commit or roll back their own work.
      conn.setAutoCommit(false);
      return conn;
    } catch (SQLException ex) {
      // The driver argument is used only in this message, and the password is masked.
      throw new RuntimeException("Trouble building our connection url:" + jdbcUrl + " d:" + driver
          + " u:" + username + " p:****", ex);
    }
  }
}
