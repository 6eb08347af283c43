/*
 * Turns gateway configuration XML into calls on ImageServerGateway as a SAX handler. startElement
 * dispatches on each element's local name, and endElement completes the elements that span
 * children. An addPACSNode element is built into isnd, collects capability and nodeAware children,
 * and is registered only at its end tag, while cluster elements supply a default cluster for the
 * nodes that follow. functionGroup elements wait on fgstack so functions and nested groups attach
 * to the innermost open group, and only outermost groups reach the gateway. Any failure is
 * rethrown as a RuntimeException, which ends the parse.
 */
package imageserver.gateway;

import imageserver.model.FunctionGroup;
import imageserver.model.ImageServerDataServiceDescription;
import imageserver.model.ImageServerNodeCapability;
import imageserver.model.ImageServerNodeDescription;
import imageserver.model.ImageServerRouterDescription;
import imageserver.model.ImageServerTrackerDescription;

import java.util.EmptyStackException;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler class for ImageServerGateway.
 */
public class ImageServerGatewayHandler extends DefaultHandler
{

    /**
     * Log4j logging
     */
    private static Logger LOG = Logger.getLogger(ImageServerGatewayHandler.class);

    /**
     * Internal instance of ImageServerNodeDescription to keep track of the ImageServerNodeDescription being added to
     * this gateway
     */
    ImageServerNodeDescription isnd = null;

    /**
     * Pointer to the gateway
     */
    ImageServerGateway isg = null;
    
    /**
     * Stack of function groups - "nested" FG's want to know their parents
     */
    Stack<FunctionGroup> fgstack = new Stack<FunctionGroup>();

    /**
     * Set by each cluster start tag and not cleared at its end tag, so it holds the last cluster
     * name seen for the rest of the document.
     */
    String currentCluster = null;
    
    /**
     * Specified constructor
     * 
     * @param isg
     */
    public ImageServerGatewayHandler(ImageServerGateway isg)
    {
        this.isg = isg;
    }

