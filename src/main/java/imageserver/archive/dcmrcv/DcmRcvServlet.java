/*
 * Runs a DICOM receiver inside the servlet container and lets HTTP requests start or stop it. init
 * reads the port, storage base and archive messaging settings from init parameters, hands the
 * messaging settings to ImageServerFSU and starts the receiver. service reads a command parameter
 * and calls initServer or stopServer, and destroy stops the receiver on shutdown. The receiver
 * reference is static, so all instances of this servlet in the class loader share one receiver,
 * and null means none is running.
 */
package imageserver.archive.dcmrcv;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DcmRcvServlet extends HttpServlet {

	private static Logger LOG = Logger.getLogger(DcmRcvServlet.class);
	
	private static DcmRcv dcmRcv = null;
	
	public static final long serialVersionUID = -1471041175395097193L;
	
	public static final String START = "START"; 
	public static final String STOP = "STOP";
	
	public static final String COMMAND = "command";
	
	private String basePath;
	private String port;
	
	public void init(ServletConfig cfg) throws ServletException {
		super.init(cfg);
		
		basePath = cfg.getInitParameter("fileSystemBase");
		port = cfg.getInitParameter("dicomPort");
		LOG.info("Receive configured with dicom port: " + port + " and fs: " + basePath);
		
		String url = cfg.getInitParameter("archiveURL");
		String command = cfg.getInitParameter("archiveCmd");
		LOG.info("Messaging configured with url: " + url + " cmd: " + command);
		
		ImageServerFSU.setMessaging(url, command);
		
		if (dcmRcv == null) {
			// init starts the receiver only when no other instance has. If the start fails, the
			// field stays null and a later START request tries again.
			dcmRcv = initServer();
			
			if (dcmRcv == null )
				LOG.error("Server is null!");
		}
		
	}
	
	private DcmRcv initServer() {
		// START while running keeps the running receiver: a second one could not bind the port.
		if (dcmRcv != null)
			return dcmRcv;
		// Defaults come from dcmrcv.cfg beside the DcmRcv class, and the init parameters then
		// overwrite port and dest.
		Configuration cfg = new Configuration(DcmRcv.class.getResource("dcmrcv.cfg"));
		cfg.put("port",port);
		cfg.put("dest", basePath);
		DcmRcv.listConfig(cfg);
		
		LOG.info("Starting DcmRcv process");
		
		try {
			dcmRcv = new DcmRcv(cfg);
			dcmRcv.start();
			
		} catch (Exception e) {
			LOG.error("",e);
			// A failed start leaves no reference, so the caller reports "Unsuccessful".
			dcmRcv = null;
		}
		return dcmRcv;
	}
	
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The doGet and doPost overrides are empty, so the superclass dispatch writes nothing and
		// the output below is the whole reply.
		super.service(request, response);
		
		String command = request.getParameter(COMMAND);
		LOG.info("Received command: "+ command);
		
		PrintWriter out = response.getWriter();
		
		// A missing command parameter is null, which equalsIgnoreCase rejects, so it falls through
		// to "Command not found.".
		if (START.equalsIgnoreCase(command)) {
			dcmRcv = initServer();
			
			if (dcmRcv == null)
				out.println("Unsuccessful");
			else
				out.println("Successful");
		} else if (STOP.equalsIgnoreCase(command)) { 
			boolean result = stopServer();
			out.println("Success: " + result);
		} else {
			out.println("Command not found.");
		}

		
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	}	
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	}

	public void destroy() {
		stopServer();
		super.destroy();
	}

	private boolean stopServer() {
	
		// The result is true even when nothing was running. It is false only when stop throws, and
		// then the reference is kept because the null assignment is skipped.
		boolean result = false;
		try {
			if (dcmRcv != null) {
				dcmRcv.stop();
				dcmRcv = null;
			}

			LOG.info("Stop Called");
			result = true;
		} catch (Exception e) {
			LOG.error("",e );
		}
		
		return result;
	}
	
}
