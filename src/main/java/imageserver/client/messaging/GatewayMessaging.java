/*
 * Sends XML requests to an image gateway over HTTP GET and turns the replies into model objects.
 * Each public request method builds or takes a request XML string and passes it to sendMessage or
 * sendMessageForInputStream. Those two encode the request into the query string of gatewayURL and
 * retry when the status code is unusable. The reply then goes to a private parse method, which
 * runs a SAX handler with a parser borrowed from SAXParserPool and returns null when parsing
 * fails. gatewayURL must be set, through the constructor or setGatewayURL, before any request is
 * sent.
 */
package imageserver.client.messaging;

import imageserver.client.MoveStatus;
import imageserver.client.Ticket;
import imageserver.model.ImageCollection;
import imageserver.model.ImageServerDataQueryDescription;
import imageserver.model.ImageServerDataServiceDescription;
import imageserver.model.ImageServerEchoDescription;
import imageserver.model.ImageServerFindDescription;
import imageserver.model.ImageServerFindMoveDescription;
import imageserver.model.ImageServerMoveDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.model.Study;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import utility.xml.SAXParserPool;

/**
 * Send gateway messages with the following requirements:
 * Setup Connection to the gateway
 * Return the parsed results back to the caller
 *
 *
 */
public class GatewayMessaging {

    /**
     * XML declaration placed in front of the request strings built by compileRemoveRequest and
     * compileMoveProgress.
     */
    static final String DEFAULT_PREAMBLE = new String("<?xml version=\"1.0\"?>\n");
    /**
     * Counts total attempts, including the first, so a request is sent at most five times.
     */
    static final int MAX_RETRIES = 5; // Maximum number of times to attempt to retry messaging the gateway
    
    /**
     * Used in sendMessageForInputStream as the connect timeout, which limits only the time spent
     * establishing each connection.
     */
    static final int HTTP_TIMEOUT= 15 * 1000;  //15 seconds in milliseconds

    private String gatewayURL;
    /**
     * Only gates LOG.info calls; errors are logged whatever this is set to.
     */
    private boolean verbose = false; // Indicate whether additional information should be dumped to the log
    private static Logger LOG = Logger.getLogger(GatewayMessaging.class);

    /**
     * Leaves gatewayURL null, so setGatewayURL must be called before sending, or
     * sendMessageForInputStream throws.
     */
    public GatewayMessaging() {
        this(null);
    }

    public GatewayMessaging(String gatewayURL) {
        this.gatewayURL = gatewayURL;
    }

    /**
     * Send a xml String message to the Gateway, 
     * and return the reply contents as a String.
     * @param parameter: request type referred to in the uri
     * @param message: contents of the request 
     * @return Gateway reply
     */
    public String sendMessage(String parameter, String message) {
        // Never returned as it stands: either the full reply replaces it or an exception is
        // thrown.
        String reply = "Unsuccessful";
        InputStream is = null;

        try {
            is = sendMessageForInputStream(parameter, message);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuffer serverReply = new StringBuffer();
            String input = null;

            // readLine drops line terminators, so lines are joined without separators; a reply
            // "<a>\n<b/>\n</a>" becomes "<a><b/></a>", which the parse methods still accept.
            while ((input = br.readLine()) != null) {
                serverReply.append(input);
            }

            reply = serverReply.toString();
            br.close();
        } catch (RuntimeException rex) {
        	// Runtime exceptions, including the one thrown when the gateway cannot be reached,
        	// pass through unchanged rather than being wrapped a second time.
        	throw rex;
        }
        catch (Exception ex) {
            LOG.error(ex);
            // Checked exceptions, such as an IOException while reading the reply, are logged and
            // wrapped so callers only deal with unchecked exceptions.
            throw new RuntimeException("Trouble sending message", ex);
        } finally {
        	// Closes the stream even when reading failed; a close error is ignored because the
        	// result or the exception has already been decided.
        	if(is != null)
        		try { is.close();} catch(Exception ex) {}
        }

        return reply;
    }
    
