/*
 * Runs the gateway's HTTP front end. The first init loads a gateway configuration into a static
 * field shared by all instances, and stamps it with the local host address; every init then wraps
 * that shared config in its own gateway object. GET and POST both go to one dispatcher, which acts
 * on the first of three request parameters present. It either redirects the client to a router
 * picked by the gateway, hands node information to the gateway, or returns configuration XML. Any
 * other request gets an error line.
 */
package imageserver.gateway;

import imageserver.model.ImageServerRouterDescription;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ImageServerGatewayServlet extends HttpServlet {

    /**
     * Static, so it is filled only on the first init and every later init reuses it.
     */
    public static ImageServerGatewayConfig GATEWAY_CONFIG = null;
    private static Logger LOG = Logger.getLogger(ImageServerGatewayServlet.class);
    /**
     * Taken from the debugLevel init parameter, or INFO when that is absent; it is set only on the
     * first init.
     */
    public static String gatewayDebugLevel = null;

    //hold gateway
    ImageServerGateway isg = null;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        //Set up utility
        ImageServerRouterMessaging msg = new ImageServerRouterMessaging();

        //Initialize gateway configuration
        if (GATEWAY_CONFIG == null) {
            //locate the gateway configuration file
            String configFile = config.getInitParameter("config");
            // A relative init path is turned into a filesystem path inside the web app; a null or
            // empty value is passed to the gateway unchanged.
            if (configFile != null && !configFile.isEmpty()) {
                configFile = config.getServletContext().getRealPath(configFile);
            }

            //check for debug level
            gatewayDebugLevel = config.getInitParameter("debugLevel");
            if (gatewayDebugLevel == null) {
                gatewayDebugLevel = "INFO";
            }

            // This gateway is built from the file only to obtain the config; it is replaced below
            // by one built from the shared config.
            isg = new ImageServerGateway(configFile, msg);
            GATEWAY_CONFIG = isg.getGatewayConfig();

            //get gateway address parameters
            try {
                // Address and host name are recorded in the shared config; if the lookup fails,
                // both stay unset and the error is only logged at debug level.
                InetAddress inet = InetAddress.getLocalHost();
                String ipaddress = inet.getHostAddress();
                String hostName = inet.getHostName();
                GATEWAY_CONFIG.setIPAddress(ipaddress);
                GATEWAY_CONFIG.setHostName(hostName);
            } catch (UnknownHostException e) {
                LOG.debug("", e);
            }

        }
        //configure gateway		
        isg = new ImageServerGateway(GATEWAY_CONFIG, msg);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processXMLRequest(request, response);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processXMLRequest(request, response);
    }

    //process incoming request
    protected void processXMLRequest(HttpServletRequest request, HttpServletResponse response) {
        //grab the parameters of interest
        String xmlString = request.getParameter("xmlRequest");
        String nodeInformation = request.getParameter("node");
        String configQuery = request.getParameter("config");

        // The checks run in the order xmlRequest, node, config, and the first one present wins, so
        // a request carrying both xmlRequest and node is only routed.
        if (xmlString != null) {
            //clients Posting request	
            //get a router to send the request to		
            ImageServerRouterDescription isrd = isg.chooseRouter();
            if (isrd != null) {
                //router is active and available - redirect the request to it
                try {
                    response.setContentType("text/plain");
                    response.sendRedirect("http://" + isrd.getIPAddress() + ":" + isrd.getPort() + "/router/imageRouter?xmlRequest="
                            + URLEncoder.encode(xmlString, "UTF-8"));
                } catch (IOException ioexc) {
                    LOG.warn("trouble writing", ioexc);
                }
            } else {
                //there are currently no routers available for processing a request
                //tell them the bad news...		
                writeMessage("Gateway could not process request, no routers available.", response);
            }
        } else if (nodeInformation != null) {
            //accept node information
            isg.processGatewayRequestString(nodeInformation);
            writeMessage("Gateway received node information.", response);
        } else if (configQuery != null) {
            response.setContentType("text/xml");
            // Only the exact value "available" selects the available-nodes XML; any other value
            // returns the full configuration.
            if (configQuery.equals("available")) {
                writeMessage(isg.getAvailableNodesXML(), response);
            } else {
                writeMessage(isg.getConfigurationXML(), response);
            }
        } else {
            writeMessage("ERROR: No recognizable queries provdied to gateway.", response);
        }
    }

    /**
     * Prints the message with a line end and closes the writer, which ends the response body;
     * write failures are only logged.
     */
    private void writeMessage(String message, HttpServletResponse response) {
        try {
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.println(message);
            out.close();
        } catch (IOException ioexc) {
            LOG.warn("trouble writing", ioexc);
        }
    }
}
