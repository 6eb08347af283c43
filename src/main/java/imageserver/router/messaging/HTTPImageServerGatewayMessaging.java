/*
 * Relays command XML to a gateway named on each call, passing the address, port, servlet path and
 * parameter straight to the inherited messaging methods rather than to a fixed endpoint.
 */
package imageserver.router.messaging;

import imageserver.util.HTTPImageServerMessaging;

import org.apache.log4j.Logger;

public class HTTPImageServerGatewayMessaging extends HTTPImageServerMessaging {

    private static Logger LOG = Logger.getLogger(HTTPImageServerGatewayMessaging.class);


    /**
     * Returns sendAsyncMessage's boolean; the other method returns the reply string.
     */
    public boolean sendAsyncGatewayMessage(String xmlCmdDesc, String gatewayIP, String port,
	    String servletPath, String servletParam) {
	return sendAsyncMessage(xmlCmdDesc, gatewayIP, port, servletPath, servletParam);
    }
    
    public String sendGatewayMessage(String xmlCmdDesc, String gatewayIP, String port,
	    String gatewayServletPath,
	    String gatewayServletParam) {
	return sendMessage(xmlCmdDesc, gatewayIP, port, gatewayServletPath, gatewayServletParam);
    }
}
