/*
 * Forwards a find request to a node over a socket and copies the node's reply to the caller's
 * stream as it arrives. The request is a text header element followed by the description's XML.
 * Reading stops at the closing results tag or at end of stream.
 */
package imageserver.impl.socket;

import imageserver.model.ImageServerFindDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.router.ImageServerFind;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.apache.log4j.Logger;

public class CFind extends ImageServerFind {
    private static Logger LOG = Logger.getLogger(CFind.class);
    


    @Override
    public void find(OutputStream out, ImageServerFindDescription isfd, ImageServerNodeDescription isnd) {
        String address = isnd.getIPAddress();
        int port = isnd.getPort();

        SocketChannel sc = null;
        try {
            sc = SocketHelper.getSocketChannel(address, port);
            // In non-blocking mode a read that finds no data returns 0, and the loop below tries
            // again until data or end of stream arrives.
            sc.configureBlocking(false);
            
            LOG.debug("Find command XML: " + isfd.toXML());
            StringBuffer findsb = new StringBuffer("<header datatype=\"TEXT\">");

            findsb.append("</header>");
            findsb.append(isfd.toXML());


            // The request is encoded with the platform default charset, while replies are decoded
            // as US-ASCII.
            ByteBuffer buffer = ByteBuffer.wrap(findsb.toString().getBytes());
            sc.write(buffer);
            // Half-closing the output tells the node the request is complete, while the reply can
            // still be read.
            sc.socket().shutdownOutput();

           
            // The request's buffer is reused for reading, so each read takes at most as many bytes
            // as the request held.
            buffer.clear();

            StringBuffer strBuffer = new StringBuffer();

            while (true) {
                int n = sc.read(buffer);
                if(n > 0) {
                    LOG.debug("Reading back FIND results.");
                    buffer.flip();

                    Charset charset = Charset.forName("us-ascii");
                    CharsetDecoder decoder = charset.newDecoder();
                    CharBuffer charBuffer = decoder.decode(buffer);

                    strBuffer.append(charBuffer.toString());
                    // Each decoded chunk goes straight to the output, so the caller receives
                    // partial results before the end tag arrives.
                    out.write(charBuffer.toString().getBytes());
                    LOG.debug("CFind result: " + strBuffer.toString());
                    buffer.clear();

                    // The whole accumulated text is searched, so an end tag split across two reads
                    // is still found.
                    if (strBuffer.indexOf("</socket_find_results>") != -1) break;
                } 
                else if (n == -1) {
                    break;
                }
            }
            out.flush();

            LOG.debug("Closing channel for socket find");
            if (sc != null && sc.isConnected()) {
                sc.close();
            }
        } catch (IOException e) {
            LOG.error("", e);

        } 
        
       
    }
    


}
