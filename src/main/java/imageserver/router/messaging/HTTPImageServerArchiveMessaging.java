package imageserver.router.messaging;

import imageserver.util.HTTPImageServerMessaging;

import java.io.OutputStream;

import org.apache.log4j.Logger;

public class HTTPImageServerArchiveMessaging extends HTTPImageServerMessaging {

    private static Logger LOG = Logger.getLogger(HTTPImageServerArchiveMessaging.class);


    /**
     * Both constructors only pass their arguments to HTTPImageServerMessaging; this class adds no
     * state of its own.
     */
    public HTTPImageServerArchiveMessaging (String address, String port, String param, String servlet) {
        super(address, port, param, servlet);
    }


    public HTTPImageServerArchiveMessaging (String url, String paramname) {
        super(url, paramname);
    }


    /**
     * Sends the specified command to the archive server.
     * @param xmlCommandDescription - Command to be sent to the archive server.
     * @return The string that was returned from the archive.
     */
    public String sendArchiveMessage(String xmlCommandDescription) {
        // The archive reply comes back as the return value. Use the stream overload when the reply
        // should go to a stream instead.
        return super.sendMessage(xmlCommandDescription);
    }


    /**
     * Sends the specified command to the archive server, using the given output stream.
     * @param xmlCommandDescription - Command to be sent to the archive server.
     * @param os - Output stream handed to the messaging layer.
     * @return whether the archive's whole reply was written to os.
     */
    public boolean sendArchiveMessage(String xmlCommandDescription, OutputStream os) {
        // The reply goes to os rather than being returned, so the caller owns and closes the
        // stream.
        return super.sendMessage(xmlCommandDescription, os);
    }
}
