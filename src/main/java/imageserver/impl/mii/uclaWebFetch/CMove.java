/*
 * Asks a webfetch HTTP service to send study images to a destination DICOM node, then polls until
 * each request finishes. move() fills an XML template with the PACS name, the destination AE title
 * and each image UID, and posts it. It parses the reply with FetchStudyResultParser to get a
 * request id (rid), then posts a status query for that rid every five seconds, parsing each reply
 * with CheckStatusResultParser, until the status is neither PENDING nor FETCHING. Retryable reply
 * texts become RetriableException; other failures return "ERR" and leave a message for
 * getErrorMessage() to read after move() returns. The inner parsers write the rid, fetchStatus and
 * errorMessage fields, and these fields carry over from image to image and from call to call.
 */
package imageserver.impl.mii.uclaWebFetch;

import imageserver.impl.utilities.HttpXMLMultiThreadedClientWrapper;
import imageserver.model.ImageServerMoveDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.router.ImageServerMove;
import imageserver.router.RetriableException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParser;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpRecoverableException;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import utility.xml.SAXParserPool;

/**
 *<pre>
 Sends a CMOVE request to the webfetch server and polls its status.

 stores status message retrievable using getErrorMessage().
</pre>
 */
public class CMove extends ImageServerMove {
    private Logger LOG = Logger.getLogger(CMove.class);
    public static final String PACS_PARAM = "PACS";
    /**
     * Reply texts that count as transient: both getRetryMsg and testForRetryable look for these
     * two.
     */
    private static final String RETRYABLE_SUBOP = "Normal: Refused: OutOfResourcesSubOperations";
    private static final String RETRYABLE_UNABLE_TO_PROCESS = "Normal: Failed: UnableToProcess";
    /**
     * Checked only by getRetryMsg, so it is detected only in the body of the first fetch reply.
     */
    private static final String LOCAL_LIMIT_EXCEEDED = "Result: Rejected Transient, source: Service Provider (Presentation Related), Reason: Local Limit Exceeded";
    private static final String SERVICE_NOT_SUPPORTED = "# Dicom-Data-Set# Used TransferSyntax: LittleEndianImplicit(0000,0902) LO [CMOVE service not supported ]";
    private static final String FATAL_RSP_500_UNKNOWN_DESTINATION = "Unknown destination [ACTION: abort fetch]";
    private static final String FATAL_RSP_500_IMAGE_NOT_FOUND = "Fetching an unknown fetchable is not supported, please try to query first";
    /**
     * Checked only by testForRetryable, which throws a generic retry message instead of this text.
     */
    private static final String SUB_OPS_COMPLETE = "Warning: SubOperationsCompleteOneOrMoreFailures";
    /**
     * %RID% is replaced with the request id taken from the fetchStudy reply.
     */
    private static final String RID_QUERY_XML = new String(
            "<xml><checkStatus><rid value='%RID%'/></checkStatus></xml>");
    private static final String DEFAULT_CMOVE_CONFIG = new String("webfetch.cmove.xml");
    /**
     * %PACS% and %AETITLE% are filled once per move and %UID% once per image; replaceAll reads
     * each value as a regex replacement string, so a $ or backslash in it is interpreted rather
     * than copied.
     */
    private static String CMOVE_QUERY_TEMPLATE = new String(
            "<xml><fetchStudy><uid value='%UID%'/><PACS name='%PACS%'/><dicomNode AET='%AETITLE%'/></fetchStudy></xml>");
    /**
     * Status of the latest fetch or status reply; it is not reset at the start of move, so an
     * empty image list returns whatever an earlier call left, or null on a new instance.
     */
    private String fetchStatus = null;
    /**
     * Request id written by FetchStudyResultParser; move clears it before each parse so that a
     * reply without a rid ends in "ERR".
     */
    private String rid = null;
    /**
     * Written by move, testForRetryable and both parsers; its value after move returns is what
     * getErrorMessage reports.
     */
    private String errorMessage = null;
    /**
     * When true, the destination and the filled query are logged for each image.
     */
    boolean verbose = true;
    /**
     * Connection and response timeouts and the retry count passed to the HTTP wrapper for every
     * request.
     */
    private static int connectionTimeout = 20000;
    private static int tries = 3;
    private static int responseTimeout = 120000;

