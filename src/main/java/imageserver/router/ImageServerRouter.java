/*
 * Routes XML image-server requests for this router and keeps the routing tables those requests
 * depend on. processRequest either answers a load query directly or passes the XML to the inner
 * SAX handler. The handler's start and end callbacks build find, move, findMove, echo and
 * data-query requests, and they apply configuration elements to static tables shared by every
 * router instance. Commands run either on the caller's thread, limited by a counting semaphore
 * that also supplies the reported load, or are queued with the process manager under their source
 * node. Implementation class names come from matching node capabilities against function groups.
 */
package imageserver.router;

import imageserver.model.FunctionGroup;
import imageserver.model.ImageServerArchiveDescription;
import imageserver.model.ImageServerDataQueryDescription;
import imageserver.model.ImageServerDataServiceDescription;
import imageserver.model.ImageServerEchoDescription;
import imageserver.model.ImageServerFindDescription;
import imageserver.model.ImageServerFindMoveDescription;
import imageserver.model.ImageServerMoveDescription;
import imageserver.model.ImageServerNodeCapability;
import imageserver.model.ImageServerNodeDescription;
import imageserver.model.ImageServerRouterDescription;
import imageserver.model.ImageServerTrackerDescription;
import imageserver.router.command.ImageServerDataQueryCommand;
import imageserver.router.command.ImageServerEchoCommand;
import imageserver.router.command.ImageServerFindCommand;
import imageserver.router.command.ImageServerFindMoveCommand;
import imageserver.router.command.ImageServerMoveCommand;
import imageserver.router.messaging.HTTPImageServerGatewayMessaging;
import imageserver.router.messaging.HTTPImageServerTrackerMessaging;
import imageserver.util.ParserUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Semaphore;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import utility.java.DateHelper;

public class ImageServerRouter
{

	
	/**
	 * Capability names used to look up node capabilities. MOVE is also the function name asked of
	 * a function group. The inner parser compares element names against FIND.
	 */
	private static final String FIND = "find";
	private static final String MOVE_TARGET = "moveTarget";
	private static final String MOVE_SOURCE = "moveSource";
	private static final String MOVE = "move";
	private static final String ECHO = "echo";
	
	/**
	 * Command codes for processRequest. ERROR_COMMAND, like any other unmatched code, falls
	 * through to the no-request error response.
	 */
	public static final int XML_REQUEST_COMMAND = 1;
	public static final int CURRENT_LOAD_COMMAND = 2;
	public static final int ERROR_COMMAND = 3;
	/**
	 * outputResponse writes this declaration first and wraps each message in the imageServer root
	 * element.
	 */
	private static final String DEFAULT_PREAMBLE = new String("<?xml version=\"1.0\"?>\n");
	private static final String DEFAULT_RESPONSE_START = new String("<imageServer>");
	private static final String DEFAULT_RESPONSE_END = new String("</imageServer>");
	/**
	 * Initial permit count of the load semaphore. setLoadMaximum replaces the semaphore with one
	 * sized to the new maximum.
	 */
	public static int LOAD_MAX_DEFAULT = 15;
	/**
	 * Limits how many commands run synchronously at once. increaseLoadCount blocks while every
	 * permit is taken.
	 */
	private static Semaphore loadSemaphore = new Semaphore(LOAD_MAX_DEFAULT);
	/**
	 * Number of permits currently held, which the load response reports. It is changed only while
	 * holding the class lock, and it is volatile so getLoad can read it without locking.
	 */
	public static volatile int LOAD_COUNT = 0;
	private static Logger LOG = Logger.getLogger(ImageServerRouter.class);
	
	
	

	/**
	 * Source of the name, address, ports, gateway settings and load maximum. It is null after the
	 * no-argument constructor, so getters that read it need the other constructor.
	 */
	private ImageServerRouterConfig routerConfig;


	/**
	 * Used for ticket numbers, find status and audit messages. It is replaced whenever a tracker
	 * element is parsed.
	 */
	private HTTPImageServerTrackerMessaging tmsg;


	/**
	 * If this is still null when pullConfigInfo runs, that method creates a default instance.
	 */
	private HTTPImageServerGatewayMessaging gmsg;


	/**
	 * Expands a move command into the per-hop commands that handleMoveCommand queues. It is also
	 * handed to findMove commands.
	 */
	private ImageServerRouteBuilder routeBuilder;





	/**
	 * Node descriptions keyed by node name, shared by all instances. A node element's end tag adds
	 * or replaces an entry, and removePACSNode deletes one.
	 */
	protected static Hashtable<String, ImageServerNodeDescription> PACS_NODES = new Hashtable<String, ImageServerNodeDescription>();

	/**
	 * Kept in step with PACS_NODES: nodes are added when their element ends and removed together
	 * with their table entry.
	 */
	protected static ClusterIndex CLUSTER_INDEX = new ClusterIndex();

	/**
	 * Archive descriptions keyed by archive name. The first description for a name is kept and
	 * later ones are ignored.
	 */
	protected static Hashtable<String, ImageServerArchiveDescription> PACS_ARCHIVES = new Hashtable<String, ImageServerArchiveDescription>();
	
	/**
	 * Runs queued commands per source node. Each node is registered with the concurrency and retry
	 * pattern from its configuration element.
	 */
	protected static ImageServerRouterProcessMgr PROCESS_MGR = new ImageServerRouterProcessMgr();
	
	/**
	 * Top-level function groups only. Nested groups are reached through their parent using
	 * "base:sub" names in getFunctionGroup.
	 */
	protected static Hashtable<String, FunctionGroup> FUNCTION_GROUPS = new Hashtable<String, FunctionGroup>();

	/**
	 * Data service descriptions keyed by name. A later description with the same name replaces the
	 * earlier one.
	 */
	protected static Hashtable<String, ImageServerDataServiceDescription> DATA_SERVICES = new Hashtable<String, ImageServerDataServiceDescription>();
	
	
	

	
	/**
	 * Leaves the config, route builder and messaging unset and sends nothing to the gateway.
	 */
	public ImageServerRouter()
	{
		
		
		
	}