    /**
     * Send a xml String message to the Gateway, 
     * and return the reply contents as a InputStream
     * Prerequisite: gateway server host and port needs to be setup
     * before using this method
     * @param parameter: request type referred to in the uri
     * @param message: contents of the request 
     * @return Gateway reply
     */
    public InputStream sendMessageForInputStream(String parameter, String message) {
        HttpURLConnection conn = null;
        boolean success = false;
        int attempts = 0;
        // Checked before any network work, so a missing URL fails at once without using the retry
        // loop.
        if (gatewayURL == null) {
            throw new RuntimeException("No gateway url provided");
        }
        try {
        	// Only the message is URL-encoded and the parameter name is appended as given; with
        	// parameter "xmlRequest" and message "<a/>" the query is "?xmlRequest=%3Ca%2F%3E".
        	String urlString = gatewayURL + "?" + parameter +"="+ URLEncoder.encode(message, "UTF-8");
            URL u = new URL(urlString);

            
            // Each pass opens a fresh connection. A status other than 200 or 302 uses up one
            // attempt, and the loop waits 1500 ms before the next attempt, but not after the
            // fifth, so running out of attempts spends about 6 seconds asleep plus request time.
            while (attempts < MAX_RETRIES && !success) {
                conn = (HttpURLConnection) u.openConnection();
                if (conn == null) {
                    if (isVerbose())
                        LOG.info("Unable to communicate with gateway; no URL connection.");
                    return null;
                }
                conn.setConnectTimeout(HTTP_TIMEOUT);

                // getResponseCode sends the request and waits for the status line. An exception
                // here, such as a timeout, jumps past the loop to the catch blocks, so it ends
                // retrying at once instead of using up another attempt.
                int responseCode = conn.getResponseCode();

                // A 302 redirect or a 200 response are both accepted
                if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_OK) {
                    success = true;
                    // The caller owns the returned stream and must close it; the connection is not
                    // disconnected on this path.
                    return conn.getInputStream();
                }
                attempts++;
                if (attempts == MAX_RETRIES) {
                    if (isVerbose())
                        LOG.info("Connection response code unusable, disconnecting: " + responseCode);
                    success = false;
                } else {
                    Thread.sleep(1500L);
                }
                // Releases the rejected connection before the next attempt opens a new one.
                conn.disconnect();
                conn = null;
            }
        }
        catch (SocketTimeoutException ste) {
        	LOG.error("Connection to router timed out: " + ste.getMessage());
        	success = false;
        }
        catch (Exception exc) {
            LOG.error("Trouble connecting to gateway:  " + exc.getMessage());
            success = false;
        } 
        
        // Reached when every attempt returned an unusable code or an exception was caught, so in
        // those cases callers get a RuntimeException rather than a null stream.
        if (!success) {
            throw new RuntimeException("Unable to communicate with gateway.");
        }

        conn = null;
        return null;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public void setGatewayURL(String gatewayURL) {
        this.gatewayURL = gatewayURL;
    }

    public String echoNode(ImageServerEchoDescription echo) {
        // Returns the response text extracted from the echo reply, or null if the reply cannot be
        // parsed.
        String reply = sendMessage("xmlRequest", echo.toXML());
        return parseEcho(reply);
    }

    public String sendDataQuery(ImageServerDataQueryDescription dqdesc) {
        // Returns the raw reply string without parsing it.
        return sendMessage("xmlRequest", dqdesc.toXML());
    }

    public List<Study> findStudies(ImageServerFindDescription find) {
        // Streams the reply into the parser instead of first buffering it in a String.
        InputStream result = sendMessageForInputStream("xmlRequest", find.toXML());
        if(find.getCompression() == ImageServerFindDescription.Compression.GZIP) {
	        try {
	        	LOG.debug("Using GZIP compression on find");
	        	// Decompresses only when the request asked for GZIP. The GZIPInputStream
	        	// constructor reads the gzip header at once; if that fails, the error is logged
	        	// and the undecoded stream is parsed instead.
	        	result = new GZIPInputStream(result);
	        }
	        catch(IOException e) {
	        	LOG.error("",e);
	        }
        }
        return parseFind(result);
    }
    
