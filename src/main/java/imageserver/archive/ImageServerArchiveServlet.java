/*
 * Exposes the archive over HTTP: each GET or POST passes its "command" parameter to the archive's
 * execute and streams the result back as text/plain. init builds the Hibernate factory, wraps a
 * new ImageServerArchiveImpl in TransactionManagedArchive and, unless disableJMS is set, starts a
 * JMS listener that feeds the same archive. It also starts an NIOServer on its own thread, which
 * writes received files under fileSystemBase. The listener, server and factory are static, so
 * every servlet instance shares them, and each is created only while still null. destroy stops and
 * clears the listener and server but keeps the factory.
 */
package imageserver.archive;

import imageserver.client.node.DownloadInfo;
import imageserver.client.node.DownloadInfoListener;
import imageserver.client.node.NIOServer;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class ImageServerArchiveServlet extends HttpServlet {

	private static Logger LOG = Logger.getLogger(ImageServerArchiveServlet.class);
	public final static String COMMAND = "command";
	private static final long serialVersionUID = -2843220852727081827L;
	private static JMSArchiveListener listener;
	private static NIOServer server;
	private static SessionFactory fact;
	private ImageServerArchive archive;
	
 
	/**
	 * Order matters: the factory must exist before the archive is built, and the archive must
	 * exist before the listener and server are created, because both take a reference to it.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		String hibPath = config.getInitParameter("hibernateConfigFile");
		// The configured value is treated as a webapp-relative path and mapped to a real
		// filesystem path.
		hibPath = config.getServletContext().getRealPath(hibPath);
		LOG.info("ArchiveServlet using configured path: "+hibPath);
		buildSessionFactory(hibPath);
		archive = new TransactionManagedArchive(new ImageServerArchiveImpl(fact));
		String disableStr = config.getInitParameter("disableJMS");
		boolean disabled = getDisabled(disableStr);
		// A listener is created only when enabled and none exists yet; the else branch also logs
		// "NOT ENABLED" when a listener is already running.
		if (! disabled && listener == null)
			listener = initListener(config);
		else
			LOG.info("JMS Archive Listener NOT ENABLED.");
		archive.setBasePath(config.getInitParameter("fileSystemBase"));
		if (server == null)
			server = initServer(config);
	}

	public void destroy() {
		if (listener != null)
			listener.stop();
		listener = null;
		if (server != null && server.isRunning())
			server.stop();
		server = null;
		super.destroy();
	}

	private synchronized NIOServer initServer(ServletConfig config) throws ServletException {
		String host = config.getInitParameter("localReceiveHost");
		// A missing or non-numeric port becomes -1 through safeGetInteger.
		int port = safeGetInteger(config.getInitParameter("localReceivePort"));
		String outDir = config.getInitParameter("fileSystemBase");
		final NIOServer server = new NIOServer(host, port);
		server.setLocArchive(archive);
		server.setDownloadInfoListener(new DownloadInfoListener() { public void addDownloadInfo(DownloadInfo di) {}});
		server.setOutputDir(outDir);
		// server.run is called on a new thread so that init can return.
		Runnable r = new Runnable() { public void run() {server.run(); } };
		new Thread(r).start();
		return server;
	}

	private int safeGetInteger(String initParameter) {
		try { 
			return Integer.valueOf(initParameter); 
		}
		catch (Exception e) { return -1;}
	}

	/**
	 * Any Throwable, Errors included, is wrapped in ServletException, which makes the servlet fail
	 * to start.
	 */
	private synchronized JMSArchiveListener initListener(ServletConfig config) throws ServletException{
		try {
			JMSArchiveListener jlistener = new JMSArchiveListener(archive);
			jlistener.setProviderURL(config.getInitParameter("jmsProviderURL"));
			jlistener.setTopicName(config.getInitParameter("topicName"));
			jlistener.setReconnectTimeout(config.getInitParameter("reconnectTimeout"));
			jlistener.setClientID(config.getInitParameter("clientid"));
			jlistener.setSubscriptionName(config.getInitParameter("subscriptionName"));
			jlistener.setTopicUsername(config.getInitParameter("topicUsername"));
			jlistener.setTopicPassword(config.getInitParameter("topicPassword"));
			jlistener.init();
			return jlistener;
		} catch (Throwable t){
			LOG.error("Trouble starting listener", t);
			throw new ServletException("Unable to load archive", t);
		}
	}
	
 private synchronized void buildSessionFactory(String hibernateConfigFile){
		// Only the first call builds the factory; later calls reuse it, whatever path they pass.
		if (fact == null){
			try {
				Configuration cfg = HibernateHelper.getConfiguration(hibernateConfigFile);
				fact = cfg.buildSessionFactory();
				LOG.debug("Built session factory");
			} catch (Exception e) {
				LOG.error("", e);
				throw new RuntimeException("Can't load hibernate cfg file: " + hibernateConfigFile, e);
			}
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse rsp) throws ServletException, IOException {
		processRequest(req, rsp);
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse rsp) throws ServletException, IOException {
		processRequest(req, rsp);
	}

	/**
	 * If getOutputStream fails, the stream stays null and is still passed to execute; a missing
	 * command parameter likewise reaches execute as null.
	 */
	private void processRequest(HttpServletRequest req, HttpServletResponse rsp) {
		ServletOutputStream stream = null;
		try { 
			rsp.setContentType("text/plain");
			stream = rsp.getOutputStream(); 
		}
		catch (IOException e) { LOG.error("", e); }
		String command = req.getParameter(COMMAND);
	
		archive.execute(command, stream);
		try {
			rsp.flushBuffer();
		} catch (IOException e) {
			LOG.error("", e);
		}			
	}
	/**
	 * "true", "yes", "t" and "y", in any case, disable JMS; null, empty or any other value leaves
	 * it enabled.
	 */
	private boolean getDisabled(String disableStr) {
		if (disableStr != null && !disableStr.equals("")) {
		if (disableStr.equalsIgnoreCase("true") || disableStr.equalsIgnoreCase("yes") 
				|| disableStr.equalsIgnoreCase("t") || disableStr.equalsIgnoreCase("Y")) {
			return true;
		}
		else
			return false;
		} else
			return false;
	}
	
	
	
}
