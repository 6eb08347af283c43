/*
 * Keeps the gateway's registry of routers, PACS nodes, archives, trackers, function groups and
 * data services. It fills the registry by SAX-parsing XML from a config file or a URL-encoded
 * request, and pushes changes to routers as XML messages. Parsing hands each element to
 * ImageServerGatewayHandler, which calls back into the add and remove methods here. Most of these
 * update the shared ImageServerGatewayConfig and then broadcast through the
 * ImageServerRouterMessaging given at construction. The class also picks a router by load ratio,
 * answers a pull request by sending one router the whole registry, and renders the node list and
 * full configuration as XML.
 */
package imageserver.gateway;

import imageserver.model.FunctionGroup;
import imageserver.model.ImageServerArchiveDescription;
import imageserver.model.ImageServerDataServiceDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.model.ImageServerRouterDescription;
import imageserver.model.ImageServerTrackerDescription;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.SAXParser;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import utility.xml.SAXParserPool;

public class ImageServerGateway
{

    /**
     * Configuration for this gateway
     */
    private ImageServerGatewayConfig gatewayConfig;

    /**
     * The router messaging interface
     */
    private ImageServerRouterMessaging routerMessaging;

    /**
     * Determines the default configuration file to be used, when no configuration file is specified.
     */
    private static final String DEFAULT_CONFIG = new String("config/imageGatewayConfig.xml");

    /**
     * Specifies the default prefix used for messages that need an xml header. Typically used for messages that are
     * broadcast to the routers.
     */
    private static final String DEFAULT_PREAMBLE = new String("<?xml version=\"1.0\"?>\n");

    private static Logger LOG = Logger.getLogger(ImageServerGateway.class);

    /**
     * Constructor for the Gateway.
     * 
     * @param configFilePath
     * @param routerMessaging
     */
    public ImageServerGateway(String configFilePath, ImageServerRouterMessaging routerMessaging)
    {
        // The config must exist before parsing, because parsed elements write into it. Building it
        // also starts the load check and node check timers, each first running after 90000 ms and
        // then every 90000 ms.
        gatewayConfig = new ImageServerGatewayConfig(this);
        // Set before processConfigFile because parsed elements such as addPACSNode broadcast
        // through this messaging interface.
        this.routerMessaging = routerMessaging;
        // Reading and parsing errors are logged inside processConfigFile, so construction still
        // succeeds and holds whatever was registered before the failure.
        processConfigFile(configFilePath);
        LOG.info("Gateway initialized...");
    }
    
    /**
     * Uses a config built elsewhere and parses no file, so the registry starts with whatever that
     * config already holds.
     */
    public ImageServerGateway(ImageServerGatewayConfig gatewayConfig, ImageServerRouterMessaging routerMessaging)
    {
        this.gatewayConfig = gatewayConfig;
        this.routerMessaging = routerMessaging;
        LOG.info("Gateway initialized...");
    }

    /**
     * Adds a PACS node to this gateway and broadcasts the PACS node information to all routers.
     * 
     * @param isnd
     */
    public void addPACSNode(ImageServerNodeDescription isnd)
    {
        // The node is stored before the broadcast, and only routers already registered receive it.
        // In a config file, routers declared after a node never get that node's addPACSNode
        // message.
        gatewayConfig.addPACSNode(isnd);
        routerBroadcast(DEFAULT_PREAMBLE + isnd.toXMLString("addPACSNode"));
        LOG.info("New PACS node information broadcast to all routers.");
    }

    /**
     * Adds the specified router to the gateway.
     * 
     * @param isrd
     */
    public void addRouter(ImageServerRouterDescription isrd)
    {
        gatewayConfig.addRouter(isrd);
        LOG.info("Gateway received new router information: " + isrd.getName());
    }

    /**
     * Adds the specified PACS archive to the gateway and broadcasts it to all routers.
     * 
     * @param pacsName
     * @param nodeName
     */
    public void addPACSArchive(String pacsName, String nodeName)
    {
        ImageServerArchiveDescription ardesc = new ImageServerArchiveDescription(pacsName, nodeName);
        gatewayConfig.addPACSArchive(ardesc);
        // The config skips an archive whose name is already present, but this broadcast is still
        // sent for it.
        routerBroadcast(DEFAULT_PREAMBLE + ardesc.toXML());
        LOG.info("Gateway received new PACS archive information: " + pacsName);
    }

