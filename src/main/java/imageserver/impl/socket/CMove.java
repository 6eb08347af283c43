/*
 * Asks a source node, over a socket, to move data to a destination node and returns the status the
 * source node reports. The request is a text header plus the move description's XML, with the
 * destination's address and port spliced in. The reply is read until the closing move-result tag,
 * then parsed by the nested SAX handler for its result and errMsg attributes. The error message is
 * kept in the instance and read through getErrorMessage after move returns.
 */
package imageserver.impl.socket;

import imageserver.client.node.TextHeader;
import imageserver.model.ImageServerMoveDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.router.ImageServerMove;
import imageserver.util.ParserUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CMove extends ImageServerMove {
    public static final String FILE_PATH_PARAM = "filePath";

    private Logger LOG = Logger.getLogger(CMove.class);
    /**
     * Set by each parsed reply from its errMsg attribute. It keeps the previous call's value when
     * a move fails with an I/O error before parsing.
     */
    String errmsg = null;

    @Override
    public String move(ImageServerMoveDescription ismd, ImageServerNodeDescription fromNode,
            ImageServerNodeDescription toNode) {

        LOG.debug("We r attempting to perform a Socket move.");
        // Stays null when parsing fails; an I/O error turns it into ERR.
        String result = null;

        String address = fromNode.getIPAddress();
        int port = fromNode.getPort();

        SocketChannel sc = null;
        try {
            sc = SocketHelper.getSocketChannel(address, port);

            LOG.debug("Got socket channel for CMove: " + sc);

            StringBuffer sb = new StringBuffer();

            TextHeader header = new TextHeader();

            sb.append(header.toXML());
            // The destination attributes are inserted just before toPACSNode=, so toPACSNode="x"
            // becomes address="h" port="p" toPACSNode="x". If that text is absent, indexOf gives
            // -1 and insert throws an unchecked exception that neither catch handles.
            sb.append(ismd.toXML());
            
            //VERY KLUGEY forumla for adding toPACS address into MoveDescription XML
            sb.insert(sb.indexOf("toPACSNode="), "address=\"" + toNode.getIPAddress() + "\" port=\"" + toNode.getPort()
                    + "\" ");

            ByteBuffer buffer = ByteBuffer.wrap(sb.toString().getBytes());

       
            // The channel is blocking; the loop covers writes that send only part of the buffer.
            while (buffer.hasRemaining()) {
                sc.write(buffer);
            }

            
            // The request's buffer is reused for reading, which limits each read to the request's
            // length. The output is not shut down, so the node must answer without seeing end of
            // stream.
            buffer.clear();


            StringBuffer strBuffer = new StringBuffer();

             while (true) {
                 LOG.debug("reading...");
                 int n = sc.read(buffer);
                 LOG.debug("channel read int: n = " + n);
                 
                 if(n > 0) {
                     LOG.debug("reading back cmove result.");
                     buffer.flip();

                     Charset charset = Charset.forName("us-ascii");
                     CharsetDecoder decoder = charset.newDecoder();
                     CharBuffer charBuffer = decoder.decode(buffer);

                     strBuffer.append(charBuffer.toString());
                     LOG.debug("CMove result: " + strBuffer.toString());
                     buffer.clear();

                     // Reading ends at the closing tag or when the node closes the connection. The
                     // accumulated text is searched, so a tag split across reads still matches.
                     if (strBuffer.indexOf("</socket_move_result>") != -1) break;
                 } 
                 else if (n == -1) {
                     break;
                 }
             }
             
            
         
            LOG.debug("Should be closing channel here!");
            if (sc != null && sc.isConnected()) {
                sc.close();
            }
            

            SocketMoveResultParser smrp = new SocketMoveResultParser();
            ParserUtils.parseCommand(strBuffer.toString(), smrp);
            result = smrp.getStatus();
            this.errmsg = smrp.getMsg();

            LOG.debug("move result: " + result);
            LOG.debug("move msg: " + errmsg);

        } catch (IOException e) {
            LOG.error("", e);
            result = "ERR";
        } catch (SAXException e) {
            LOG.error("", e);
            e.printStackTrace();
        }

       
        return result;
    }

    
    public String getErrorMessage() {
        return errmsg;
    }
    
    /**
     * Collects the result and errMsg attributes of the socket_move_result element.
     */
    private class SocketMoveResultParser extends DefaultHandler {

        private String msg = null;
        private String status = null;
        
        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
        
      
        /**
         * Only socket_move_result is read. If it appears more than once, the last one wins, and a
         * missing attribute gives null.
         */
        public void startElement(String uri, String localname, String qname, Attributes attr) {
            
            if (localname.compareTo("socket_move_result") == 0) {
                LOG.debug("parsing move result.");
                setStatus(attr.getValue("result"));
                setMsg(attr.getValue("errMsg"));               

            }
        }
    }

}
