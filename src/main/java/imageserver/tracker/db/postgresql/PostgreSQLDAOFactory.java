/*
 * Supplies the PostgreSQL-backed implementations of the four tracker DAOs, creating a new DAO
 * object on every getter call.
 */
package imageserver.tracker.db.postgresql;

import imageserver.tracker.db.AbstractDAOFactory;
import imageserver.tracker.db.FindCmdsDAO;
import imageserver.tracker.db.MasterRequestDAO;
import imageserver.tracker.db.MoveCmdsDAO;
import imageserver.tracker.db.TasksDAO;

/**
 * PostgreSQL specific DAO factory plug-in
 */
public class PostgreSQLDAOFactory extends AbstractDAOFactory {
	
	/**
	 * Private, so instances come only from getPostgreSQLDAOFactory, which builds a fresh factory
	 * on each call.
	 */
	private PostgreSQLDAOFactory() {}
	
	public static AbstractDAOFactory getPostgreSQLDAOFactory(){
		return new PostgreSQLDAOFactory();
	}

	@Override
    public FindCmdsDAO getFindCmdsDAO() {
		return new FindCmdsPostgreSQLDAO();
	}

	@Override
    public MoveCmdsDAO getMoveCmdsDAO() {
		return new MoveCmdsPostgreSQLDAO();
	}

	@Override
    public MasterRequestDAO getMasterRequestDAO() {
		return new MasterRequestPostgreSQLDAO();
	}

	@Override
    public TasksDAO getTasksDAO(){
		return new TasksPostgreSQLDAO();
	}
}