    /**
     * Removes the specified PACS node from the gateway and broadcasts a 'remove speficied node' command to all routers.
     * 
     * @param nodeName
     */
    public void removePACSNode(String nodeName)
    {
        gatewayConfig.removePACSNode(nodeName);
        // Removing an unknown name leaves the node map unchanged, and the remove message is
        // broadcast either way.
        routerBroadcast(DEFAULT_PREAMBLE + "<removePACSNode name=\"" + nodeName + "\"/>");
        LOG.info("PACS node removal command received and broadcast to all routers for update.");
    }

    /**
     * Builds the current PACS archive list message; the message is not sent.
     */
    public void broadcast()
    {
        LOG.info("Updating routers with PACS archive list...");
        StringBuffer sb = new StringBuffer();
        sb.append(DEFAULT_PREAMBLE + "<pacsArchives>\n");

        // n is read once, so the loop covers the archives present at the start while fetching the
        // list again on each pass.
        int n = gatewayConfig.getPACSArchives().size();
        for (int loop = 0; loop < n; loop++)
        {
            sb.append("  <pacsArchive name=\"" + gatewayConfig.getPACSArchives().get(loop).toXML() + "\"/>\n");
        }
        sb.append("</pacsArchive>");
    }

    /**
     * Processes a URL-encoded gateway request String.
     * 
     * @param xmlString
     */
    public void processGatewayRequestString(String xmlString)
    {
        try
        {
            // The request arrives URL-encoded, so it is decoded as UTF-8 before parsing; for
            // example %3C becomes <.
            StringReader sr = new StringReader(URLDecoder.decode(xmlString, "UTF-8"));
            InputSource is = new InputSource(sr);

            // Any failure, including the RuntimeException the handler raises for a bad element, is
            // caught below and only logged, so elements handled before the failure stay applied.
            handleConfiguration(is);
            sr.close();
        } catch (Exception e)
        {
            ImageServerGateway.LOG.error("Error processing XML request to gateway: " + xmlString, e);
        }
    }

    /**
     * ***************************************************************************** *****Configuration stuff starts
     * here *****************************************************************************
     */

    /**
     * Processes the specified configuration file.
     * 
     * @param filePath
     */
    private void processConfigFile(String filePath)
    {
        String configFile = null;
        try
        {
            // A null path falls back to DEFAULT_CONFIG, a relative path resolved against the
            // working directory.
            configFile = ((filePath == null) ? DEFAULT_CONFIG : filePath);

            LOG.debug("Using config file path of: " + configFile);
            File f = new File(configFile);
            // The existence check is only logged; a missing file surfaces as FileNotFoundException
            // from the stream below.
            LOG.debug("File exists: " + " : " + f.exists());

            InputStream is = new FileInputStream(configFile);
            InputSource aSource = new InputSource(is);

            handleConfiguration(aSource);
            is.close();
        } catch (FileNotFoundException exc)
        {
            LOG.error("Specified filename could not be accessed: " + configFile, exc);
        } catch (Exception exc)
        {
            LOG.error("Error attempting to parse file for configuration: " + configFile, exc);
        }
    }

    /**
     * Processes config file
     * 
     * @param is
     * @throws SAXException
     * @throws IOException
     */
    private void handleConfiguration(InputSource is) throws SAXException, IOException
    {
        // A new handler per parse keeps state such as the open node and the function group stack
        // from carrying over between documents.
        ImageServerGatewayHandler isgh = new ImageServerGatewayHandler(this);

        // The parser is borrowed from a shared pool and handed back once parse returns.
        SAXParser requestParser = SAXParserPool.getSAXParser();
        requestParser.parse(is, isgh);
        SAXParserPool.releaseSAXParser(requestParser);
    }

    /**
     * Chooses a router. Based on load.
     * 
     * @return
     */
    public ImageServerRouterDescription chooseRouter()
    {
        ImageServerRouterDescription isrd = null;

        double minLoadBalance = 10;

        if (gatewayConfig.getRouters() != null)
        {
            for (ImageServerRouterDescription aRouter : gatewayConfig.getRouters().values())
            {
                // Load is compared as a fraction of capacity, so routers of different sizes are
                // weighed on one scale.
                double routerLoad = aRouter.getLoad() / aRouter.getMaxCapacity();
                // The isrd == null test takes the first router whatever its ratio. Later routers
                // replace it only when strictly lower, so ties keep the one met first in the
                // Hashtable's iteration order. For example, ratios 0.5 then 0.2 select the second
                // router.
                if (routerLoad < minLoadBalance || isrd == null)
                {
                    minLoadBalance = routerLoad;
                    isrd = aRouter;
                }
            }

            // Reached only when the router table is empty, since the first router seen always sets
            // isrd.
            if (isrd == null)
            {
                LOG.warn("No router selected because no routers configured.");
                return null;
            }
            // The chosen router's load is raised at once so the next call sees it; the periodic
            // load check is given the same routers table.
            isrd.incrementLoad();

            LOG.debug("Router " + isrd.getName() + " selected (" + "total: " + gatewayConfig.getRouters().size() + ")");
            return isrd;
        }
        return null;
    }