    /**
     * Sends a webfetch request for each target image and polls its status until it is
     * no longer PENDING or FETCHING.
     * @param ismd move description holding the PACS parameter and the target images
     * @param fromNode webfetch node; its URL is the request destination
     * @param toNode destination node; its AE title receives the images
     * @return the last fetch status, or "ERR" on failure of any image.
     * @throws RetriableException on transient errors that should return retry message
     */
    @Override
    public String move(ImageServerMoveDescription ismd, ImageServerNodeDescription fromNode, ImageServerNodeDescription toNode)
            throws RetriableException {
        String urlDest = fromNode.getURL();

        // The PACS name is looked up as "PACS" first, then as "pacs".
        String pacsType = ismd.getParameter(PACS_PARAM);
        if (pacsType == null) {
            pacsType = ismd.getParameter(PACS_PARAM.toLowerCase());
        }

        // Without a PACS name no request is sent at all.
        if (pacsType == null) {
            errorMessage = "CFind webfetch implementation has failed to provide the PACS source in the Study object for CMove.";
            return "ERR";
        }

        List<String> images = ismd.getTargetImages();

        String cmoveXMLTemplate = CMOVE_QUERY_TEMPLATE;
        cmoveXMLTemplate = cmoveXMLTemplate.replaceAll("%PACS%", pacsType);
        SAXParser parser = null;

        String storeAETitle = toNode.getAETitle();
        LOG.debug("TO AETITLE: " + storeAETitle);
            String cmoveStoreXMLStr = cmoveXMLTemplate.replaceAll("%AETITLE%", storeAETitle);
            // Images are fetched one at a time in list order; the first one that fails ends the
            // whole move.
            for (String requestedUID : images) {
                String cmoveImagesXMLStr = cmoveStoreXMLStr.replaceAll("%UID%", requestedUID);
                if (verbose) {
                    LOG.error("Setting up for CMove request from " + urlDest);
                    LOG.error("  Query: " + cmoveImagesXMLStr);
                }

                InputStream is = null;

                boolean requestSucceeded = true;
                int httpResponse = -1;
                HttpXMLMultiThreadedClientWrapper hxcw = null;
                String rstr = null;
                try {
                    // A connection timeout or a recoverable HTTP error becomes a
                    // RetriableException; any other Throwable is only logged, which leaves rstr
                    // null.
                    hxcw = new HttpXMLMultiThreadedClientWrapper(urlDest, cmoveImagesXMLStr, responseTimeout);
                    hxcw.setConnectionTimeout(connectionTimeout);
                    hxcw.setResponseTimetout(responseTimeout);
                    rstr = hxcw.receiveAsString(tries);
                } catch (HttpConnection.ConnectionTimeoutException ex) {
                    throw new RetriableException("Connection timed out");
                } catch (HttpRecoverableException ex) {
                    throw new RetriableException("Recoverable HTTP exception");
                } catch (Throwable ex) {
                    LOG.error("", ex);
                }
                // A retryable text in the body takes priority over the HTTP status code.
                if (rstr != null && getRetryMsg(rstr) != null) {
                    throw new RetriableException(getRetryMsg(rstr));
                }
                String rmsg = hxcw.getHttpResponseMessage();
                // On any status other than 200 the move returns "ERR"; the webfetch text for an
                // unknown fetchable is turned into an "Image key not found" message for that UID.
                if (hxcw.getHttpResponseCode() != 200) {
                    String status = "ERR";
                    LOG.error("CMOVE: returning error#1:" + status + ", http response: " + hxcw.getHttpResponseCode()
                            + ", " + rmsg);
                    LOG.error("RequestedUID: " + requestedUID + "; Store AETitle: " + storeAETitle);
                    if (rmsg != null && rmsg.contains("Fetching an unknown fetchable is not supported")) {
                        errorMessage = "Image key not found: " + requestedUID;
                    } else {
                        errorMessage = rmsg;
                    }
                    return status;
                }
                LOG.error("HttpResponseMessage is " + rmsg);
                LOG.debug("Response String is " + rstr);

                // Besides throwing on a retryable text, each call sets errorMessage to null when
                // nothing matches.
                testForRetryable(rstr);
                testForRetryable(rmsg);

                // A reply without a rid must not reuse the rid of an earlier image.
                rid = null;
                // The handler writes rid, fetchStatus and errorMessage straight into this object's
                // fields; if the parse fails, requestSucceeded is false and the image ends in
                // "ERR".
                try {
                    parser = SAXParserPool.getSAXParser();
                    DefaultHandler handler = new FetchStudyResultParser();
                    org.xml.sax.InputSource aSource = new org.xml.sax.InputSource(new StringReader(rstr));
                    parser.parse(aSource, handler);
                } catch (Exception ex) {
                    LOG.error("", ex);
                    requestSucceeded = false;
                } finally {
                    SAXParserPool.releaseSAXParser(parser);
                    try {
                        is.close();
                    } catch (Exception ignore) {
                    }
                }

                // Status polling needs both a parsed reply and a rid; otherwise the move returns
                // "ERR" with whatever message the parser left.
                if (requestSucceeded && (rid != null)) {

                    errorMessage = null;

                    LOG.debug("WEBFETCH moveStudy: rid status is " + rid);
                    httpResponse = -1;

                    String ridQueryXML = RID_QUERY_XML;

                    ridQueryXML = ridQueryXML.replaceAll("%RID%", rid);
                    LOG.error("WEBFETCH moveStudy: rid query is " + ridQueryXML);

                    // poll the request status until webfetch is done with it
                    do {
                        // The five-second wait comes before every status query, including the
                        // first one.
                        try {
                            Thread.sleep(5000);
                        } catch (Exception ignore) {
                        }

                        ByteArrayInputStream bais = null;

                        parser = null;
                        CheckStatusResultParser resultparser;
                        try {
                            // Each poll uses a new wrapper with its own 300000 response timeout
                            // instead of the field responseTimeout.
                            hxcw = new HttpXMLMultiThreadedClientWrapper(urlDest, ridQueryXML, 300000);
                            hxcw.setConnectionTimeout(connectionTimeout);

                            bais = hxcw.receiveAsStream(tries);
                            resultparser = null;
                        } catch (Throwable ex) {
                            LOG.error("", ex);

                            // A failed status query records the HTTP code and message, then throws
                            // so that the whole move can be retried.
                            errorMessage = "http response: " + hxcw.getHttpResponseCode() + ", "
                                    + hxcw.getHttpResponseMessage();
                            try {
                                bais.close();
                            } catch (Exception ex2) {
                            }
                            throw new RetriableException("Communication failure with WebFetch.");
                        }
                        // When a status reply fails to parse, fetchStatus keeps its previous
                        // value; for example, a PENDING from the fetch reply keeps the loop
                        // polling.
                        try {
                            resultparser = new CheckStatusResultParser();
                            parser = SAXParserPool.getSAXParser();
                            org.xml.sax.InputSource aSource = new org.xml.sax.InputSource(bais);
                            parser.parse(aSource, resultparser);
                            // A status reply without a message element sets errorMessage to null,
                            // and one without fetchStatus sets the status to null, which ends the
                            // loop.
                            errorMessage = resultparser.getErrorMessage();
                            fetchStatus = resultparser.getFetchStatus();
                        } catch (Exception ex) {
                            LOG.error("", ex);
                        } finally {
                            SAXParserPool.releaseSAXParser(parser);
                        }
                        LOG.error("WEBFETCH moveStudy: request key= rid=" + rid + ", status=" + fetchStatus);
                    } while ("PENDING".equals(fetchStatus) || "FETCHING".equals(fetchStatus));

                    // An ERR that is not retryable ends the move with ERR and its message; the
                    // remaining images are not fetched.
                    if ("ERR".equals(fetchStatus)) {
                        LOG.error("Error Message: " + errorMessage);
                        // testForRetryable overwrites errorMessage, so it is saved here and
                        // restored when no retryable text was found.
                        String statusMessage = errorMessage;
                        testForRetryable(errorMessage);
                        errorMessage = statusMessage;
                        return fetchStatus;
                    }
                } else {
                    return "ERR";
                }
            }
        // Status of the last image, reached only when no image ended in ERR.
        return fetchStatus;
    }

