/*
 * Lazily chooses and caches one DAO factory, selected by a static implementation string that
 * defaults to PSQL.
 */
package imageserver.tracker.db;

import imageserver.tracker.db.postgresql.PostgreSQLDAOFactory;

import org.apache.log4j.Logger;

public abstract class AbstractDAOFactory
{
  private static AbstractDAOFactory factory = null;

  private static String impl = "PSQL";

  private static Logger LOG = Logger.getLogger(AbstractDAOFactory.class);

  public static AbstractDAOFactory getFactory()
  {
    if(factory == null)
    {
      LOG.debug("Getting DAOFactory for " + impl);
      // Any string other than PSQL leaves factory null, so null is returned.
      if(impl.equals("PSQL"))
      {
        factory = PostgreSQLDAOFactory.getPostgreSQLDAOFactory();
      }
    }
    return factory;
  }

  /**
   * Only takes effect before the first getFactory call caches a factory; null names are ignored.
   */
  public static void setImpl(String implName)
  {
    if(implName!= null)
    {
      impl = implName;
    }
    LOG.debug("Tried to set datasource impl string to " + implName);
  }

  public abstract MasterRequestDAO getMasterRequestDAO();
  public abstract MoveCmdsDAO getMoveCmdsDAO();
  public abstract TasksDAO getTasksDAO();
  public abstract FindCmdsDAO getFindCmdsDAO();
}