	public ImageServerRouter(ImageServerRouterConfig routerConfig)
	{
		super();
		
		this.routerConfig = routerConfig;
		
		// Created here because this constructor is the only place routeBuilder is assigned.
		this.routeBuilder = new ImageServerRouteBuilder();
		
		//Register with the gateway and pull config on a background thread.
		Thread t = new Thread(new Runnable(){
			public void run() {
				pullConfigInfo();
				
			}
		});
		// The thread is neither kept nor joined, so the constructor returns before registration
		// and the config pull have been sent.
		t.start();
		
		
	

		
		
	}

	
	
	/**
	 * Also installs the messaging on the shared process manager, so the change affects commands
	 * queued by every router instance.
	 */
	public void setTrackerMessaging(HTTPImageServerTrackerMessaging msg){
		
		tmsg = msg;
		
		ImageServerRouter.PROCESS_MGR.setTrackerMessaging(tmsg);
		
	}

	public void setGatewayMessaging(HTTPImageServerGatewayMessaging gmsg){
		
		 this.gmsg = gmsg;
		
	}
	
	public static int getLoad(){
		return LOAD_COUNT;
	}
	

	/**
	 * Reports the configured maximum, not the semaphore's remaining permits.
	 */
	public int getLoadMaximum() {


		return routerConfig.getLoadMax();
	}
	
	/**
	 * Stores the new maximum and swaps in a semaphore with x permits. LOAD_COUNT is left
	 * unchanged.
	 */
	public void setLoadMaximum(int x){
		
		this.routerConfig.setLoadMax(x);
		loadSemaphore = new Semaphore(x);
	}
	

	/**
	 * Takes a permit first, blocking while the load is at its maximum, and only then increments
	 * the counter, so a caller that is still waiting is never counted. If the wait is interrupted,
	 * InterruptedException is thrown and the counter is unchanged.
	 */
	public static void increaseLoadCount() throws InterruptedException
	{
		loadSemaphore.acquire();
		synchronized (ImageServerRouter.class) {
			LOAD_COUNT++;
		}
	}

	/**
	 * Each call must follow exactly one successful increaseLoadCount. It releases the permit, then
	 * decrements the counter and throws if the count drops below zero.
	 */
	public static void decreaseLoadCount()
	{
		loadSemaphore.release();
		synchronized (ImageServerRouter.class) {
			LOAD_COUNT--;
			if(LOAD_COUNT < 0)
				throw new RuntimeException("Load leak!! Fixme");
		}
		
	}
	
	/**
	 * A null name is rejected up front because Hashtable.get throws on a null key. An unknown name
	 * returns null, and callers decide what that means.
	 */
	public ImageServerNodeDescription getNodeDescription(String nodeName)
	{
		
		if(nodeName==null)
		{
		throw new RuntimeException("Trying to look up node Description with null!");	
		}
		return(PACS_NODES.get(nodeName));
	}
	
	/**
	 * Returns the live shared table. The parser changes it while holding the table's own monitor.
	 */
	public Hashtable<String, ImageServerNodeDescription> getPACSNodes()
	{
		return (PACS_NODES);
	}
	
	public Hashtable<String, ImageServerArchiveDescription> getPACSArchives()
	{
		return(PACS_ARCHIVES);
	}
	
	public  ClusterIndex getClusterIndex()
	{
		
		return CLUSTER_INDEX;
	}
	
	/**
	 * Returns null for an unknown archive name; a null name makes Hashtable.get throw.
	 */
	public ImageServerArchiveDescription getArchiveDescription(String name)
	{
		return(PACS_ARCHIVES.get(name));
	}

	public ImageServerRouterConfig getRouterConfig() {
		return routerConfig;
	}

	public Hashtable<String, ImageServerDataServiceDescription> getDataServiceDescriptions() {
		return DATA_SERVICES;
	}
	
	public ImageServerDataServiceDescription getDataServiceDescription(String name)
	{
		return(DATA_SERVICES.get(name));
	}
	
	public String getRouterName()
	{
		return(routerConfig.getRouterName());
	}
	
	
	public String getIPAddress()
	{
		return(routerConfig.getIPAddress());
	}
	
	
	public int getPort()
	{
		return(routerConfig.getPort());
	}
	
	
	public String getGatewayIP()
	{
		return(routerConfig.getGatewayIP());
	}
	
	public int getGatewayPort()
	{
		return(routerConfig.getGatewayPort());
	}




	/**
	 * Dispatches on commandType. Load queries are answered without parsing. XML requests are
	 * handled element by element as they are read, so several commands in one document run in
	 * document order. A null xmlString or any other code gets an error response.
	 */
	public void processRequest(int commandType, String username, String xmlString,
			OutputStream out) {
		
		
		
		
		
		
		LOG.debug("Router: " + routerConfig.getRouterName() + " processing router request...");

		//Load information request
		if (commandType == CURRENT_LOAD_COMMAND)	
		{
	        // Writes a bare load element without the imageServer wrapper, then closes the stream.
	        // For example, two running commands with the default maximum give currentLoad="2"
	        // maxCapacity="15".
	        int lMax = this.getLoadMaximum();
	        
	        
	        	LOG.info("Received request for load information...");
	        	
	        	println(out, DEFAULT_PREAMBLE + 
	        			"<load " +	
	        			"currentLoad=\"" +  LOAD_COUNT + "\" " +
	        			"maxCapacity=\"" +  lMax  + "\"" +
	        			"/>");
	        	try
	        	{
					out.close();
				
	        	}
	        	catch(IOException e)
	        	{
	        		LOG.error("Trouble closing stream", e);
	        		
	        	}
	        	

	        	
	        LOG.debug("Received request for load information from gateway ("+LOAD_COUNT+ "/" + lMax+").");

        	
	        return;
		}
		
		if((xmlString!=null) && (commandType == XML_REQUEST_COMMAND) )
		{
			//begin imageserver request handling code
			try
			{
				// A new handler is made for each request, so the descriptions it collects are
				// never shared between requests.
				ISRouterCommandParser isrcp = new ISRouterCommandParser(this, username);
				isrcp.setOutputStream(out);
				ParserUtils.parseCommand(xmlString, isrcp);
	
			}
	
			catch (Exception exc)
			{
				// Any exception escaping the parse, such as an unknown node or a missing
				// capability, is logged together with the request XML. It is then sent to the
				// client as an error message.
				String msg = "Error processing XML request to router: ";
				LOG.error(msg + xmlString, exc);
	
				outputResponse(msg + exc.getMessage(), out); 
				return;
			}
			//end of ImageServer request handling code
			
		return;
		
		}
		//No XMLString error return...
		outputResponse("Error: Router received no xmlrequest parameter to parse.", out);
		try
    	{
			out.close();
		
    	}
    	catch(IOException e)
    	{
    		LOG.error("Trouble closing stream", e);
    		
    	}
		
		
	}



	
	