    /**
     * Checks a reply text for the retryable markers in a fixed order and throws on the first
     * match; a null text changes nothing.
     */
    private void testForRetryable(String rstr) {
        if (rstr == null)
            return;
        String exmsg = null;
        if (rstr.indexOf(RETRYABLE_SUBOP) != -1) {
            exmsg = RETRYABLE_SUBOP;
        } else if (rstr.indexOf(RETRYABLE_UNABLE_TO_PROCESS) != -1) {
            exmsg = RETRYABLE_UNABLE_TO_PROCESS;
        } else if (rstr.contains(SUB_OPS_COMPLETE)) {
            exmsg = "Retrying: Transfer failed due to error on Webfetch end.";
        }

        // errorMessage becomes the matched text, or null when nothing matched.
        errorMessage = exmsg;
        if (exmsg != null) {
            throw new RetriableException(exmsg);
        }
    }

    /*
     Returns the retryable message found in the webfetch response, or null if there is none.
     */
    private String getRetryMsg(String str) {
        // The first match in this order wins; the caller makes sure str is not null.
        if (str.indexOf(RETRYABLE_SUBOP) != -1) {
            return RETRYABLE_SUBOP;
        } else if (str.indexOf(RETRYABLE_UNABLE_TO_PROCESS) != -1) {
            return RETRYABLE_UNABLE_TO_PROCESS;
        } else if (str.indexOf(LOCAL_LIMIT_EXCEEDED) != -1) {
            return LOCAL_LIMIT_EXCEEDED;
        } else if (str.indexOf(SERVICE_NOT_SUPPORTED) != -1) {
            return SERVICE_NOT_SUPPORTED; //wait and try again later
        }
        return null;
    }