    /**
     * Sends a message to all routers.
     * 
     * @param message
     */
    public void routerBroadcast(String message)
    {
        // Each router is sent the message in turn, and a false result from sendAsyncRouterMessage
        // is not checked here.
        for (ImageServerRouterDescription isrd : gatewayConfig.getRouters().values())
        {
            sendAsyncRouterMessage(isrd, message);
        }
    }

    /**
     * Sends an async message to the given router
     * 
     * @param isrd
     * @param message
     * @return
     */
    public boolean sendAsyncRouterMessage(ImageServerRouterDescription isrd, String message)
    {
        return routerMessaging.sendAsyncRouterMessage(isrd, message);
    }
    
    /**
     * Sends a message to the given router
     * 
     * @param isrd
     * @param message
     * @return
     */
    public String sendRouterMessage(ImageServerRouterDescription isrd, String message)
    {
        return routerMessaging.sendRouterMessage(isrd, message);
    }

    /**
     * Get a list of available nodes.
     * 
     * @return
     */
    public List<ImageServerNodeDescription> getAvailableNodes()
    {
        // Copying into a new list lets the sort run without reordering the config's Hashtable.
        ArrayList<ImageServerNodeDescription> nodes = new ArrayList<ImageServerNodeDescription>();
        nodes.addAll(gatewayConfig.getPACSNodes().values());
        Collections.sort(nodes, new Comparator<ImageServerNodeDescription>()
        {
            @Override
            public int compare(ImageServerNodeDescription d1, ImageServerNodeDescription d2)
            {
                //first compare cluster names
                String c1 = d1.getCluster();
                String c2 = d2.getCluster();
                // Clusters are ordered by case-sensitive compareTo, while names within a cluster
                // are compared in upper case, so "alpha" sorts before "Beta" in the same cluster.
                if (!c1.equals(c2))
                    return c1.compareTo(c2);

                //then compare node names
                return d1.getName().toUpperCase().compareTo(d2.getName().toUpperCase());
            }
        });
        return nodes;
    }

    /**
     * Returns the current XML for the node list. TODO: Should have a "nodes" root entity as it used by find scu
     * 
     * @return
     */
    public String getAvailableNodesXML()
    {
        // The sorted list keeps each cluster's nodes together, which getNodesOnlyXML needs to open
        // each cluster element once.
        List<ImageServerNodeDescription> nodes = getAvailableNodes();

        StringBuffer sb = new StringBuffer();
        sb.append("<gateway name=\"" + gatewayConfig.getHostName() + "\" ip=\"" + gatewayConfig.getIpAddress() + "\" >\n");
        getNodesOnlyXML(nodes, sb);
        sb.append("\n</gateway>\n");
        return sb.toString();
    }

    /**
     * Expects nodes grouped by cluster. Clusters A, A, B give one A element holding two nodes and
     * one B element, while A, B, A would open A twice. An empty list writes only the empty nodes
     * element.
     */
    private void getNodesOnlyXML(List<ImageServerNodeDescription> nodes, StringBuffer sb)
    {
        String currentCl = null;
        sb.append("   <nodes>\n");
        boolean begin = true;
        for (ImageServerNodeDescription d : nodes)
        {
            // The first node sets the current cluster, and its element is opened below.
            if (currentCl == null)
            {
                //handle weird case when user got config with nodes and without clusters
                currentCl = d.getCluster();
                begin = true;
            }
            else  if (!currentCl.equals(d.getCluster()))
            {
                // A new cluster name closes the element the previous nodes went into before the
                // new one is opened.
                currentCl = d.getCluster();

                //close old cluster and then open new
                sb.append("     </cluster>\n");
                begin = true;
            }
            
            if (begin)
            {
                sb.append("     <cluster name=\"").append(currentCl).append("\">\n");
                begin = false;
            }
            sb.append(d.toXMLString()).append("\n");
        }
        // only close a cluster element if one was opened
        if (!nodes.isEmpty())
        {
            sb.append("     </cluster>\n");
        }
        sb.append("   </nodes>\n");
    }

