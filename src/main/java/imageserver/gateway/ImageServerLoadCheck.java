package imageserver.gateway;

import imageserver.model.ImageServerRouterDescription;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import utility.xml.SAXParserPool;

public class ImageServerLoadCheck extends TimerTask {

    //note these cannot contain spaces or ? query string won't be formatted correctly
    private static final String LOAD_QUERY = URLEncoder.encode(new String("<?xml version=\"1.0\"?>\n<currentLoad/>\n"));
    private static Logger LOG = Logger.getLogger(ImageServerLoadCheck.class);
    private static final int HTTP_TIMEOUT = 15000;
    private static final int MAX_RETRIES = 5;
    
    //router information
    Hashtable<String, ImageServerRouterDescription> routers = null;

    public ImageServerLoadCheck(Hashtable<String, ImageServerRouterDescription> routers) {
        this.routers = routers;
    }

    @Override
    public void run() {
        LOG.info("Requesting load update information from routers...");
        for (ImageServerRouterDescription isrd : routers.values()) {
            checkLoad(isrd);
        }
         LOG.info("Load update completed.");
    }

    //no exceptions are thrown in this method, all failures are handled within
    private void checkLoad(ImageServerRouterDescription isrd) {
        HttpURLConnection conn = null;
        int attempts = 0;
        boolean success = false;
        try {
            String urlString = "http://" + isrd.getIPAddress() + ":" + isrd.getPort() + "/router/imageRouter?currentLoad=" + LOAD_QUERY;
            URL u = new URL(urlString);
            //tries attempts number of times
            while (attempts < MAX_RETRIES && !success) {
                //main execution
                conn = (HttpURLConnection) u.openConnection();
                //catch null on the connection early, disconnect and leave
                if (conn == null) {
                    LOG.debug("Unable to communicate with router; no URL connection: " + isrd.getName());
                    break;
                }

                //set timeouts
                conn.setConnectTimeout(HTTP_TIMEOUT);
                conn.setReadTimeout(HTTP_TIMEOUT);

                //get the response for the connection - exceptions will be thrown here
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    LoadParser lp = new LoadParser(isrd);
                    //get the parser from the pool and parse the load response
                    SAXParser parser = SAXParserPool.getSAXParser();
                    InputSource is = new InputSource(conn.getInputStream());
                    parser.parse(is, lp);
                    SAXParserPool.releaseSAXParser(parser);
                    success = true;
                } else {
                    //response code not desirable, disconnect and try again
                    if (++attempts == MAX_RETRIES) {
                        LOG.info("Connection response code unusable, disconnecting: " + responseCode);
                        success = false;
                    } else {
                        //wait a little bit and try again
                        Thread.sleep(50);
                    }
                }
                //disconnect from this connection
                conn.disconnect();
                conn = null;
            }
        } catch (Exception exc) {
            LOG.error("Message to get router loads failed: ",exc);
        }
        if (!success) {
            LOG.debug("Unable to get router load: " + isrd.getName());
        }
        conn = null;
    }

    private class LoadParser extends DefaultHandler {

        ImageServerRouterDescription isrd = null;

        public LoadParser(ImageServerRouterDescription isrd) {
            this.isrd = isrd;
        }

        @Override
        public void startElement(String uri, String localname, String qname, Attributes attr) {

            if (localname.compareTo("load") == 0) {
                int routerLoad = Integer.parseInt(attr.getValue("currentLoad"));
                int maxCapacity = Integer.parseInt(attr.getValue("maxCapacity"));
                //set the new load balancing values
                synchronized (isrd) {
                    isrd.setLoad(routerLoad);
                    isrd.setMaxCapacity(maxCapacity);
                }
            }
        }
    }
}