	/**
	 * A name containing a colon is split at the first colon: "g1:g2" looks up the top-level group
	 * "g1" and asks it for subgroup "g2". Names without a colon are looked up directly. Any
	 * exception, including a null name or a missing base group, is logged and gives null, which
	 * callers turn into their own errors.
	 */
	public FunctionGroup getFunctionGroup(String fgname)
	{
		try
		{
			// Only the first colon counts, so "a:b:c" gives base "a" and subgroup "b:c".
			int pos = fgname.indexOf(':');
			if(pos > -1)
			{
				String basegroup = fgname.substring(0, pos);
				String subgroup = fgname.substring(pos + 1);
				LOG.debug("trying to getFG: base: " + basegroup + " sub: " + subgroup);
				FunctionGroup base = FUNCTION_GROUPS.get(basegroup);
				return(base.getGroup(subgroup));
			}
			else
			{
				return(FUNCTION_GROUPS.get(fgname));
			}
		}
		catch(Exception e)
		{
			LOG.error("", e);
			return(null);
		}
	}
	




	/**
	 * Runs the command on the calling thread while holding a load permit. The finally block
	 * returns the permit whether execute returns normally or throws.
	 */
	protected ImageServerCommandResult executeCommandSynchronously(ImageServerRouterCommand isrc)
			throws RetriableException, RuntimeException
	{

		boolean done = false;
		while (!done)
		{
			try
			{
				ImageServerRouter.increaseLoadCount();
				// The loop ends only once a permit is held. An interrupt is logged and the wait
				// starts again, so the interrupt is swallowed.
				break; // break out of while loop
			}
			catch (InterruptedException e)
			{
				LOG.error("", e);

				continue;
			}
		}

		try
		{
			// The result is returned unchanged; callers cast it to the result type they expect.
			return(isrc.execute());
		}
		catch (RetriableException r)
		{
			//Synchronous retriable exceptions are passed on, not requeued.
			throw r;
		}
		finally
		{
			ImageServerRouter.decreaseLoadCount();
		}

	}

	/**
	 * Queues the command with the process manager under its source node and returns without
	 * waiting. A command without a source node is rejected.
	 */
	protected void executeCommandAsynchronously(ImageServerRouterCommand isrc) throws RuntimeException
	{
		String nodeName = null;
		nodeName = isrc.getSourceNode();

		if(nodeName == null)
		{
			throw new RuntimeException("Node name is null:  what do we do?");
		}

		
		PROCESS_MGR.process(nodeName, isrc);
		return;
	}





	/**
	 * Gets a ticket from the tracker, builds the route and queues each hop under its own source
	 * node, in the order buildRoute returns them. The client gets a move element carrying the
	 * ticket, or an err attribute on failure. A ticket of -1 means the tracker could not be
	 * reached, and nothing is queued.
	 */
	private String handleMoveCommand(ImageServerMoveCommand ismc)
	{

		
		LOG.debug("Handling move command desc: " + ismc.getDescription().toXML());
		int ticketID = -1;


		ticketID = this.tmsg.getTicketNo(ismc.getDescription().toXMLReqString());

		if (ticketID == -1)
		{
			return ("<err msg=\"can't communicate with tracker.  cannot continue.\"/>");
		}

		try
		{
			ismc.setRid(ticketID);

			List<ImageServerRouterCommand> cmds = this.routeBuilder.buildRoute(ismc, this);

			for(ImageServerRouterCommand newCmd: cmds)
			{
				this.PROCESS_MGR.process(newCmd.getSourceNode(), newCmd);
			}
		}
		catch (Exception exc)
		{
			LOG.error(
					"Error processing XML request to router: ",
					exc);

			// The exception message goes into the err attribute as it is, without escaping.
			String msg = "error: " + exc.getMessage();

			return ("<move err=\"" + msg
					+ "\"  />");
		}

		return ("<move ticket=\"" + ticketID + "\"  />");
	}

	/**
	 * Only queues each command under its own source node, in list order; nothing runs here.
	 */
	public void processCommandList(List<ImageServerRouterCommand> cmds)
	{
		for(ImageServerRouterCommand cmd: cmds)
		{
			this.PROCESS_MGR.process(cmd.getSourceNode(), cmd);
		}
		
	}

	/**
	 * Gets a ticket, resolves the source node's find implementation and queues the whole findMove
	 * command under its source node. The reply is a move element carrying the ticket, or an err
	 * attribute if any step throws.
	 */
	public String handleFindMoveCommand(ImageServerFindMoveCommand isFmc)
	{
		
		//Got findMove request, do find
		int ticketID = -1;

		ticketID = this.tmsg.getTicketNo(isFmc.getFindMoveDescription().toXMLReqString());
	
		isFmc.setRid(ticketID);
		
		
	

		try
		{
			String nname = isFmc.getFindMoveDescription().getNodeDescription().getName();
			
			LOG.debug("from node: " + nname);
			ImageServerFindMoveDescription fmd = isFmc.getFindMoveDescription();
			
			
			// Resolved from the source node's first find capability. If the node has none,
			// getFindImplementation throws and the client gets the err reply.
			fmd.setFindImplementation(getFindImplementation(fmd.getNodeDescription()));
			LOG.debug("Find implementation = " + fmd.getFindImplementation());
			this.PROCESS_MGR.process(isFmc.getSourceNode(), isFmc);
		}
		catch (Exception e)
		{
			LOG.error("Error processing", e);

			String msg = "error: " + e.getMessage();

			return ("<move err=\"" + msg
					+ "\"  />");
		}


		
		return (
				"<move ticket=\"" + ticketID
						+ "\"/>");

	}