    public List<ImageCollection> findCollection(ImageServerFindDescription find) {
        // Same flow as findStudies, but reads ImageCollection results from the same handler type.
        InputStream result = sendMessageForInputStream("xmlRequest", find.toXML());
        if(find.getCompression() == ImageServerFindDescription.Compression.GZIP) {
	        try {
	        	LOG.debug("Using GZIP compression on find");
	        	result = new GZIPInputStream(result);
	        }
	        catch(IOException e) {
	        	LOG.error("",e);
	        }
        }
        return parseFindCollection(result);
    }

    public Ticket moveStudies(ImageServerMoveDescription desc) {
        // The ticket in the move reply is what getMoveStatus later takes to ask about progress.
        String reply = sendMessage("xmlRequest", desc.toXML());
        return parseMove(reply);
    }

    public Ticket findMoveStudies(ImageServerFindMoveDescription fmdesc) {
        String reply = sendMessage("xmlRequest", fmdesc.toXML());
        return parseMove(reply);
    }

    /**
     * Requests the gateway configuration and returns the PACS nodes listed in it.
     * @return available PACS nodes, or null if the reply could not be parsed
     */
    public List<ImageServerNodeDescription> retrieveAvailableNodes() {
        // The config request has an empty value, giving a URL ending in "?config=";
        // retrieveAvailableServices sends the same request separately, so each call costs its own
        // round trip.
        String config = sendMessage("config", "");
        return parsePACSNodes(config);

    }

    public List<ImageServerDataServiceDescription> retrieveAvailableServices() {
        String config = sendMessage("config", "");
        return parseServices(config);
    }

    public void removeNode(ImageServerNodeDescription pacsNode) {
        String clientNode = compileRemoveRequest(pacsNode);

        // The gateway's reply is read but discarded; a failure shows up only as the
        // RuntimeException from sendMessage.
        sendMessage("node", clientNode);
        if (isVerbose())
            LOG.info("Sending gateway PACS node removal information: " + clientNode.toString());

    }

    public MoveStatus getMoveStatus(Ticket ticket) {

        // For ticket number "42" this sends the preamble followed by <audit ticket="42"
        // command="move"/>.
        String req = compileMoveProgress(ticket.getTicketNumber());
        String rsp = sendMessage("xmlRequest", req);
        return parseStatus(rsp);
    }

    private MoveStatus parseStatus(String reply) {
        // Stays null when parsing fails or the reply contains no audit_response element.
        MoveStatus status = null;
        StatusHandler statusHandler = new StatusHandler();
        StringReader reader = new StringReader(reply);
        SAXParser parser = null;
        try {
            // The borrowed parser goes back to the pool in the finally block, which also runs when
            // parse throws.
            parser = SAXParserPool.getSAXParser();
            parser.parse(new InputSource(reader), statusHandler);
            status = statusHandler.getStatus();
        }
        catch (SAXException e) {
            LOG.error(e);
        }
        catch (IOException e) {
            LOG.error(e);
        } finally {
            if (parser != null)
                SAXParserPool.releaseSAXParser(parser);
        }
        return status;
    }

    private Ticket parseMove(String reply) {
        // Same handler class as the find methods; only its ticket is read here.
        FindOrMoveResultsHandler handler = new FindOrMoveResultsHandler();
        StringReader reader = new StringReader(reply);
        SAXParser parser = null;
        try {
            parser = SAXParserPool.getSAXParser();
            parser.parse(new InputSource(reader), handler);
            return handler.getTicket();
        }
        catch (SAXException e) {
            LOG.error(e);
            return null;
        }
        catch (IOException e) {
            LOG.error(e);
            return null;
        } finally {
            if (parser != null)
                SAXParserPool.releaseSAXParser(parser);
        }
    }

