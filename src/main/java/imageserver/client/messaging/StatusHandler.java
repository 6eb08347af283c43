/*
 * Builds a MoveStatus from a gateway audit reply during SAX parsing. An audit_response element
 * creates the MoveStatus and sets its source node. A targetNode element records the destination
 * for the image elements that follow it, and each image element registers one image status. Each
 * move element updates a status already registered under its end node and image key. image and
 * move elements need an earlier audit_response start tag, since moveStatus is null until one is
 * seen.
 */
package imageserver.client.messaging;

import imageserver.client.ImageStatus;
import imageserver.client.MoveStatus;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StatusHandler extends DefaultHandler {

    /**
     * Replaced at every audit_response, so only the last one in a reply is returned; stays null if
     * none appears.
     */
    private MoveStatus moveStatus = null;

    private String endNode = null; // source: destination defined in targetNode element
    /**
     * Overwritten by the fromPACSNode attribute of audit_response, and becomes null if that
     * attribute is absent.
     */
    private String currentSource = "source";
    private String currentErrormsg = ""; // never filled from the reply

    public MoveStatus getStatus() {
        return moveStatus;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        if (qName.equals("audit_response")) {
            moveStatus = new MoveStatus();
            currentSource = attributes.getValue("fromPACSNode");
            moveStatus.setFromNode(currentSource);
            moveStatus.setTicket(attributes.getValue("ticket"));
            moveStatus.setOverallStatus(attributes.getValue("status"));
            moveStatus.setTimestamp(attributes.getValue("createdtstamp"));
        }
        if (qName.equals("targetNode")) {
            endNode = attributes.getValue("toPACSNode");
        } else if (qName.equals("image")) {
            // Target and end node are both the latest targetNode value; this is null if no
            // targetNode came before this image.
            moveStatus.setStatus(currentSource, endNode, endNode, // send directly to targetNode
                    attributes.getValue("key"), attributes.getValue("status"), currentErrormsg);
        } else if (qName.equals("move")) {
            // get name of the end node: only for move status return message.
            String msgEndNode = attributes.getValue("endNode");
            String key = attributes.getValue("imageKey");
            // Move entries whose end node and image key match no registered image are skipped.
            ImageStatus stat = moveStatus.getStatus(msgEndNode, key);
            if (stat != null) {
                // A missing errMessage is stored as an empty string rather than null.
                stat.setErrorMsg(attributes.getValue("errMessage") == null ? "" : attributes.getValue("errMessage"));
                stat.setStatus(attributes.getValue("status"));
                stat.setTimestamp(attributes.getValue("timestamp"));
                stat.setTryNo(attributes.getValue("tryNumber"));
                stat.setSource(attributes.getValue("fromPACSNode"));
                stat.setTarget(attributes.getValue("toPACSNode"));
                stat.setEndNode(attributes.getValue("endNode"));
            }
        }

    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (qName.equals("audit_response")) {
            // Clears the destination so it does not carry into a later audit_response in the same
            // parse.
            endNode = null;
        }
    }
}
