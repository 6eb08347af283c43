/*
 * Loads router settings from an XML file with a pooled SAX parser and holds them for the router
 * and its servlet. The constructor runs init, which parses the file through the inner handler; the
 * handler writes each recognized element's attributes straight into this object's fields.
 * Afterwards init overwrites the router name and IP address with the local host's name and
 * address. Parse and I/O failures are only logged, so fields never reached keep their defaults:
 * null, zero, or the router's load default. Most setters are synchronized, while the getters are
 * not.
 */
package imageserver.router;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.xml.parsers.SAXParser;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import utility.xml.SAXParserPool;

public class ImageServerRouterConfig {

	private String routerName;
	private String ipAddress;
	private String servlet;
	private int port;
	/**
	 * Starts at the router's default so that a file without a routerCapacity element still yields
	 * a cap.
	 */
	private int loadMax = ImageServerRouter.LOAD_MAX_DEFAULT;
	private String gatewayIP;
	public String gatewayServletPath, gatewayServletParam, param;
	private int gatewayPort;
	
	/**
	 * Never read from the file; the servlet sets it after construction.
	 */
	private String resourcesDir;

	/**
	 * A relative path, so it is resolved against the process's working directory when opened.
	 */
	private static final String DEFAULT_CONFIG = new String("config/imageRouterConfig.xml");

	private static Logger LOG = Logger.getLogger(ImageServerRouterConfig.class);

    public ImageServerRouterConfig(String filePath) {
	    init(filePath);
    }
    
	/**
	 * Initialize the various properties of this object.
	 * 
	 * @param filePath
	 *            path to configuration file, or null for the default.
	 * 
	 */
	private void init(String filePath) {
		InputStream is = null;
		// Finds the right filepath
		String configFile = filePath == null ? DEFAULT_CONFIG : filePath;

		// parse the configuration file
		try {
			// The handler is a non-static inner class, so the values it parses land in this
			// instance's fields.
			ISRouterConfigParser handler = new ISRouterConfigParser();
			SAXParser parser = SAXParserPool.getSAXParser();
			is = new FileInputStream(configFile);
			InputSource aSource = new InputSource(is);
			// Drives startElement once per element. A missing or non-numeric port or maxCapacity
			// makes Integer.parseInt throw, which ends the parse and is caught below. Fields set
			// by earlier elements stay set, and later elements are never applied.
			parser.parse(aSource, handler);
			SAXParserPool.releaseSAXParser(parser);
			is.close();
			LOG.info("Router initialized...");
		} catch (FileNotFoundException exc) {
			LOG.error("Specified filename could not be accessed: " + configFile, exc);
		} catch (Exception exc) {
			LOG.error("Error attempting to parse file for configuration: " + configFile, exc);
		}
		// Runs whether or not parsing succeeded, so the address and name always come from the
		// local host, never from the file.
		try {
			InetAddress addr = InetAddress.getLocalHost();
			ipAddress = addr.getHostAddress();
			routerName = addr.getHostName();
			LOG.info("Got host: " + ipAddress);
		} catch (UnknownHostException e) {
			// On failure both stay at their previous values, null unless a setter ran.
			LOG.error("", e);
		}
	}

	public String getRouterName() {
		return routerName;
	}

	public String getIPAddress() {
		return ipAddress;
	}

	public String getServlet() {
		return servlet;
	}

	public int getPort() {
		return port;
	}

	public int getLoadMax() {
		return loadMax;
	}

	public synchronized void setRouterName(String n) {
		this.routerName = n;
	}

	public synchronized void setIPAddress(String ip) {
		this.ipAddress = ip;
	}

	public synchronized void setPort(int p) {
		this.port = p;
	}

	public synchronized void setLoadMax(int max) {
		this.loadMax = max;
	}
	
	public String getGatewayIP() {
		return gatewayIP;
	}

	public int getGatewayPort() {
		return gatewayPort;
	}

	public synchronized void setGatewayIP(String gatewayIP) {
		this.gatewayIP = gatewayIP;
	}

	public synchronized void setGatewayPort(int gatewayPort) {
		this.gatewayPort = gatewayPort;
	}

	public synchronized Logger getLOG() {
		return LOG;
	}

	private class ISRouterConfigParser extends DefaultHandler {

		/**
		 * Sole constructor for this subclass.
		 */
		public ISRouterConfigParser() {
		}

		/**
		 * Processes the xml elements from the router configuration.
		 * 
		 * @param uri
		 *            the uri that scopes this element.
		 * @param localname
		 *            the name of this parsed element.
		 * @param qname
		 *            the scoped name of this element.
		 * @param attr
		 *            the attribute set for this element.
		 */
		public void startElement(String uri, String localname, String qname, Attributes attr) {
			// Matches on the local name. The root element carries no settings, and any
			// unrecognized element is ignored.
			if (localname.compareTo("router") == 0) {
				return;
			} else if (localname.compareTo("routerServlet") == 0) {
				// For example, port="8080" stores 8080; a missing port attribute throws before
				// servlet and param are read.
				port = Integer.parseInt(attr.getValue("port"));
				servlet = attr.getValue("servletPath");
				param = attr.getValue("param");
			} else if (localname.compareTo("routerCapacity") == 0) {
				loadMax = Integer.parseInt(attr.getValue("maxCapacity"));
			} else if (localname.compareTo("gateway") == 0) {
				// The qualified form assigns the same outer fields as the unqualified assignments
				// in the branches above.
				ImageServerRouterConfig.this.gatewayIP = attr
						.getValue("ipAddress");
				ImageServerRouterConfig.this.gatewayPort = Integer.parseInt(attr
						.getValue("port"));
				ImageServerRouterConfig.this.gatewayServletPath = attr.getValue("servletPath");
				ImageServerRouterConfig.this.gatewayServletParam = attr.getValue("param");
			}
		}
	}
	
	
	
	public String getGatewayServletParam(){
		return this.gatewayServletParam;
	}

	public synchronized void setGatewayServletParam(String gatewayServletParam) {
		this.gatewayServletParam = gatewayServletParam;
	}

	public String getGatewayServletPath() {
		return this.gatewayServletPath;
	}

	public synchronized void setGatewayServletPath(String gatewayServletPath) {
		this.gatewayServletPath = gatewayServletPath;
	}

	public String getParam() {
		return this.param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public void setResourcesDir(String resourcesDir) {
		this.resourcesDir = resourcesDir;
	}

	public String getResourcesDir() {
		return resourcesDir;
	}


}
