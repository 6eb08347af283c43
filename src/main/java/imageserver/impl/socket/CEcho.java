/*
 * Checks whether a node's socket port accepts a TCP connection and records a short alive or dead
 * message, which getEchoMessage reports afterwards. The message is held in the instance, so it
 * reflects only the most recent echo call.
 */
package imageserver.impl.socket;

import imageserver.impl.mii.uclaWebFetch.HTTPConnector;
import imageserver.model.ImageServerEchoDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.router.ImageServerEcho;

import java.nio.channels.SocketChannel;

public class CEcho extends HTTPConnector implements ImageServerEcho {

    private String echoMessage;
    
    public boolean echo(ImageServerEchoDescription ised) throws Exception {

        ImageServerNodeDescription isnd = ised.getNodeDescription();
        boolean result = false;

        try {
            // A refused or unreachable port throws here and is reported as dead, together with the
            // exception message.
            SocketChannel channel = SocketHelper.getSocketChannel(isnd.getIPAddress(), isnd.getPort());

            if (channel.isConnected()) {
                echoMessage = "alive";
                result = true;
            } else {
                echoMessage = "dead";
                result = false;
            }
            channel.close();
        } catch (Exception ex) {
            LOG.error("Error contacting " + isnd.getIPAddress() + ":" + isnd.getPort() + ":  " + ex.getMessage());
            echoMessage = "dead: " + ex.getMessage();
            result = false;
        } 
        
        LOG.info("Echo msg: " + echoMessage);
        
        return result;
    }

    public String getEchoMessage() {
        return echoMessage;
    }

}
