/*
 * Reads an XML client configuration with a SAX handler and, as each element streams past, either
 * points the gateway messaging at a URL or sends the gateway a node description. Once configured,
 * the client is a thin front for find, move, echo, data-query, status and discovery calls, each
 * delegating to one shared GatewayMessaging. The handler, the messaging object and localPACSNode
 * are shared state: each description sent while parsing goes to whatever URL messaging holds at
 * that moment, so a gateway element has to come before the elements that send. Only the private
 * send helper updates the connected flag; the delegating request methods leave it unchanged.
 */
package imageserver.client;

import imageserver.client.messaging.GatewayMessaging;
import imageserver.impl.mii.dataquery.DataServerClientAdapter;
import imageserver.impl.mii.dataquery.DataServerDataQueryDescription;
import imageserver.model.FunctionGroup;
import imageserver.model.ImageCollection;
import imageserver.model.ImageServerDataQueryDescription;
import imageserver.model.ImageServerDataServiceDescription;
import imageserver.model.ImageServerEchoDescription;
import imageserver.model.ImageServerFindDescription;
import imageserver.model.ImageServerFindMoveDescription;
import imageserver.model.ImageServerMoveDescription;
import imageserver.model.ImageServerNodeCapability;
import imageserver.model.ImageServerNodeDescription;
import imageserver.model.ImageServerTrackerDescription;
import imageserver.model.Study;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.SAXParser;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import utility.xml.SAXParserPool;

public class BaseClient 
{
	static private final String DEFAULT_PREAMBLE = new String("<?xml version=\"1.0\"?>\n");
	private static Logger LOG = Logger.getLogger("imageserver.client");
	
	/**
	 * Defaults to true; when false, initialize's failure messages and the handler's progress
	 * messages are suppressed, while communication errors in sendGatewayMessage are still logged.
	 */
	private boolean verbose = true;
	/**
	 * Set by setLocalPACSNode or by the most recent addPACSNode or localPACSNode start tag parsed;
	 * null until then.
	 */
	private ImageServerNodeDescription localPACSNode;
	
	private GatewayMessaging messaging = null;
	
	/**
	 * Reflects only the outcome of the most recent sendGatewayMessage call; starts false.
	 */
	private boolean gatewayConnected;
	
	/**
	 * Kept so reconnectWithGateway can re-run initialize; null after the no-argument constructor
	 * until setConfigFile is called.
	 */
	private String configFile = null;

	/**
	 * Reads no configuration; call setConfigFile then reconnectWithGateway, or initialize, to
	 * point messaging at a gateway and register nodes.
	 */
	public BaseClient() 
	{
		messaging = new GatewayMessaging();
	}

	/**
	 * messaging must exist before initialize because the configuration handler writes the gateway
	 * URL into it and sends through it; initialize's boolean result is discarded here, so a bad
	 * file yields a partly configured client without an exception.
	 */
	public BaseClient(String configFile) 
	{
		this.configFile = configFile;
		messaging = new GatewayMessaging();
		
		initialize(configFile);
	}

	
	public String sendEchoRequest(ImageServerEchoDescription echo)
	{
		return messaging.echoNode(echo);
	}
	
	public String sendDataQueryRequest(ImageServerDataQueryDescription dqdesc)
	{
		return messaging.sendDataQuery(dqdesc);
	}
	
	public List<Study> sendFindRequest(ImageServerFindDescription find)
	{
		return messaging.findStudies(find);
	}
	
	public List<ImageCollection> sendFindCollectionRequest(ImageServerFindDescription find)
	{
		return messaging.findCollection(find);
	}
	
	/**
	 * Submit a move request to the image-server gateway and retrieve a ticket. This is
	 * an asynchronous operation. The returned ticket can be used to
	 * check the status of the copy request.
	 * 
	 * @param desc The description of the move request
	 * @return An image-server gateway ticket
	 */
	public Ticket sendMoveRequest(ImageServerMoveDescription desc)
	{
		return messaging.moveStudies(desc);
	}
	
