/*
 * Exposes the image server router over HTTP. GET and POST both call processRequest, which picks
 * one of three router commands from the request parameters. It passes the client address, the
 * parameter value and the response stream to the shared router. Setup in init reads the config
 * path, tracker location, debug level and resources directory from servlet init parameters.
 */
package imageserver.router;

import imageserver.router.messaging.HTTPImageServerTrackerMessaging;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ImageServerRouterServlet extends HttpServlet {

	private static Logger LOG = Logger.getLogger(ImageServerRouterServlet.class);
	public static final String XML_REQUEST = "xmlRequest";
	public static final String CURRENT_LOAD = "currentLoad";
	public static final String ERROR = "error";
	/**
	 * Static, so only the first init() in this class loader builds the config and router. Later
	 * init() calls skip all setup and share that router.
	 */
	public static ImageServerRouterConfig ROUTER_CONFIG = null;
	public static String routerDebugLevel = null;
	/**
	 * Static like ROUTER_CONFIG; the assignment through this in init writes this shared field.
	 */
	static ImageServerRouter isr = null;
	private boolean verbose = false;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		if (ROUTER_CONFIG == null) {
			String configFile = config.getInitParameter("config");

			// A nonempty path is taken relative to the web application and turned into a file
			// system path. A missing one stays null, so the config falls back to its default file.
			if(configFile != null && !configFile.equals(""))
				configFile = config.getServletContext().getRealPath(configFile);

			ROUTER_CONFIG = new ImageServerRouterConfig(configFile);
			this.isr = new ImageServerRouter(ROUTER_CONFIG);
			
			// Must follow router construction. The tracker host, port and servlet path come from
			// init parameters.
			this.isr.setTrackerMessaging(
					new HTTPImageServerTrackerMessaging(							
							config.getInitParameter("trackerIP"),
							config.getInitParameter("trackerPort"),
							XML_REQUEST,
							config.getInitParameter("trackerServletPath")
					)
			);
			
			// Defaults to INFO when the parameter is absent.
			routerDebugLevel = config.getInitParameter("debugLevel");
			if(routerDebugLevel == null)
				routerDebugLevel = "INFO";

			String resourcesDir = config.getInitParameter("resourcesDir");
			// A missing or empty directory becomes the web application root before being resolved
			// to a real path.
			if(resourcesDir == null || resourcesDir.equals(""))
				resourcesDir = "/";
			resourcesDir = config.getServletContext().getRealPath(resourcesDir);
			ROUTER_CONFIG.setResourcesDir(resourcesDir);
			
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		processRequest(request, response);
	}

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	private void processRequest(HttpServletRequest request, HttpServletResponse response) {
		if(verbose) LOG.debug("New router request");
		ServletOutputStream op = null;
		String ipaddress = request.getRemoteAddr();

		// If the stream cannot be obtained, op stays null and is still handed to the router.
		try {
			response.setContentType("text/plain");
			op = response.getOutputStream();
		} catch (IOException e) {
			LOG.error("", e);
		}

		if(verbose) LOG.debug("Router query");
		// Checked first, so a request that carries both currentLoad and xmlRequest is treated as a
		// load report.
		String loadCapacity = request.getParameter(CURRENT_LOAD);
		if(loadCapacity != null) {
			// request type 2: load report
			this.isr.processRequest(ImageServerRouter.CURRENT_LOAD_COMMAND, ipaddress, loadCapacity, op);
			return; 
		}

		String xmlString = request.getParameter(ImageServerRouterServlet.XML_REQUEST);
		if (xmlString != null) {
			if(verbose) LOG.debug("xml request: " + xmlString);
			// request type 1: xml request
			this.isr.processRequest(ImageServerRouter.XML_REQUEST_COMMAND, ipaddress, xmlString, op);
			return;
		}

		if(verbose) LOG.debug("router error");
		// request type 3: error
		this.isr.processRequest(ImageServerRouter.ERROR_COMMAND, ipaddress, loadCapacity, op);
		// Only the error path flushes; the other two branches return before reaching this.
		try {
			response.flushBuffer();
		} catch (IOException e) {
			LOG.error("", e);
		}
	}
}
