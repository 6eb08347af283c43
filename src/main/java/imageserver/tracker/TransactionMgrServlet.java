package imageserver.tracker;

import imageserver.tracker.db.AbstractDAOFactory;
import imageserver.tracker.db.postgresql.AbstractPostgreSQLDAO;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This servlet passes the xmlRequest parameter of incoming requests
 * to the ISTracker, which writes its responses back to the client.
 * 
 */
public class TransactionMgrServlet extends HttpServlet {
	private static Logger LOG = Logger.getLogger(TransactionMgrServlet.class);
	
	public static final String XML_REQUEST = "xmlRequest";
	public static final String XML_UPDATE = "xmlUpdate";
	public static final String ERROR = "error";

	private ISTracker txMgr = null;

	public void init() throws ServletException {
		super.init();
		
		//Creates an instance of ISTracker
		txMgr = new ISTracker();

		//Tell it which type of database to use
		//from the conf
		ServletConfig conf = getServletConfig();
		String datasource = conf.getInitParameter("datasource");

		AbstractDAOFactory.setImpl(datasource);
		
		if (datasource != null && !datasource.equals("")) {
			if (datasource.equalsIgnoreCase("PSQL")) {
				AbstractPostgreSQLDAO.setJDBCDriver(conf.getInitParameter("jdbcDriver"));
				AbstractPostgreSQLDAO.setJDBCUrl(conf.getInitParameter("jdbcUrl"));
				AbstractPostgreSQLDAO.setUserName(conf.getInitParameter("userName"));
				AbstractPostgreSQLDAO.setPassword(conf.getInitParameter("password"));
			}
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		processRequest(request, response);
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		processRequest(request, response);
	}

	/**
	 * Take the HttpRequest and send it on to the ISTracker.
	 * @param request
	 * @param response
	 */
	private void processRequest(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = null;
		
		try {
			//Set the content type
			response.setContentType("text/plain");
			
			//Get a handle on the writer to the output stream
			out = response.getWriter();
		} catch (IOException e) {
			LOG.error("",e);
		}
		
		//Send the xml string off for parsing
		String xmlString = request.getParameter(XML_REQUEST);
		if (xmlString != null) {
			txMgr.processEvent(xmlString, out);
			return;
		}

		//Flush the output stream
		try {
			response.flushBuffer();
		} catch (IOException e) {
			LOG.error("",e);
		}
	}
}
