package imageserver.gateway;

import imageserver.model.FunctionGroup;
import imageserver.model.ImageServerArchiveDescription;
import imageserver.model.ImageServerDataServiceDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.model.ImageServerRouterDescription;
import imageserver.model.ImageServerTrackerDescription;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;

public class ImageServerGatewayConfig
{

    /**
     * Default poll time in milliseconds for the periodic checks
     */
    private static final int DEFAULT_POLL_TIME = 90000;

    /**
     * List of Routers registered with this Gateway
     */
    private Hashtable<String, ImageServerRouterDescription> routers = new Hashtable<String, ImageServerRouterDescription>();

    /**
     * List of PACS archives registered with this gateway
     */
    private ArrayList<ImageServerArchiveDescription> PACSArchives = new ArrayList<ImageServerArchiveDescription>();

    /**
     * List of Trackers registered with this gateway
     */
    private ArrayList<ImageServerTrackerDescription> trackers = new ArrayList<ImageServerTrackerDescription>();

    /**
     * List of function groups for this gateway.
     */
    private ArrayList<FunctionGroup> functionGroups = new ArrayList<FunctionGroup>();

    /**
     * List of PACS nodes registered with this gateway
     */
    private Hashtable<String, ImageServerNodeDescription> PACSNodes = new Hashtable<String, ImageServerNodeDescription>();

    /**
     * List of data services that are available
     */
    private Hashtable<String, ImageServerDataServiceDescription> dataServices = new Hashtable<String, ImageServerDataServiceDescription>();

    /**
     * Periodic, scheduled job that checks the load of the routers.
     */
    private Timer loadCheck = null;

    /**
     * Periodic, scheduled job to see that nodes are alive on this gateway.
     */
    private Timer nodesCheck = null;

    /**
     * The IP address for this gateway.
     */
    private String ipAddress;

    /**
     * The host name for this gateway
     */
    private String hostName;

    /**
     * Constructor for the configuration of this minor beast..
     * 
     * @param gateway
     */
    public ImageServerGatewayConfig(ImageServerGateway gateway)
    {
        loadCheck = new Timer();
        loadCheck.schedule(new ImageServerLoadCheck(routers), DEFAULT_POLL_TIME, DEFAULT_POLL_TIME);

        nodesCheck = new Timer();
        nodesCheck.schedule(new ImageServerNodesCheck(this.PACSNodes, gateway), DEFAULT_POLL_TIME, DEFAULT_POLL_TIME);
    }

    /**
     * Gets the PACS archive list for this gateway
     * 
     * @return
     */
    public ArrayList<ImageServerArchiveDescription> getPACSArchives()
    {
        return PACSArchives;
    }

    /**
     * Gets the PACS nodeDescr list for this gateway.
     * 
     * @return
     */
    public Hashtable<String, ImageServerNodeDescription> getPACSNodes()
    {
        return PACSNodes;
    }

    /**
     * Returns the router descriptions, keyed by router name
     * 
     * @return
     */
    public Hashtable<String, ImageServerRouterDescription> getRouters()
    {
        return routers;
    }

    /**
     * Adds a PACS Node to this Gateway
     * 
     * @param isnd
     */
    public void addPACSNode(ImageServerNodeDescription isnd)
    {
        synchronized (PACSNodes)
        {
            Object o = getPACSNodes().get(isnd.getName());

            if (o != null) // Remove/unregister node if there is a Node with that
                getPACSNodes().remove(isnd.getName()); // name in the configuration
            getPACSNodes().put(isnd.getName(), isnd); // Now register it with the new
                                                       // configuration
        }
    }

    /**
     * Adds a Router to this Gateway
     * 
     * @param isrd
     */
    public void addRouter(ImageServerRouterDescription isrd)
    {
        synchronized (routers)
        {

            Object o = getRouters().get(isrd.getName());

            if (o != null) // Remove/unregister router if there is a Router with that
                getRouters().remove(isrd.getName()); // name in the configuration
            getRouters().put(isrd.getName(), isrd);
        }
    }

    /**
     * Adds a PACS archive to this gateway
     * 
     * @param ardesc
     */
    public void addPACSArchive(ImageServerArchiveDescription ardesc)
    {
        synchronized (PACSArchives)
        {
            if (getPACSArchives().stream().noneMatch(a -> a.getName().equals(ardesc.getName())))
            {
                getPACSArchives().add(ardesc);
            }
        }
    }

    /**
     * Removes the given PACS node by name from the collection of PACS nodes.
     * 
     * @param nodeName
     */
    public void removePACSNode(String nodeName)
    {
        synchronized (PACSNodes)
        {
            getPACSNodes().remove(nodeName);
        }
    }

    /**
     * Adds a tracker to this gateway.
     * 
     * @param trackamundo
     */
    public void addTracker(ImageServerTrackerDescription trackamundo)
    {
        synchronized (trackers)
        {
            trackers.add(trackamundo);
        }
    }

    /**
     * Sets the IP address for this gateway.
     * 
     * @param ipaddress
     */
    public void setIPAddress(String ipaddress)
    {
        this.ipAddress = ipaddress;
    }

    /**
     * Sets the host name for this gateway.
     * 
     * @param hostName
     */
    public void setHostName(String hostName)
    {
        this.hostName = hostName;
    }

    /**
     * Gets the host name for this gateway
     * 
     * @return
     */
    public String getHostName()
    {
        return hostName;
    }

    /**
     * Gets the ip address for this gateway.
     * 
     * @return
     */
    public String getIpAddress()
    {
        return ipAddress;
    }

    /**
     * Gets the list of trackers.
     * 
     * @return
     */
    public List<ImageServerTrackerDescription> getTrackers()
    {
        return trackers;
    }

    /**
     * Adds a function group.
     * 
     * @param currfg
     */
    public void addFunctionGroup(FunctionGroup currfg)
    {
        functionGroups.add(currfg);
    }

    /**
     * Gets the list of function groups.
     * 
     * @return
     */
    public List<FunctionGroup> getFunctionGroups()
    {
        return functionGroups;
    }

    /**
     * Adds a new data service
     * 
     * @param dsdesc
     */
    public void addDataService(ImageServerDataServiceDescription dsdesc)
    {
        this.dataServices.put(dsdesc.getName(), dsdesc);
    }

    /**
     * Gets a data service by name
     * 
     * @param name
     * @return
     */
    public ImageServerDataServiceDescription getDataService(String name)
    {
        return this.dataServices.get(name);
    }

    /**
     * Gets the data services hashtable.
     * 
     * @return
     */
    public Hashtable<String, ImageServerDataServiceDescription> getDataServices()
    {
        return dataServices;
    }
}