	/**
	 * Picks the move class for a from-to pair. The source needs a moveSource capability and the
	 * target a moveTarget one, otherwise this throws. Each source capability is tried in order
	 * against every target capability, and the first pair with the same function group wins.
	 * Example: source capabilities in groups A and B with a target in group B: A finds no match, B
	 * does. The source's implementation attribute, when non-empty, names the group whose move
	 * class is returned; otherwise the shared function group is used.
	 */
	public String getMoveImplementation(ImageServerNodeDescription fromNodeDescription,
			ImageServerNodeDescription toNodeDescription) throws RuntimeException
	{
		//determine correct implementation for move


		//first check source to see if it is a source	
		
		List<ImageServerNodeCapability> sourceCaps = fromNodeDescription.getCapability(ImageServerRouter.MOVE_SOURCE);

		if(sourceCaps.size() == 0)
		{
			throw new RuntimeException("Can't move images from Node: " + fromNodeDescription.getName() + " because it is not known to be an Image Source.  Check configuration.");
			
		}

	
		List<ImageServerNodeCapability> targetCaps = toNodeDescription.getCapability(ImageServerRouter.MOVE_TARGET);


		if(targetCaps.size() == 0)
		{
			throw new RuntimeException("Can't move images to Node: " + toNodeDescription.getName() + " because it is not known to be an Image Target.  Check configuration");

		}

	

	
		//Get protocol matches
		String matchingProtocol = null;
		for(ImageServerNodeCapability source:sourceCaps)
		{

			for(ImageServerNodeCapability target: targetCaps)
			{
				if(source.getFunctionGroup().equals(target.getFunctionGroup()))
				{
					
					LOG.debug("Protocol match found: " + source.getFunctionGroup());
					if(source.getImplementation() != null && !source.getImplementation().equals(""))
					{
						matchingProtocol = source.getImplementation();
						
					}
					else
					{
						matchingProtocol = source.getFunctionGroup();
					}
					// This exits only the inner loop; the check below then exits the outer loop,
					// so the first matching source capability decides.
					break;
				}
			}
			if(matchingProtocol != null)
			{
				break;
			}
		}
		if(matchingProtocol == null)
		{
			throw new RuntimeException("No matching protocol found from: " + fromNodeDescription.getName() + " to: " + toNodeDescription.getName());
			
		}
		
	

	
		LOG.debug("Implementation protocol: " + matchingProtocol);
		String impl = null;
			
		// matchingProtocol may be a "base:sub" name, which getFunctionGroup resolves to a
		// subgroup.
		FunctionGroup mygroup = getFunctionGroup(matchingProtocol);
		
		if(mygroup == null)
		{
			throw new RuntimeException("No function group found for protocol: " + matchingProtocol);
		}
		
		
		
		impl = mygroup.getFunctionClass(ImageServerRouter.MOVE);
		LOG.debug("Found implementation class: " + impl);
		
		
		if(impl == null)
		{
			throw new RuntimeException("No implementation found for move");
			
		}

		
		 return impl;
				
	}

		/**
		 * Looks only at the node's first find capability. An empty list, or any failure reading
		 * it, is swallowed and reported as having no find capability. The group always comes from
		 * the capability's functionGroup, not its implementation attribute. The class stored in
		 * that group under the capability's name is returned.
		 */
		public String getFindImplementation(ImageServerNodeDescription fromNodeDescription) throws RuntimeException
		{
			//determine correct implementation for find
			
			ImageServerNodeCapability capability = null;
			try
			{
				capability = fromNodeDescription.getCapability(ImageServerRouter.FIND).get(0);
			}
			catch(Exception e)
			{
			
			}
			
		
			if(capability == null)
			{
				throw new RuntimeException("No find capability found for node: " + fromNodeDescription.getName());
			}
			
		
			
			FunctionGroup mygroup = getFunctionGroup(capability.getFunctionGroup());
			
			if(mygroup == null)
			{
				throw new RuntimeException("No find implementation found for functionGroup: " + capability.toXML());
			}
			
			
			
			

			
			 return (mygroup.getFunctionClass(capability.getName()));
					
		}

				/**
				 * Same lookup as for find, but for the node's first echo capability; an empty list
				 * is checked explicitly.
				 */
				public String getEchoImplementation(ImageServerNodeDescription nodeDescription)
				{
					//determine correct implementation for echo
					
					List<ImageServerNodeCapability> echoCaps = nodeDescription.getCapability(ImageServerRouter.ECHO);
					ImageServerNodeCapability capability = echoCaps.isEmpty() ? null : echoCaps.get(0);
				
					if(capability == null)
					{
						throw new RuntimeException("No echo capability found for node: " + nodeDescription.getName());
					}
					
					
					FunctionGroup mygroup = getFunctionGroup(capability.getFunctionGroup());

					if(mygroup == null)
					{
						throw new RuntimeException("No echo implementation found for functionGroup: " + capability.toXML());
					}

					


					
					
					 return (mygroup.getFunctionClass(capability.getName()));
							
				}	
				