	public Ticket sendFindMoveRequest(ImageServerFindMoveDescription fmove)
	{
		return messaging.findMoveStudies(fmove);
	}
	
	public List<ImageServerNodeDescription> retrieveAvailableNodes() 
	throws SAXException, IOException
	{
		return messaging.retrieveAvailableNodes();
	}
	
	public List<ImageServerDataServiceDescription> retrieveAvailableServices()
	{
		return messaging.retrieveAvailableServices();
	}
	
	public void removeClientNode(ImageServerNodeDescription pacsNode) 
	{
		messaging.removeNode(pacsNode);
	}
	
	public MoveStatus getStatusUpdate(Ticket ticket)
	{
		return messaging.getMoveStatus(ticket);
	}
	
	/**
	 * Passing -1 means no timeout is applied, leaving the status thread's own default.
	 */
	public MoveStatus sendStatusUpdateThread(Ticket ticket)
	{
		return sendStatusUpdateThread(ticket, -1);
	}
	
	/**
	 * Only values above -1 are applied, so 0 is passed on as a timeout while -1 or lower is
	 * ignored; start does not wait for the thread, so this returns while it is still running.
	 */
	public MoveStatus sendStatusUpdateThread(Ticket ticket, long miliseconds)
	{
		// "xmlRequest" is passed as the http parameter name, the same one main uses for its echo
		// message.
		StatusUpdateThread st = new StatusUpdateThread(messaging, "xmlRequest", ticket, new MoveStatus());
		
		if(miliseconds > -1){
			st.setTimeout(miliseconds);
		}
		st.start();
		return st.getMoveStatus();
	}


	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}
	
	public ImageServerNodeDescription getLocalPACSNode()
	{
		return localPACSNode;
	}
	
	public void setLocalPACSNode(ImageServerNodeDescription d)
	{
		localPACSNode = d;
	}

	public boolean isGatewayConnected() {
		return gatewayConnected;
	}

	/**
	 * Re-reads the stored path and re-sends every node description it contains; with no path
	 * stored, opening null throws and initialize returns false.
	 */
	public boolean reconnectWithGateway() 
	{
		return initialize(configFile);
	}

	/**
	 * Example: "42" gives 42, while "abc", "" or null give -1 because Integer.parseInt throws
	 * NumberFormatException for each and it is swallowed.
	 */
	protected Integer safeParseInt(String ticket) {
		Integer r = new Integer(-1);
		try {
			r = Integer.parseInt(ticket);
		}
		catch (NumberFormatException n) {}
		return r;
	}

	
	
	/**
	 * Initialize the client from an xml client configuration file.
	 * 
	 * @param configFile The name of a file containing xml with configuration
	 * information about this client.
	 * @return True if the client was configured successfully
	 */
	public boolean initialize(String configFile)
	{
		try 
		{
			// A new handler per call, so its function-group stack, cluster name and node state
			// start empty on every reconnect.
			BaseClientConfigParser handler = new BaseClientConfigParser();
			
			// The pooled parser goes back to the pool in the finally block whether parsing
			// succeeds or throws; the try-with-resources closes the stream before that.
			SAXParser parser = SAXParserPool.getSAXParser();
			try (InputStream is = new FileInputStream(configFile))
			{
				InputSource aSource = new InputSource(is);
				// All element callbacks run inside this call, so gateway messages are sent
				// synchronously here and any RuntimeException from them aborts the parse and lands
				// in the generic catch below.
				parser.parse(aSource, handler);
			}
			finally
			{
				SAXParserPool.releaseSAXParser(parser);
			}
            
            if(isVerbose())LOG.info("Base client initialized successfully.");
            // true means the file parsed and every message sent during parsing returned without an
            // exception.
            return true;
		}
		catch (FileNotFoundException exc)
		{
			if(isVerbose())LOG.error("Specified filename could not be accessed: " + configFile);
		}
		catch (Exception exc)
		{
			// Catches SAX errors, missing or non-numeric integer attributes and wrapped
			// communication failures alike; only the outer exception's message is logged.
			if(isVerbose())LOG.error("Error registering node with gateway: " + exc.getMessage());
		}

		return false;
	}

	/**
	 * Do all of the work needed to send a message to the gateway and
	 * keep track of connected status
	 *
	 * @param parameter the http parameter in the message
	 * @param message the xml string to send to the gateway
	 * @return the gateway's reply
	 */
	private String sendGatewayMessage(String parameter, String message) {
		// RuntimeExceptions pass through unchanged and any other exception is logged and wrapped,
		// but in both cases the flag is cleared before the exception leaves.
		try {
			String result = messaging.sendMessage(parameter, message);
			gatewayConnected = true;
			return result;
		}
		catch (RuntimeException rex) {
			gatewayConnected = false;
			throw rex;
		}
		catch (Exception e) {
			LOG.error("Communication error: " + e.getMessage());
			gatewayConnected = false;
			throw new RuntimeException("Communication error", e);
		}
	}
	
	/**
	 * Only stores the path; reconnectWithGateway must be called to apply it.
	 */
	protected void setConfigFile(String configFile) {
		this.configFile = configFile;
	}

	/**
	 * A sax handler for parsing base client configuration
	 *
	 */
	private class BaseClientConfigParser extends DefaultHandler
	{
		/**
		 * Node under construction; nodeAware and capability elements call into it, so they must
		 * follow an addPACSNode or localPACSNode start tag.
		 */
		ImageServerNodeDescription isnd = null;
		/**
		 * Open functionGroup elements, innermost on top; a function element writes into the top
		 * group, so it must sit inside a functionGroup.
		 */
		Stack<FunctionGroup> fgstack = new Stack<FunctionGroup>();
		/**
		 * Name from the latest cluster start tag; it is not reset at the cluster end tag, so later
		 * node elements without a cluster attribute inherit it.
		 */
		String currentCluster = null;

		public BaseClientConfigParser()
		{
			super();
		}
		
		@Override
		public void startElement(String uri, String localname, String qname, Attributes attr)
		{
			if(localname.compareTo("cluster") == 0)
			{
				currentCluster = attr.getValue("name");
			}
			else if(localname.compareTo("tracker") == 0)
			{
				String trackerName = attr.getValue("name");
				String ipAddress = attr.getValue("ipAddress");
				String servlet = attr.getValue("servlet");
				// port is required: getAttributeAsInteger throws when it is missing or not a
				// number, aborting the whole configuration.
				int portNumber = getAttributeAsInteger(attr, "port");
				ImageServerTrackerDescription istd = new ImageServerTrackerDescription(trackerName, ipAddress, servlet, portNumber);
				
				// Tell the gateway about the tracker with a node message
				if(isVerbose())LOG.info("Setting tracker to: " + ipAddress + ":" + portNumber);
				sendGatewayMessage("node", istd.toXMLString());
			}
			else if(localname.compareTo("gateway") == 0)
			{
				String gatewayURL = new String("http://" + attr.getValue("ipAddress") + ":" 
						+ attr.getValue("port") + "/gateway/query");
				messaging.setGatewayURL(gatewayURL);
				if(isVerbose())LOG.info("Setting gateway to: " + gatewayURL);
			}
			else if(localname.compareTo("router") == 0)
			{
				// The router element is built by concatenating the attribute values in verbatim
				// and is sent at once as a node message.
				String router = new String(DEFAULT_PREAMBLE + "<router name=\"" + attr.getValue("name") + "\" ipAddress=\""
						+ attr.getValue("ipAddress") + "\" servlet=\"" + attr.getValue("servlet") + 
						"\" port=\"" + attr.getValue("port") + "\"/>");
				if(isVerbose())LOG.info("Sending gateway router information: " + attr.getValue("name"));
				sendGatewayMessage("node", router);
			}
			else if(localname.compareTo("pacsArchive") == 0)
			{
				String pacs = new String(DEFAULT_PREAMBLE + "<pacsArchive name=\"" + attr.getValue("name") + "\" "
						+ "nodeName=\"" + attr.getValue("nodeName") + "\" " + "receiveNode=\"" + attr.getValue("receiveNode") + 
						"\"/>");
				sendGatewayMessage("node", pacs);
				if(isVerbose())LOG.info("Sending gateway PACS archive information: " + attr.getValue("name"));
			}
			else if(localname.compareTo("addPACSNode") == 0)
			{
				// localPACSNode is set at the start tag, so capabilities added by child elements
				// show through it before the end tag, where the description is sent.
				isnd = new ImageServerNodeDescription(
						attr.getValue("name"), // Node name 
						attr.getValue("displayName"), // Display name
						attr.getValue("ipAddress"), // IP Address
						getAttributeAsInteger(attr, "port"), // Port
						attr.getValue("aeTitle"), // AE Title
						attr.getValue("askingAETitle"), // Asking AE Title
						attr.getValue("url")); // Service URL
				localPACSNode = isnd;
				isnd.setRetryPattern(attr.getValue("retry"));
				// concurrency is required like port; a missing value throws.
				isnd.setConcurrency(getAttributeAsInteger(attr, "concurrency"));
				isnd.setSupportedMoveScope(attr.getValue("supportedMoveScope"));
				isnd.setWriteProtected(attr.getValue("writeProtected"));
				// An explicit cluster attribute wins over the enclosing cluster element.
				if(attr.getValue("cluster") != null)
				{
					isnd.setCluster(attr.getValue("cluster"));
				}
				else
				{
					isnd.setCluster(currentCluster);
				}
			}
			else if(localname.compareTo("localPACSNode") == 0)
			{
				// Same construction as addPACSNode but without move scope or write protection, and
				// endElement sends nothing for it, so it only configures this client.
				isnd = new ImageServerNodeDescription(
						attr.getValue("name"), // Node name 
						attr.getValue("displayName"), // Display name
						attr.getValue("ipAddress"), // IP Address
						getAttributeAsInteger(attr, "port"), // Port
						attr.getValue("aeTitle"), // AE Title
						attr.getValue("askingAETitle"), // Asking AE Title
						attr.getValue("url")); // Service URL
				localPACSNode = isnd;
				isnd.setRetryPattern(attr.getValue("retry"));
				isnd.setConcurrency(getAttributeAsInteger(attr, "concurrency"));
				if(attr.getValue("cluster") != null)
				{
					isnd.setCluster(attr.getValue("cluster"));
				}
				else
				{
					isnd.setCluster(currentCluster);
				}
			}
			else if(localname.compareTo("nodeAware") == 0)
			{
				isnd.setNodeAware(attr.getValue("cluster"), attr.getValue("node"));
			}
			else if(localname.compareTo("function") == 0)
			{
				// peek throws EmptyStackException when no functionGroup is open, which aborts the
				// parse.
				FunctionGroup currfg = fgstack.peek();
				currfg.setFunction(attr.getValue("name"), attr.getValue("class"));
			}
			else if(localname.compareTo("capability") == 0)
			{
				ImageServerNodeCapability cap = new ImageServerNodeCapability(
						attr.getValue("name"),
						attr.getValue("functionGroup")
				);
				cap.setImplementation(attr.getValue("implementation"));
				isnd.addCapability(cap);
			}
			else if(localname.compareTo("functionGroup") == 0)
			{
				FunctionGroup currFg = new FunctionGroup(attr.getValue("name"));
				currFg.setDefaultGroupName(attr.getValue("default"));
				// Pushed here and popped in endElement, so the stack depth follows the nesting of
				// functionGroup elements.
				fgstack.push(currFg);
			}
			else if(localname.compareTo("dataService") == 0)
			{
				ImageServerDataServiceDescription dsdesc = new ImageServerDataServiceDescription(
						attr.getValue("name"), attr.getValue("class"));
				// Data services are announced at their start tag, unlike PACS nodes and function
				// groups, which are sent at end tags.
				sendGatewayMessage("node", DEFAULT_PREAMBLE + dsdesc.toXML());
			}
		}
		
		/**
		 * A missing attribute (parseInt of null) and a non-numeric one both become a
		 * RuntimeException naming the attribute; port="104" returns 104, port="abc" throws.
		 */
		private int getAttributeAsInteger(Attributes attr, String attname)
		{
			try
			{
				String attval = attr.getValue(attname);
				return Integer.parseInt(attval);
			}
			catch (Exception exc)
			{
				throw new RuntimeException("No valid integer for attribute name: '" + attname, exc);
			}
		}
	    @Override
		public void endElement(String uri, String localname, String qname)
		{
	       try
	       {
	    	   if(localname.compareTo("addPACSNode") == 0)
	    	   {
	    		  // Sent at the end tag so capabilities and nodeAware entries from child elements
	    		  // are included in the XML.
	    		  sendGatewayMessage("node", DEFAULT_PREAMBLE + isnd.toXMLString("addPACSNode"));
	    			
	    		  if(isVerbose() && isGatewayConnected())
	    		  {
	    			  LOG.info("New PACS node information broadcast to gateway.");
	    		  }
	    		  localPACSNode = isnd;
	    		  // Cleared so later nodeAware or capability elements cannot reach this node;
	    		  // localPACSNode still holds it.
	    		  isnd = null;
	    	   }
	    	   else if(localname.compareTo("functionGroup") == 0)
	    	   {
	    		   // Popping first lets the peek below see the parent; an empty stack marks this
	    		   // group as top level.
	    		   FunctionGroup currfg = fgstack.pop();
	    		   try
	    		   {
	    			   FunctionGroup parent = fgstack.peek();
	    			   // Nested groups travel inside their top-level ancestor's XML instead of
	    			   // being sent separately.
	    			   parent.addGroup(currfg);
	    			
	    		   }
	    		   catch (EmptyStackException es)
	    		   {
	    			   // Top-level group: send it to the gateway
	    			   sendGatewayMessage("node", DEFAULT_PREAMBLE + currfg.toXML());
	    		   }
	    	   }
	       }
	       catch (Exception exc)
	       {
	    	   // Wraps the send helper's RuntimeException again, so the underlying cause sits two
	    	   // levels down.
	    	   throw new RuntimeException("Gateway communication trouble",exc);
	       }
		}
	}

	public static void main(String[] args)
	{
		// Runs only with exactly one argument, the configuration file path; any other count does
		// nothing.
		if(args.length == 1)
		{
			int loopMax = 1;
			BaseClient bc = new BaseClient(args[0]);
			LOG.debug("Done configuring server\n\n");
			// loopMax of 1 sends the echo and data query once; raising it repeats both.
			for(int loop=0; loop<loopMax; loop++)
			{
				// Calls the private send helper directly, so the connected flag reflects this
				// echo.
				String result = bc.sendGatewayMessage("xmlRequest", DEFAULT_PREAMBLE + "<echo nodeName=\"archive\"/>");
				LOG.debug("echo result: " + result);
				
				LOG.debug("Services: " + bc.retrieveAvailableServices());
				
				DataServerDataQueryDescription dqdesc = new DataServerDataQueryDescription("dataserver.essex");
				dqdesc.setUsername("USERNAME_PLACEHOLDER");
				dqdesc.setPassword("PASSWORD_PLACEHOLDER");
				dqdesc.addParam(DataServerClientAdapter.QueryParam.DATASOURCE, "patientsearch");
				dqdesc.addParam(DataServerClientAdapter.QueryParam.LASTNAME, "DOE");
				dqdesc.addParam(DataServerClientAdapter.QueryParam.FIRSTNAME, "JANE");
				dqdesc.addParam(DataServerClientAdapter.QueryParam.SEX, "F");
				dqdesc.addParam(DataServerClientAdapter.QueryParam.FACILITY, "WW");
				dqdesc.addParam(DataServerClientAdapter.QueryParam.SEARCHTYPE, "A");
				dqdesc.addParam(DataServerClientAdapter.QueryParam.SEARCHCOMPLETELASTNAME, "Y");
				LOG.debug("Sending data query:\n" + dqdesc.toXML());
				
				result = bc.sendDataQueryRequest(dqdesc);
				
				LOG.debug("Data query result:\n" + result);
			}
		}
	}

}