    private String parseEcho(String reply) {
        EchoResultsHandler handler = new EchoResultsHandler();
        StringReader reader = new StringReader(reply);
        SAXParser parser = null;
        try {
            parser = SAXParserPool.getSAXParser();
            parser.parse(new InputSource(reader), handler);
            return handler.getResponse();
        }
        catch (SAXException e) {
            LOG.error(e);
            return null;
        }
        catch (IOException e) {
            LOG.error(e);
            return null;
        } finally {
            if (parser != null)
                SAXParserPool.releaseSAXParser(parser);
        }
    }

    private List<Study> parseFind(InputStream result) {
        FindOrMoveResultsHandler handler = new FindOrMoveResultsHandler();
        SAXParser parser = null;
        try {
            parser = SAXParserPool.getSAXParser();

            // An InputSource over the byte stream lets the parser take the character encoding from
            // the XML declaration.
            parser.parse(new InputSource(result), handler);
            return handler.getStudyLookup();
        }
        catch (SAXException e) {
            LOG.error("",e);
            return null;
        }
        catch (IOException e) {
        	LOG.error("",e);
        	return null;
        } finally {
            if (parser != null)
                SAXParserPool.releaseSAXParser(parser);
        }
    }
    
    private List<ImageCollection> parseFindCollection(InputStream result) {
        FindOrMoveResultsHandler handler = new FindOrMoveResultsHandler();
        SAXParser parser = null;
        try {
            parser = SAXParserPool.getSAXParser();

            parser.parse(new InputSource(result), handler);
            return handler.getImageCollections();
        }
        catch (SAXException e) {
        	LOG.error("",e);
            return null;
        }
        catch (IOException e) {
        	LOG.error("",e);
        	return null;
        } finally {
            if (parser != null)
                SAXParserPool.releaseSAXParser(parser);
        }
    }

    private String compileRemoveRequest(ImageServerNodeDescription localPACSNode) {
        String lpn = localPACSNode.getName();

        StringBuffer request = new StringBuffer(DEFAULT_PREAMBLE);
        // For a node named "PACS1" the request body is <removePACSNode name="PACS1" />.
        request.append("<removePACSNode");
        if (lpn != null) {
            request.append(" name=\"");
            request.append(lpn);
            request.append("\" />");
        }
        return request.toString();
    }

    private List<ImageServerDataServiceDescription> parseServices(String config) {
        List<ImageServerDataServiceDescription> services = null;
        StringReader reader = new StringReader(config);
        SAXParser parser = null;
        try {
            // A new handler for each call keeps the results of different replies apart.
            DataServiceHandler handler = new DataServiceHandler();

            parser = SAXParserPool.getSAXParser();
            parser.parse(new InputSource(reader), handler);
            services = handler.getServices();
        }
        catch (SAXException e) {
            LOG.error(e);
        }
        catch (IOException e) {
            LOG.error(e);
        } finally {
            if (parser != null)
                SAXParserPool.releaseSAXParser(parser);
        }
        return services;
    }

    private List<ImageServerNodeDescription> parsePACSNodes(String reply) {
        List<ImageServerNodeDescription> pacsNodes = null;
        StringReader reader = new StringReader(reply);
        SAXParser parser = null;

        try {
            AvailableNodesHandler handler = new AvailableNodesHandler();
            parser = SAXParserPool.getSAXParser();
            parser.parse(new InputSource(reader), handler);
            pacsNodes = handler.getPacsNodes();
        }
        catch (SAXException e) {
            LOG.error(e);
        }
        catch (IOException e) {
            LOG.error(e);
        } finally {
            if (parser != null) {
                SAXParserPool.releaseSAXParser(parser);
            }
        }
        return pacsNodes;
    }

    private String compileMoveProgress(String ticketId) {
        // Fixed to "move", so the command attribute is always written.
        String command = "move"; // default

        StringBuffer progress = new StringBuffer(DEFAULT_PREAMBLE);
        progress.append("<audit");

        progress.append(" ticket=\"");
        progress.append(ticketId);
        progress.append("\"");

        if (command != null) {
            progress.append(" command=\"");
            progress.append(command);
            progress.append("\"");
        }
        progress.append("/>");
        return progress.toString();
    }
}