    /**
     * Writes routers, data services, trackers, archives, function groups and then the sorted node
     * list inside one gateway element. Trackers and function groups have no enclosing element of
     * their own.
     */
    public String getConfigurationXML()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<gateway host=\"" + gatewayConfig.getHostName() + "\" ip=\"" + gatewayConfig.getIpAddress() + "\" >\n");
        sb.append("   <routers>\n");
        for (ImageServerRouterDescription rd : gatewayConfig.getRouters().values())
        {
            sb.append(rd.toXMLString()).append("\n");
        }
        sb.append("   </routers>\n");

        sb.append("   <dataServices>\n");
        for (ImageServerDataServiceDescription dsd : gatewayConfig.getDataServices().values())
        {
            sb.append(dsd.toXML());
        }
        sb.append("   </dataServices>\n");

        for (ImageServerTrackerDescription td : gatewayConfig.getTrackers())
        {
            sb.append(td.toXMLString());
            sb.append("\n");
        }

        sb.append("   <archvies>\n");
        for (ImageServerArchiveDescription a : gatewayConfig.getPACSArchives())
        {
            sb.append(a.toXML()).append("\n");
        }
        sb.append("   </archvies>\n");

        for (FunctionGroup fg : gatewayConfig.getFunctionGroups())
        {
            sb.append(fg.toXML());
            sb.append("\n");
        }

        // Uses the same node writer as getAvailableNodesXML, so the nodes section has the same
        // cluster grouping.
        getNodesOnlyXML(getAvailableNodes(), sb);

        sb.append("\n</gateway>\n");

        return sb.toString();
    }

    /**
     * Gets the gatewayConfig.
     * 
     * @return
     */
    public ImageServerGatewayConfig getGatewayConfig()
    {
        return gatewayConfig;
    }

    public void addFunctionGroup(FunctionGroup currfg)
    {
        // Here the broadcast goes out before the group is stored, the reverse of the order used
        // for nodes and archives.
        routerBroadcast(DEFAULT_PREAMBLE + currfg.toXML());
        gatewayConfig.addFunctionGroup(currfg);
        LOG.info("New Function Group information broadcast to all routers.");
    }

    public void addTracker(ImageServerTrackerDescription istd)
    {
        LOG.info("New Tracker information broadcast to all routers.");
        gatewayConfig.addTracker(istd);
        // The tracker message is sent without DEFAULT_PREAMBLE, as is the data service message in
        // addDataService.
        routerBroadcast(istd.toXMLString());
    }

    public void pullConfig(String routerName)
    {
        ImageServerRouterDescription isrd = gatewayConfig.getRouters().get(routerName);
        // An unknown router name is only logged, and nothing is sent.
        if (isrd == null)
            LOG.error("Router NOT FOUND!  Requested config pull to router for name: " + routerName);
        else
        {
            LOG.info("Received request to push config info to router: " + routerName);
            // Each registry entry except the routers is sent to this one router as its own async
            // message. The order is archives, nodes, trackers, function groups, then data
            // services, each without DEFAULT_PREAMBLE.
            List<ImageServerArchiveDescription> archives = gatewayConfig.getPACSArchives();
            for (ImageServerArchiveDescription a : archives)
            {
                sendAsyncRouterMessage(isrd, a.toXML());
            }

            Collection<ImageServerNodeDescription> nodes = gatewayConfig.getPACSNodes().values();
            for (ImageServerNodeDescription n : nodes)
            {
                sendAsyncRouterMessage(isrd, n.toXMLString());
            }

            List<ImageServerTrackerDescription> trackers = gatewayConfig.getTrackers();
            for (ImageServerTrackerDescription t : trackers)
            {
                sendAsyncRouterMessage(isrd, t.toXMLString());
            }

            List<FunctionGroup> groups = gatewayConfig.getFunctionGroups();
            for (FunctionGroup g : groups)
            {
                sendAsyncRouterMessage(isrd, g.toXML());
            }

            for (ImageServerDataServiceDescription dsd : gatewayConfig.getDataServices().values())
            {
                sendAsyncRouterMessage(isrd, dsd.toXML());
            }
        }
    }

    public void addDataService(ImageServerDataServiceDescription dsdesc)
    {
        // Data services are keyed by name, so a second service with the same name replaces the
        // first before the broadcast.
        gatewayConfig.addDataService(dsdesc);
        routerBroadcast(dsdesc.toXML());
    }
}