    public void startElement(String uri, String localname, String qname, Attributes attr)
    {
        try
        {
            // compareTo(...) == 0 is an exact, case-sensitive match on the element's local name.
            if (localname.compareTo("cluster") == 0)
            {
                this.currentCluster = attr.getValue("name");
            }
            else if (localname.compareTo("addPACSNode") == 0)
            {
                // The port attribute is required: getAttributeAsInteger throws when it is missing
                // or not an integer, and that aborts the whole parse.
                this.isnd = new ImageServerNodeDescription(attr.getValue("name"),
                    attr.getValue("displayName"),
                    attr.getValue("ipAddress"),
                    getAttributeAsInteger(attr, "port"),
                    attr.getValue("aeTitle"),
                    attr.getValue("askingAETitle"),
                    attr.getValue("url"));

                // concurrency is required in the same way as port.
                isnd.setConcurrency(getAttributeAsInteger(attr, "concurrency"));

                isnd.setRetryPattern(attr.getValue("retry"));
                isnd.setSupportedQueryParams(attr.getValue("supportedQueryParams"));
                isnd.setRequiredQueryParams(attr.getValue("requiredQueryParams"));
                this.isnd.setSupportedMoveScope(attr.getValue("supportedMoveScope"));
                this.isnd.setWriteProtected(attr.getValue("writeProtected"));
                // An explicit cluster attribute wins over the enclosing cluster element.
                if (attr.getValue("cluster") != null)
                    this.isnd.setCluster(attr.getValue("cluster"));
                else
                    this.isnd.setCluster(this.currentCluster);
            }

            else if (localname.compareTo("capability") == 0)
            {
                ImageServerNodeCapability cap = new ImageServerNodeCapability(attr.getValue("name"),
                        attr.getValue("functionGroup"));

                if (null != attr.getValue("implementation"))
                {
                    cap.setImplementation(attr.getValue("implementation"));
                }
                // A capability must sit inside an open addPACSNode. Otherwise isnd is null, and
                // the failure is rethrown as a bad configuration.
                this.isnd.addCapability(cap);
            }

            else if (localname.compareTo("nodeAware") == 0)
            {
                // Like capability, nodeAware needs an open addPACSNode element.
                this.isnd.setNodeAware(attr.getValue("cluster"), attr.getValue("node"));
            }

            else if (localname.compareTo("router") == 0)
            {
                String routerName = attr.getValue("name");
                String ipAddress = attr.getValue("ipAddress");
                String servlet = attr.getValue("servlet");
                int portNumber = getAttributeAsInteger(attr, "port");
                ImageServerRouterDescription isrd = new ImageServerRouterDescription(routerName, ipAddress, servlet,
                        portNumber);

                // The router is registered at once and not broadcast, so it receives the
                // broadcasts from elements later in the same document.
                isg.addRouter(isrd);
            }

            else if (localname.compareTo("tracker") == 0)
            {
                String trackerName = attr.getValue("name");
                String ipAddress = attr.getValue("ipAddress");
                String servlet = attr.getValue("servlet");
                int portNumber = getAttributeAsInteger(attr, "port");
                ImageServerTrackerDescription istd = new ImageServerTrackerDescription(trackerName, ipAddress, servlet,
                        portNumber);

                isg.addTracker(istd);
            }

            else if (localname.compareTo("pacsArchive") == 0)
            {
                String pacsName = attr.getValue("name");

                // The gateway broadcasts the archive even when the config already holds one with
                // that name.
                isg.addPACSArchive(pacsName, attr.getValue("nodeName"));
            }

            else if (localname.compareTo("removePACSNode") == 0)
            {
                String nodeName = attr.getValue("name");
                // The gateway drops the node and broadcasts the removal to every registered
                // router.
                isg.removePACSNode(nodeName);
            }
            else if (localname.compareTo("function") == 0)
            {
                // A function must be inside a functionGroup; on an empty stack, peek throws
                // EmptyStackException, which is rethrown below.
                FunctionGroup currfg = this.fgstack.peek();                
                currfg.setFunction(attr.getValue("name"), attr.getValue("class"));
            }
            else if (localname.compareTo("functionGroup") == 0)
            {
                FunctionGroup currFg = new FunctionGroup(attr.getValue("name"));
                currFg.setDefaultGroupName(attr.getValue("default"));
                // The group stays on the stack until its end tag, so functions and nested groups
                // inside it attach to it.
                fgstack.push(currFg);
            }
            else if (localname.compareTo("dataService") == 0)
            {
                ImageServerDataServiceDescription dsdesc = new ImageServerDataServiceDescription(attr.getValue("name"),
                        attr.getValue("class"));

                // Registered and broadcast at once; a later data service with the same name
                // replaces this one.
                isg.addDataService(dsdesc);
            }
            else if (localname.compareTo("pullConfig") == 0)
            {
                String routerName = attr.getValue("router");
                LOG.debug("Got pull config for router: " + routerName);
                // A missing or empty router attribute makes the request a no-op apart from the
                // debug line.
                if (routerName != null && !routerName.equals(""))
                    isg.pullConfig(routerName);
            }
        } catch (Exception exc)
        {
            LOG.error("Trouble parsing configuration...", exc);
            // Every failure in this method becomes one RuntimeException that ends the parse. The
            // gateway's parsing callers catch and log it.
            throw new RuntimeException("Bad configuration file", exc);
        }
    }
    
    private int getAttributeAsInteger(Attributes attr, String attname)
    {
        try
        {
            String attval = attr.getValue(attname);
                    
            // A missing attribute gives null and parseInt throws, as it does for text like "80a".
            // Both cases are wrapped, so the message names the attribute.
            return Integer.parseInt(attval);
        }
        catch(Exception exc)
        {
            throw new RuntimeException("No valid integer for attribute name: '" + attname, exc);
        }
    }

    public void endElement(String uri, String localname, String qname)
    {
        try
        {
            if (localname.compareTo("addPACSNode") == 0)
            {
                // The node is registered only here, after all its capability and nodeAware
                // children have been added.
                isg.addPACSNode(this.isnd);
                this.isnd = null;
            }
            else if (localname.compareTo("functionGroup") == 0)
            {
                // Popping before peeking exposes the enclosing group. For example, with group b
                // nested in group a, b is added to a, and a is passed to the gateway when its own
                // end tag pops the stack empty.
                FunctionGroup currfg = this.fgstack.pop();

                try
                {
                    FunctionGroup parent = this.fgstack.peek();
                    parent.addGroup(currfg);
                }
                catch(EmptyStackException es)
                {
                    // An empty stack means this was an outermost group, so the gateway stores and
                    // broadcasts it.
                    isg.addFunctionGroup(currfg);
                }
            }
        } catch (Exception exc)
        {
            LOG.error("Trouble parsing configuration", exc);
            throw new RuntimeException("Bad configuration file", exc);
        }
    }

    public void endDocument()
    {
        // Clears a node whose end tag never arrived, so it is never registered.
        isnd = null;
    }
}