				/**
				 * Returns null instead of throwing when the node has no moveTarget capability or
				 * its group cannot be found, so callers must handle null. A non-empty
				 * implementation attribute overrides the function group name.
				 */
				public String getMoveTargetImplementation(ImageServerNodeDescription nodeDescription)
				{
					LOG.debug("Looking for move target for: " + nodeDescription.getName());

					List<ImageServerNodeCapability> targetCaps = nodeDescription.getCapability(ImageServerRouter.MOVE_TARGET);
					ImageServerNodeCapability capability = targetCaps.isEmpty() ? null : targetCaps.get(0);
					

					if(capability == null)
					{
						return (null);
					}
					
					String fncGrpName = null;
					if(capability.getImplementation() != null && !capability.getImplementation().equals(""))
					{
						fncGrpName = capability.getImplementation();
					}
					else
					{
						fncGrpName = capability.getFunctionGroup();
					}
					FunctionGroup mygroup = getFunctionGroup(fncGrpName);
					
					if(mygroup == null)
					{
						return null;
					}
					

					
					
					 return (mygroup.getFunctionClass(capability.getName()));

				}
	

	
	


	
	/**
	 * Handles each element as the parser reaches it. find, findMove, move and dataQuery collect
	 * their details in fields across child elements and run at their end tag. echo and audit run
	 * as soon as their start tag is seen. Configuration elements update the router's shared
	 * tables. The handler belongs to one router and one username.
	 */
	private class ISRouterCommandParser extends DefaultHandler
	{

		/**
		 * These hide the outer constants of the same names. FIND is not redeclared, so comparisons
		 * use the outer one.
		 */
		private static final String FIND_MOVE = "findMove";
		private static final String MOVE = "move";
		private static final String ECHO = "echo";
		/**
		 * Descriptions being built. The child elements targetNode, image and param add to
		 * whichever of these are non-null. They stay set after their request has run.
		 */
		private ImageServerFindDescription isfd = null;

		private ImageServerFindMoveDescription isFmd = null;
		private ImageServerMoveDescription ismd = null;
		private ImageServerNodeDescription isnd = null;
		private ImageServerDataQueryDescription dqdesc = null;
		private ImageServerRouter router = null;
		
		private String username = null;
		/**
		 * Stack of open functionGroup elements. The top entry receives function elements and
		 * nested groups.
		 */
		private Stack<FunctionGroup> fgstack = null;
		/**
		 * The last cluster element's name. It is used for nodes that do not give their own cluster
		 * and stays set for the rest of the document.
		 */
		private String currentCluster;
		private OutputStream out;
	
		public ISRouterCommandParser(ImageServerRouter r, String username)
		{
			this.router = r;
			this.username = username;
			fgstack = new Stack<FunctionGroup>();
			
		}
		
		public void setOutputStream(OutputStream out)
		{
			this.out = out;
		}