    /**
     * Reports the message left by the latest move call; null after a successful run.
     */
    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Reads one status reply: the status attribute of fetchStatus and the trimmed text of message.
     * Its fields hide the outer ones of the same name, so move copies them out through the
     * getters.
     */
    private class CheckStatusResultParser extends DefaultHandler {

        boolean gettingErrorMessage = false;
        private StringBuffer errorMessageBuffer = null;
        // /xml/fetchStatus/@status
        private String fetchStatus = null;
        // /xml/fetchStatus/message/text()
        private String errorMessage = null;

        public String getErrorMessage() {
            return errorMessage;
        }

        public String getFetchStatus() {
            return fetchStatus;
        }

        public CheckStatusResultParser() {
            super();
        }

        @Override
        public void startElement(String uri, String localname, String qname, Attributes attr) throws SAXException {
            // Matching uses localname, which SAX fills only when the parser does namespace
            // processing.
            if (localname.compareTo("fetchStatus") == 0) {
                fetchStatus = attr.getValue("status");
            }

            if (localname.compareTo("message") == 0) {
                gettingErrorMessage = true;
                // Each message element starts a new buffer, so the last message in the reply wins.
                errorMessageBuffer = new StringBuffer();
            }
        }

        @Override
        public void characters(char[] ch, int start, int len) throws SAXException {
            if (gettingErrorMessage) {
                String value = new String(ch, start, len);
                errorMessageBuffer.append(value);
            }
        }

        @Override
        public void endElement(String uri, String localname, String qname) throws SAXException {
            if (localname.compareTo("message") == 0) {
                errorMessage = errorMessageBuffer.toString().trim();
                gettingErrorMessage = false;
            }
        }
    }

    /**
     * Reads the fetchStudy reply and writes fetchStatus, rid and errorMessage directly into the
     * enclosing CMove instance.
     */
    private class FetchStudyResultParser extends DefaultHandler {

        boolean gettingMessage = false;
        /**
         * Created on first text and never reset, so the text of several message elements is joined
         * together.
         */
        StringBuffer messageBuffer = null;

        @Override
        public void startElement(String uri, String localname, String qname, Attributes attr) throws SAXException {
            if (localname.compareTo("fetchStatus") == 0) {
                fetchStatus = attr.getValue("status");
            }
            if (localname.compareTo("rid") == 0) {
                rid = attr.getValue("value");
            }
            if (localname.compareTo("message") == 0) {
                // gettingMessage is never set back to false, so all text after the first message
                // start tag is collected, whichever element holds it.
                gettingMessage = true;
            }
        }

        @Override
        public void characters(char[] ch, int start, int len) throws SAXException {
            if (gettingMessage) {
                if (messageBuffer == null) {
                    messageBuffer = new StringBuffer();
                }
                messageBuffer.append(new String(ch, start, len));
            }
        }

        @Override
        public void endElement(String uri, String localname, String qname) throws SAXException {
            if (localname.compareTo("message") == 0) {
                LOG.error("STATUS MESSAGE: " + messageBuffer);
                // If the message element held no text, errorMessage keeps its earlier value.
                if (messageBuffer != null) {
                    errorMessage = messageBuffer.toString().trim();
                }
            }
        }
    }
}
