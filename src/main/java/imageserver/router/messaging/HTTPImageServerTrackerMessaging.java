package imageserver.router.messaging;

import imageserver.model.ImageServerFindDescription;
import imageserver.model.ImageServerTrackerDescription;
import imageserver.router.Constants;
import imageserver.router.ImageServerCommandResult;
import imageserver.router.ImageServerFindResult;
import imageserver.router.ImageServerRouterCommand;
import imageserver.router.command.ImageServerFindCommand;
import imageserver.router.command.ImageServerMoveCommand;
import imageserver.util.HTTPImageServerMessaging;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import javax.xml.parsers.SAXParser;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import utility.xml.SAXParserPool;

public class HTTPImageServerTrackerMessaging extends HTTPImageServerMessaging {


    private static Logger LOG = Logger.getLogger(HTTPImageServerTrackerMessaging.class);


    public HTTPImageServerTrackerMessaging (String address, String port, String param, String servlet) {
        super(address, port, param, servlet);
    }


    public HTTPImageServerTrackerMessaging (ImageServerTrackerDescription istd) {
        super(istd.getIPAddress(), istd.getPort(),istd.getServletParam(),istd.getServlet());
    }
    
    /**
     * Sends the specified command as a tracker request to the tracker server.
     * @param xmlCommandDescription - Command and its details in Tracker command xml format.
     * @return The string that was returned from the tracker.
     */
    public String sendTrackerMessage(String xmlCommandDescription) {
        return super.sendMessage(xmlCommandDescription);
    }


    /**
     * Sends a tracker message to get a ticket number. 
     * @param cmdXMLDescription
     * @return ticket number as integer, or -1 if none could be obtained
     */
    public int getTicketNo(String cmdXMLDescription) {
        String trackerMessage = sendTrackerMessage(cmdXMLDescription);

        LOG.debug("Tracker msg: "+ trackerMessage);
        return parseTicketNo(trackerMessage);
    }


    /**
     * Sends an update about the status of the command to the imagerequest tracker.
     * @param cmd  Command that was processed
     * @param cmdresult Result of command execution
     */
    public void sendUpdateMessage(ImageServerRouterCommand cmd, ImageServerCommandResult cmdresult) {
        String msg = null;
        if (cmd instanceof ImageServerMoveCommand) {
            msg = buildMoveUpdateMessage((ImageServerMoveCommand)cmd, cmdresult);
        }else if (cmd instanceof ImageServerFindCommand) {
            // A composite that failed before its find step finished brings a plain result: its
            // status and message are sent with no studies.
            ImageServerFindResult fresult = cmdresult instanceof ImageServerFindResult ? (ImageServerFindResult) cmdresult
                    : new ImageServerFindResult();
            if (fresult != cmdresult) {
                fresult.setStatus(cmdresult.getStatus());
                fresult.setErrMsg(cmdresult.getErrMsg());
            }
            msg = buildFindMessage((ImageServerFindCommand) cmd, fresult);
        }
        // Only move and find commands build a message; for any other command type msg is still
        // null here.
        LOG.debug("Sending tracker msg: "+msg);
        sendMessage(msg);
    }


    /**
     * Sends an audit message to the tracker.
     * @param ticket
     * @param command
     * @return
     */
    public String sendAuditMessage(String ticket, String command) {
        String msg = "<audit ticket=\""+ticket+"\" command=\""+ command + "\" />";
        return sendMessage(msg);
    }




    /**
     * Sends an UPDATE message with RET status and error message back to
     * to tracker
     * @param command
     * @return
     */
    public String sendRetryMessage(ImageServerRouterCommand command) {
        // Only the first target image of a move is reported. An empty target list throws
        // IndexOutOfBoundsException.
        String imgkey = command instanceof ImageServerMoveCommand ? ((ImageServerMoveCommand)command).getDescription().getTargetImages().get(0) : null;
        int rid = command.getRid();
        String cmdtype = null;
        String toClause = "";
        if (command instanceof ImageServerMoveCommand) {
            cmdtype = "move";
            // Only move updates carry a "to" attribute. The trailing space keeps it separate from
            // the next attribute.
            toClause = Constants.TrkrConst.TO.toString()+"=\""+((ImageServerMoveCommand)command).getDescription().getTargetNodes().get(0)+ "\" ";
        }
        else if (command instanceof ImageServerFindCommand) {
            cmdtype = "find";
        }
        String errmsg = command.getErrorMessage();
        LOG.debug("Doing retry with error message: "+errmsg);
        //build the UPDATE message to send to tracker
        String msg = "<"+Constants.TrkrConst.UPDATE+" command=\""+ cmdtype+"\" "
        +Constants.TrkrConst.REQID+"=\""+rid+"\" "
        +Constants.TrkrConst.IMG+"=\""+imgkey+"\" "
        +Constants.TrkrConst.STATUS+"=\""+"RET"+"\" "
        + toClause
        +Constants.TrkrConst.ERRMSG+"=\""+errmsg+"\" "
        +Constants.TrkrConst.END+"=\""+command.getFinalDestination()+"\"/>";

        return sendMessage(msg);
    }