		/**
		 * Two if chains run one after the other: the first handles requests and their child
		 * elements, the second handles configuration. Each element name matches at most one branch
		 * in total.
		 */
		public void startElement(String uri, String localname, String qname,
				Attributes attr)
		{
			if (localname.compareTo(FIND) == 0)
			{
				this.isfd = new ImageServerFindDescription(attr
						.getValue("patientID"));
				
				// A find is always marked synchronous. Each optional attribute is applied only
				// when present and non-empty, and a date that cannot be parsed becomes null
				// through safeParseDate.
				this.isfd.setSynchronous(true);
				if ((attr.getIndex("modality") != -1) && !attr.getValue("modality").equals(""))
				{
					this.isfd.setModality(attr.getValue("modality"));
				}
				if ((attr.getIndex("startDate") != -1) && !attr.getValue("startDate").equals(""))
				{
					this.isfd.setStartDate(safeParseDate(attr
							.getValue("startDate")));
				}
				if ((attr.getIndex("endDate") != -1) && !attr.getValue("endDate").equals(""))
				{
					this.isfd.setEndDate(safeParseDate(attr.getValue("endDate")));
				}
				if ((attr.getIndex("scope") != -1) && !attr.getValue("scope").equals(""))
				{
					this.isfd.setResultScope(attr.getValue("scope"));
				}
				if ((attr.getIndex("compression") != -1) && !attr.getValue("compression").equals(""))
				{
					this.isfd.setCompression(attr.getValue("compression"));
				}
				if ((attr.getIndex("additionalData") != -1) && !attr.getValue("additionalData").equals(""))
				{
					this.isfd.setAdditionalData(attr.getValue("additionalData"));
				}
				
				
				// The node must be known. A null name makes getNodeDescription throw, and an
				// unknown name makes getFindImplementation throw, which ends the request.
				String nodeName = attr.getValue("node");
	
	
				this.isfd.setNodeDescription(getNodeDescription(nodeName));
	
				this.isfd.setImplementation(getFindImplementation(getNodeDescription(nodeName)));
				
			

			}
			else if(localname.compareTo(ECHO) == 0)
			{
					// echo runs right here, on the parser's thread and under a load permit, before
					// its end tag arrives.
					String nodeName = attr.getValue("nodeName");

					ImageServerEchoDescription ised = new ImageServerEchoDescription(nodeName);
	
					
					ImageServerNodeDescription nodedesc = router.getNodeDescription(nodeName);

					if(nodedesc == null)
					{
						throw new RuntimeException("No node description found for name: " + nodeName);
					}
					
					ised.setImplementation(router.getEchoImplementation(nodedesc));
					
					ImageServerEchoCommand isec = new ImageServerEchoCommand(ised, router, out);

					
					// The echoed node is both the source and the final destination.
					isec.setSourceNode(nodeName);
					isec.setFinalDestination(nodeName);
	
					
					
					//echo is always run synchronously
					LOG.info("Echo request received and command is being executed...");

					executeCommandSynchronously(isec);
	
							
			}
			else if (localname.compareTo(MOVE) == 0)
			{
				// A move only collects data here. Targets, images and params come from child
				// elements, and routing happens at the end tag. Compression is set even when
				// absent, in which case it is null.
				this.ismd = new ImageServerMoveDescription(attr
						.getValue("fromPACSNode"));
				ismd.setUsername(this.username);
				ismd.setCompression(attr.getValue("compression"));
				LOG.info("Move request received ...");
			}
			else if (localname.compareTo(FIND_MOVE) == 0)
			{
				
				
				this.isFmd = new ImageServerFindMoveDescription(attr
						.getValue("patientID"));
				this.isFmd.setUsername(this.username);
				if ((attr.getIndex("modality") != -1) && !attr.getValue("modality").equals(""))
				{
					this.isFmd.setModality(attr.getValue("modality"));
				}
				if ((attr.getIndex("startDate") != -1) && !attr.getValue("startDate").equals(""))
				{
					this.isFmd.setStartDate(new Date(DateHelper.getDate(attr
							.getValue("startDate")).getTime()));
				}
				if ((attr.getIndex("endDate") != -1) && !attr.getValue("endDate").equals(""))
				{
					this.isFmd.setEndDate(new Date(DateHelper.getDate(attr
							.getValue("endDate")).getTime()));
				}
				if ((attr.getIndex("scope") != -1) && !attr.getValue("scope").equals(""))
				{
					this.isFmd.setResultScope(attr.getValue("scope"));
				}
				String nodeName = attr.getValue("node");
	
				// The node is only looked up here; its find implementation is resolved later, in
				// handleFindMoveCommand.
				this.isFmd.setFromNode(nodeName);
				LOG.debug("parse got node : " + nodeName);
				ImageServerNodeDescription nodeDesc = getNodeDescription(nodeName);
				LOG.debug("parse got node desc : " + nodeDesc);
	
				this.isFmd.setNodeDescription(nodeDesc);
				LOG.info("FindMove request received ...");
			}
			else
				// auditcommand
				if (localname.compareTo("audit") == 0)
				{
					// Forwards the ticket and command to the tracker and writes the reply wrapped
					// by outputResponse, which also closes the stream.
					String resp = tmsg.sendAuditMessage(
							attr.getValue("ticket"),
							attr.getValue("command"));
					
					
					LOG.info("Router gets back audit result from tracker.");
					
					//Send this response back from router.
					outputResponse(resp, out);

				}
				else if (localname.compareTo("targetNode") == 0)
				{
	
					// If both a move and a findMove have been seen in this document, the target is
					// added to both.
					if (this.ismd != null)
					{
						this.ismd.addTargetNode(attr
								.getValue("toPACSNode"));
					}
	
					if (this.isFmd != null)
					{
						this.isFmd.addTargetNode(attr
								.getValue("toPACSNode"));
					}
				}
				else
					if (localname.compareTo("image") == 0)
					{
						// The same key and scope become a target image for a move or a requested
						// UID for a find.
						if (this.ismd != null)
						{
							this.ismd.addTargetImage(attr
									.getValue("key"), attr
									.getValue("scope"));
						}
						if (this.isfd != null)
						{
							this.isfd.addRequestedUID(attr.getValue("key"), attr.getValue("scope"));
							
							
						}
	
					}
	
					else if (localname.compareTo("param") == 0)
					{
						// A param without both a name and a value is ignored.
						if ((attr.getValue("name") != null) && (attr.getValue("value") != null))
						{
							if (this.ismd != null)
							{
								this.ismd.addParameter(attr.getValue("name"), attr
										.getValue("value"));
							}
							if (this.dqdesc != null)
							{
								this.dqdesc.addParam(attr.getValue("name"), attr
										.getValue("value"));
							}
						}
					}
					else
						if (localname.compareTo("dataQuery") == 0)
						{
							// Only collects here. Params follow as child elements, and the query
							// runs synchronously at its end tag.
							this.dqdesc = new ImageServerDataQueryDescription(attr.getValue("site"));
							
							LOG.info("Got new data query: " + this.dqdesc.toXML());

						}
	
			// This second chain is checked for every element, after the request chain above.
			if (localname.compareTo("cluster") == 0)
			{
				this.currentCluster = attr.getValue("name");
			}
			else if (localname.compareTo("addPACSNode") == 0
					|| localname.compareTo("pacsNode") == 0)
			{
				String nodeName = attr.getValue("name");

				// Port goes through getSafeInt, so a missing or non-numeric port becomes -1. The
				// same holds for concurrency below.
				this.isnd = new ImageServerNodeDescription(nodeName, attr
						.getValue("displayName"), attr
						.getValue("ipAddress"), getSafeInt(attr.getValue("port")), attr
						.getValue("aeTitle"), attr.getValue("askingAETitle"), attr.getValue("url"));

					// A cluster attribute on the node takes precedence. Otherwise the enclosing
					// cluster name is used, which is null if no cluster element has appeared yet.
					if(attr.getValue("cluster") != null)
					{
					
						this.isnd.setCluster(attr.getValue("cluster"));
					}
					else
					{
					
						
						this.isnd.setCluster(this.currentCluster);
					}
					
					String retryPattern = attr.getValue("retry");
					int concurrency = getSafeInt(attr.getValue("concurrency"));

					// The node is registered with the process manager at its start tag, but it
					// enters PACS_NODES only at its end tag, after its capabilities have been
					// read.
					synchronized(PROCESS_MGR)
					{
						PROCESS_MGR.addNode(nodeName, concurrency, retryPattern);
					}
			}
			else if (localname.compareTo("nodeAware") == 0)
			{
				// nodeAware and capability change isnd, the node most recently started, so they
				// belong inside a node element. Before any node, isnd is null.
				this.isnd.setNodeAware(attr.getValue("cluster"), attr.getValue("node"));
				LOG.debug("aware cl:" + attr.getValue("cluster") + " n:" + attr.getValue("node"));
			}
			else if (localname.compareTo("capability") == 0)
			{


				ImageServerNodeCapability cap = new ImageServerNodeCapability(attr
						.getValue("name"), attr
						.getValue("functionGroup"));
				
				// The implementation attribute may be absent, which leaves it null. Move lookups
				// treat null or empty as "use the function group".
				cap.setImplementation(attr.getValue("implementation"));
				
				if(null != attr.getValue("implementation") )
				{
					cap.setImplementation(attr.getValue("implementation"));
				}
				this.isnd.addCapability(cap);
			}
			else
				if (localname.compareTo("removePACSNode") == 0)
				{

					String nodeName = attr.getValue("name");

					LOG.info("PACS node removal command received for: "
							+ nodeName);
					
					// The node table, process manager and cluster index are all updated under the
					// PACS_NODES lock, the same lock the node end tag holds when adding.
					synchronized(ImageServerRouter.PACS_NODES)
					{
						ImageServerRouter.PACS_NODES.remove(nodeName);
						ImageServerRouter.PROCESS_MGR.removeNode(nodeName);
						ImageServerRouter.CLUSTER_INDEX.remove(nodeName);
					}



				}
				else
					if (localname.compareTo("pacsArchive") == 0)
					{
						String pacsName = attr.getValue("name");
						
						String nodeName = attr.getValue("nodeName");
						
						ImageServerArchiveDescription isad = new ImageServerArchiveDescription(pacsName, nodeName);
						
						synchronized(ImageServerRouter.PACS_ARCHIVES)
						{
							if(!ImageServerRouter.PACS_ARCHIVES.containsKey(pacsName))
							{
								ImageServerRouter.PACS_ARCHIVES.put(pacsName, isad);
							}
						}
						
						LOG.info("Router received new PACS archive information: " + pacsName);
					}
					else if(localname.compareTo("function") == 0)
					{
						// peek throws EmptyStackException if the function element is not inside a
						// functionGroup.
						FunctionGroup currfg = fgstack.peek();
						currfg.setFunction(attr.getValue("name"), attr.getValue("class"));
					}
					else if(localname.compareTo("functionGroup") == 0)
					{
						// A group is pushed at its start tag and attached to its parent, or to
						// FUNCTION_GROUPS, at its end tag. This is how XML nesting becomes group
						// nesting.
						FunctionGroup currFg = new FunctionGroup(attr.getValue("name"));
						currFg.setDefaultGroupName(attr.getValue("default"));
						fgstack.push(currFg);
						
					}
					else if(localname.compareTo("tracker") == 0)
					{	
						// Takes effect at once for this router and the process manager, so any
						// later ticket request in the same document uses the new tracker. A bad
						// port becomes -1.
						String trackerName = attr.getValue("name");
						String  ipAddress = attr.getValue("ipAddress");
						String servlet = attr.getValue("servlet");
						int portNumber = getSafeInt(attr.getValue("port"));
						
						ImageServerTrackerDescription istd = new ImageServerTrackerDescription(trackerName, ipAddress, servlet, portNumber);
						//servlet parameter name is fixed
						istd.setServletParam("xmlRequest");
						LOG.debug("Setting tracker with: " + ipAddress + ":" + portNumber);
						setTrackerMessaging(new HTTPImageServerTrackerMessaging(istd));
						
						
						
					}
					else if(localname.compareTo("dataService") == 0)
					{
						
						ImageServerDataServiceDescription dsdesc = new ImageServerDataServiceDescription(attr.getValue("name"), attr.getValue("class"));
						
						synchronized(DATA_SERVICES)
						{
							// Done under the table's lock, so anyone else who locks the table sees
							// either the old service or the new one.
							DATA_SERVICES.remove(dsdesc.getName());
							DATA_SERVICES.put(dsdesc.getName(), dsdesc);
						}

						LOG.info("Router received new data service: " + dsdesc.toXML());

						
					}
					
			
					


		}

