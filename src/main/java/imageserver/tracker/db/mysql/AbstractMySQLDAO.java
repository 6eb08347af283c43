package imageserver.tracker.db.mysql;

import java.sql.Connection;

/**
 * Abstract base class for the MySQL dao classes, holding their connection.
 */
public abstract class AbstractMySQLDAO {

  /**
   * Package-private, so only classes in this package can reach it.
   */
  Connection conn;
}
