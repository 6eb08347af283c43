package imageserver.gateway;

import imageserver.model.ImageServerRouterDescription;
import imageserver.util.HTTPImageServerMessaging;

import org.apache.log4j.Logger;

public class ImageServerRouterMessaging extends HTTPImageServerMessaging {

    private static Logger LOG = Logger.getLogger(ImageServerRouterMessaging.class);

    public ImageServerRouterMessaging() {
    }

    // send a message to a router in a separate thread
    public boolean sendAsyncRouterMessage(ImageServerRouterDescription isrd, String message) {
        return sendAsyncMessage(message, isrd.getIPAddress(), String.valueOf(isrd.getPort()), isrd.getServlet(), "xmlRequest");
    }

    // send a message to a router (standard query)
    public String sendRouterMessage(ImageServerRouterDescription isrd, String message) {
        return sendMessage(message, isrd.getIPAddress(), String.valueOf(isrd.getPort()), isrd.getServlet(), "xmlRequest");
    }
}