		/**
		 * Returns null instead of throwing when the value is null or cannot be parsed; the error
		 * is logged.
		 */
		private Date safeParseDate(String value)
		{
			try
			{
				return(new Date(DateHelper.getDate(value).getTime()));
				
			}
			catch(Exception e)
			{
				LOG.error("Blowup", e);
				return(null);
				
			}
		}

		public void endElement(String uri, String localname, String qname)
		{
			if (localname.compareTo(MOVE) == 0)
			{
				// The reply is the element name followed by handleMoveCommand's fragment, for
				// example "End of move: <move ticket="42"  />".
				ImageServerMoveCommand ismc = new ImageServerMoveCommand(
						this.ismd, router, out);
				String cmdresp = handleMoveCommand(ismc);
				outputResponse("End of " + localname + ": " + cmdresp, out);
				
			}
			else if (localname.compareTo(FIND) == 0)
			{
				// Runs synchronously. The queried node is both the source and the final
				// destination.
				String nodeName = this.isfd.getNodeDescription().getName();
				
				ImageServerFindCommand isfc = new ImageServerFindCommand(this.isfd, out);
				isfc.setRouter(this.router);
				
				isfc.setSourceNode(nodeName);
				isfc.setFinalDestination(nodeName);
				executeSynchronousFind(nodeName, isfc);
			}
			else if (localname.compareTo(FIND_MOVE) == 0)
			{
				//Got findMove request, do find
				LOG.debug("handling findMove");
				
				
				
				// The command is given no output stream; the client receives only the ticket reply
				// written below.
				ImageServerFindMoveCommand isFmc = new ImageServerFindMoveCommand(this.isFmd, router, null, routeBuilder);

				String cmdresp = handleFindMoveCommand(isFmc);
			
				outputResponse("End of " + localname + ": " + cmdresp, out);
				

			}
			else if (localname.compareTo("addPACSNode") == 0
					|| localname.compareTo("pacsNode") == 0)
			{
				synchronized(ImageServerRouter.PACS_NODES)
				{
					// An existing entry with the same name is replaced, and CLUSTER_INDEX.addNode
					// is called for both new and replaced nodes.
					Object o = PACS_NODES.get(this.isnd.getName());
					if(o != null)
					{
						PACS_NODES.remove(this.isnd.getName());
					}
					PACS_NODES.put(this.isnd.getName(), this.isnd);
					
					CLUSTER_INDEX.addNode(this.isnd);

					
					
				}
				LOG.info("New PACS node information received from gateway: "
						+ this.isnd.getName() + " cluster: " + this.isnd.getCluster());
			}
			else if(localname.compareTo("functionGroup") == 0)
			{
				// If another group is still open, the finished group becomes its subgroup;
				// otherwise it is stored as top level. Example: group "a" containing group "b"
				// makes "b" a subgroup of "a", which is stored under "a" and reached as "a:b".
				FunctionGroup currfg = fgstack.pop();
				
				try
				{
					FunctionGroup parent = fgstack.peek();
					
					parent.addGroup(currfg);
					
				}
				catch(EmptyStackException es)
				{
					//Last on the stack...
					FUNCTION_GROUPS.put(currfg.getName(), currfg);
					
					
				}
				
			}
			else if(localname.compareTo("dataQuery") == 0)
			{
			
				
				LOG.info("Executing data query command");
				// Runs on the parser's thread under a load permit. dqdesc stays set, so later
				// param elements in the same document are still added to it.
				ImageServerDataQueryCommand dqcmd = new ImageServerDataQueryCommand(dqdesc, router, out);
				
				executeCommandSynchronously(dqcmd);
				

			}
		}



	}