    /**
     * Builds the update message to send to the tracker based on the supplied
     * ImageServerCommand object and its results
     * @param cmd
     * @param result
     * @return
     */
    private String buildMoveUpdateMessage( ImageServerMoveCommand cmd, ImageServerCommandResult result) {
        // Only the first target image and the first target node are reported, so both lists must
        // be non-empty.
        String xml = "<status_update command=\""+Constants.TrkrConst.MOVE+"\" "
        +Constants.TrkrConst.REQID.toString()+"=\""+ cmd.getRid()+"\" "
        +Constants.TrkrConst.IMG.toString()+"=\""+ cmd.getDescription().getTargetImages().get(0) + "\" "
        + Constants.TrkrConst.TO.toString() + "=\""+ cmd.getDescription().getTargetNodes().get(0)+ "\" "
        + Constants.TrkrConst.END.toString() + "=\"" + cmd.getFinalDestination() + "\" status=\""+result.getStatus() + "\" ";
        String msg = result.getErrMsg();
        // The error attribute is left out when the message is null or empty, so the tracker sees
        // no empty errmsg.
        if (msg !=null && !msg.equals("") ) {
            xml += Constants.TrkrConst.ERRMSG +"=\""+msg+"\"";
        }
        xml += "/>";
        return xml;
    }



    /**
     * Builds the update message to send to the tracker based on the supplied
     * find command and it's results.
     * @param cmd
     * @param result
     * @return
     */
    private String buildFindMessage( ImageServerFindCommand cmd, ImageServerFindResult result) {
        String xml = "<find "+Constants.TrkrConst.REQID.toString()+"=\""+ cmd.getRid()+"\" "
        + Constants.TrkrConst.END.toString() + "=\"" + cmd.getFinalDestination() + "\" "
        + Constants.TrkrConst.CUR.toString() + "=\"" + cmd.getSourceNode() +"\" status=\""+result.getStatus() + "\"";
        ImageServerFindDescription isfd = cmd.getFindDescription();
        List<String> imglist  = isfd.getRequestedUIDs();
        LOG.debug("Sending FIND update xml with ImagesFound = " + result.getStudies().size());
        // When no UIDs were requested, the number of studies found is sent. Otherwise only the
        // first requested UID is sent and the count is left out.
        if (imglist.isEmpty())
            xml += " "+Constants.TrkrConst.IMGFOUND+"=\""+result.getStudies().size()+"\"";
        else
            xml += " "+Constants.TrkrConst.IMG+"=\""+imglist.get(0)+"\"";
        String msg = result.getErrMsg();
        // The status attribute ends without a trailing space, so every appended attribute starts
        // with its own space.
        if (msg !=null && !msg.equals("") ) {
            xml += " "+Constants.TrkrConst.ERRMSG +"=\""+msg+"\"";
        }
        xml += "/>";
        return xml;
    }

    /**
     * Returns the ticket number from the xml request_reponse message from the tracker.
     * @param trackerMessage
     * @return ticket number, or -1 if it could not be parsed
     */
    private int parseTicketNo(String trackerMessage) {
        int ticketNo = -1;
        // A null reply gives -1 without parsing.
        if (trackerMessage != null) {
            try {
                MoveCommandStatusParser csp = new MoveCommandStatusParser();
                parseCommand(trackerMessage, csp);
                ticketNo = csp.getTicketNo();
            } catch (Exception e) {
                LOG.debug("Tracker comm error: ", e);
            }
        }
        return ticketNo;
    }



    /**
     * Parses the SAX event generated by the SAXParser and stores the tag attributes
     * into local instance variables.  getTicketNo() method call is used to retrieve
     * the ticket number received in the request_response tag from the tracker.
     * ticketNo stays null when no request_response tag was seen.
     */
    class MoveCommandStatusParser extends DefaultHandler {
        private Integer ticketNo;

        public MoveCommandStatusParser() {
            super();
        }

        /**
         * If no request_response tag was seen, ticketNo is null and unboxing it throws
         * NullPointerException, which parseTicketNo turns into -1.
         */
        public int getTicketNo() {
            return ticketNo;
        }

        @Override
        public void startElement(String uri, String localname, String qname, Attributes attr) {
            // Matches on the local name, so the tag is found with or without a namespace prefix.
            if (localname.compareTo("request_response") == 0) {
                ticketNo = getSafeInt(attr.getValue("ticket"));
            }
            return;
        }
    }

    private void parseCommand (String xmlcmd, DefaultHandler csp) throws UnsupportedEncodingException, SAXException, IOException {
        // The reply is URL-decoded as UTF-8 before parsing, so "%3C" becomes "<" and "+" becomes a
        // space.
        StringReader sr = new StringReader(URLDecoder.decode(xmlcmd, "UTF-8"));
        InputSource is = new InputSource(sr);
        SAXParser parser = SAXParserPool.getSAXParser();
        parser.parse(is, csp);
        // The parser is returned to the pool only after parse completes without throwing.
        SAXParserPool.releaseSAXParser(parser);

        sr.close();
    }

    /**
     * A missing or non-numeric ticket attribute gives -1; "42" gives 42.
     */
    private Integer getSafeInt(String idstring) {
        int i = -1;
        try {
            i = Integer.valueOf(idstring);
        } catch (Exception ex) { }
        return i;
    }
}
