/*
 * Runs as a timer task that looks for dead nodes. It walks the shared node table and sends an echo
 * through a router chosen by the gateway to each node that is not write protected. Nodes that fail
 * are collected first and removed from the gateway config by name only after the walk, so the
 * table is not changed while it is being iterated. If the table changes during the walk, the walk
 * stops early, but the nodes already collected are still removed.
 */
package imageserver.gateway;

import imageserver.model.ImageServerEchoDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.model.ImageServerRouterDescription;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.List;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**Iterate through all nodes and ping for anything possibly dead.
 *
 */
public class ImageServerNodesCheck extends TimerTask {

    private static Logger LOG = Logger.getLogger(ImageServerNodesCheck.class);

    //node information
    Hashtable<String, ImageServerNodeDescription> nodes = null;
    private ImageServerGateway gateway;

    public ImageServerNodesCheck(Hashtable<String, ImageServerNodeDescription> nodes,
            ImageServerGateway gateway) {
        this.nodes = nodes;
        this.gateway = gateway;
    }

    @Override
    public void run() {
        LOG.info("Pinging to see if nodes are alive ...");
        // Size before any removal, used for the removed count that is logged at the end.
        int oldTotal = nodes.size();
        List<ImageServerNodeDescription> deadNodesWalking = new ArrayList<ImageServerNodeDescription>();
        try {
            for (ImageServerNodeDescription isnd : nodes.values()) {
                //we only care about nodes that are NOT write protected.
                if (!isnd.isWriteProtected()) {
                    if (!ping(isnd)) {
                        deadNodesWalking.add(isnd);
                    }
                }
            }
        } catch (ConcurrentModificationException cme) {
            LOG.info("Nodes list is busy.  Try again next time.");
        }
        //remove nodes from the pacsNodes table in gatewayConfig
        for (int i = 0; i < deadNodesWalking.size(); i++) {
            String nodeName = deadNodesWalking.get(i).getName();
            LOG.info("removing from list: " + nodeName);
            gateway.getGatewayConfig().removePACSNode(nodeName);
        }
        // The removed count is the starting size minus the table's current size.
        LOG.info(oldTotal + " nodes after node check. " + (oldTotal - this.nodes.size()) + " removed.");
    }

    /**
     * A node counts as alive only if the router's reply contains status="success". With no router
     * available, it returns true, so no node is dropped when there is nobody to ask.
     */
    private boolean ping(ImageServerNodeDescription isnd) {
        boolean result = false;
        ImageServerEchoDescription ed = new ImageServerEchoDescription(isnd.getName());
        ImageServerRouterDescription rd = gateway.chooseRouter();
        if (rd == null) {
            return true;
        }
        String response = gateway.sendRouterMessage(rd, ed.toXML());
        if (response.contains("status=\"success\"")) {
            result = true;
        }
        return result;
    }
}