	/**
	 * Writes the declaration, opening root tag, a router element with this router's name, the
	 * message and the closing tag, then flushes and closes the stream. A null stream is only
	 * logged.
	 */
	protected void outputResponse(String message, OutputStream out) {

		if(out != null)
		{
			println(out, DEFAULT_PREAMBLE);
			println(out, DEFAULT_RESPONSE_START);
			println(out, "  <router name=\"" + getRouterName() + "\"/>");
			println(out, message);
			println(out,DEFAULT_RESPONSE_END);
			try
			{
				out.flush();
				
				out.close();
			
			}
			catch(IOException e)
			{
				LOG.error("Trouble closing stream", e);
			}
		}
		else
		{
			LOG.error("HTTP servlet response object null, no output response.");
		}
	}
	
	/**
	 * Any failure, including a null string, gives -1. For example, "8" becomes 8 and "x" becomes
	 * -1. The result is returned boxed.
	 */
	private Integer getSafeInt(String idstring)
	{
		int i = -1;
		try
		{
			i = (Integer.valueOf(idstring)).intValue();
		
		}catch(Exception ex){}
		return (i);
	}
	
	
	
	/**
	 * Ticket request body for a synchronous find that names the source node; the attribute name
	 * comes from Constants.TrkrConst.
	 */
	public String toXMLReqString(ImageServerNodeDescription ndesc){
		return "<request " + 
		Constants.TrkrConst.FROM + "=\"" + ndesc.getName() + "\" " +
		"description=\"This is a find request.\">" + 
		"</request>"; 
	}
	
	/**
	 * Asks the tracker for a ticket, runs the find under a load permit, then sends the tracker a
	 * find status element built around that ticket. On success it adds the number of studies found
	 * and the result status. A RuntimeException adds status ERR, is reported to the tracker and is
	 * then rethrown so the request fails.
	 */
	private void executeSynchronousFind(String nodeName, ImageServerFindCommand isfc)
	{
		//lookup ticket...
		
		int ticketID = -1;
		
		ImageServerFindDescription fdesc = isfc.getFindDescription();
		
		ticketID = this.tmsg.getTicketNo(this.toXMLReqString(fdesc.getNodeDescription()));
		LOG.info("Find request received and command is being executed...");
		// The ticket is used as returned, -1 included. The current and end attributes both name
		// the queried node.
		String findstatus = "<find "+							
		"synchronous=\"true\" " +
		Constants.TrkrConst.REQID + "=\"" + ticketID + "\" " +
		Constants.TrkrConst.CUR + "=\"" + nodeName + "\" " +  
		Constants.TrkrConst.END + "=\"" + nodeName + "\"";
		
		try
		{
			
			ImageServerCommandResult cres = 
				executeCommandSynchronously(isfc);
			
			
			// The cast requires a find result. Any other result type throws ClassCastException, a
			// RuntimeException, which takes the ERR path below.
			ImageServerFindResult fres = (ImageServerFindResult) cres;
			LOG.debug("Find request result: " + fres.getStatus());
			findstatus +=  " "+
					
			Constants.TrkrConst.IMGFOUND +"=\"" + (fres.getStudies()).size() + 
			"\" "+Constants.TrkrConst.STATUS + "=\"" + 
			fres.getStatus() +
			"\"/>";
			LOG.debug("Sending synchronous find result string to tracker: \n" + findstatus);
			tmsg.sendTrackerMessage(findstatus);
			
		}
		catch (RuntimeException e)
		{
		
			findstatus +=  " status=\"ERR\"/>";
			LOG.debug("Sending synchronous find result string to tracker: \n" + findstatus);

			tmsg.sendTrackerMessage(findstatus);
			throw(e);

		}
		
		
		
		
	}

	/**
	 * Writes the string in the platform default charset followed by a newline. Write errors are
	 * logged, not thrown.
	 */
	private void println(OutputStream out, String string)
	{
		 try
		{
			out.write(string.getBytes());
			out.write('\n');
			
		
		}
		catch(IOException e)
		{
			LOG.error("Trouble writing string", e);
		}
		
	}
	
	/**
	 * Sends two gateway messages in order: first a registration with this router's name, address,
	 * servlet and port, then a pullConfig request naming the router.
	 */
	private void pullConfigInfo(){
		
		if(this.gmsg == null){
			this.gmsg = new HTTPImageServerGatewayMessaging();
		}
		
		ImageServerRouterDescription rdesc = new ImageServerRouterDescription(this.routerConfig.getRouterName(), this.routerConfig.getIPAddress(), this.routerConfig.getServlet(), this.routerConfig.getPort());
		
		LOG.info("Registering ourself with gateway: " + this.routerConfig.getGatewayIP() + ":" + this.routerConfig.getGatewayPort() + "/" + this.routerConfig.getGatewayServletPath() + "?" + this.routerConfig.getGatewayServletParam() + "=" + rdesc.toXMLString());
		this.gmsg.sendGatewayMessage(rdesc.toXMLString(), this.routerConfig.getGatewayIP(), String.valueOf(this.routerConfig.getGatewayPort()), this.routerConfig.getGatewayServletPath(), this.routerConfig.getGatewayServletParam());
		
		
		String pullXML = "<pullConfig router=\"" + this.routerConfig.getRouterName() + "\"/>";
		
		LOG.info("Pulling config info: " + pullXML);
		this.gmsg.sendGatewayMessage(pullXML, this.routerConfig.getGatewayIP(), String.valueOf(this.routerConfig.getGatewayPort()), this.routerConfig.getGatewayServletPath(), this.routerConfig.getGatewayServletParam());
		LOG.info("Sent config pull");
		
		
		
	}
	
	




}
