/*
 * Echoes an archive node by sending an echo command to its URL. The reply is kept URL-encoded in
 * instance state for getEchoMessage, so that call only reflects the last echo made.
 */
package imageserver.impl.archive;

import imageserver.impl.mii.uclaWebFetch.HTTPConnector;
import imageserver.model.ImageServerEchoDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.router.ImageServerEcho;

import java.net.URLEncoder;

public class CEcho extends HTTPConnector implements ImageServerEcho {

    private String echoMessage;

    @Override
    public boolean echo(ImageServerEchoDescription ised) throws Exception {
        ImageServerNodeDescription isnd = ised.getNodeDescription();

        String echoURL = isnd.getURL() + "?command=<echo/>";

        LOG.debug("Echo url: " + echoURL);

        echoMessage = sendHTTPMessage(echoURL, "");
        if (echoMessage != null) {
            echoMessage = URLEncoder.encode(echoMessage, "UTF-8");
        }
        
        LOG.info("Echo msg: " + echoMessage);

        // Success means only that some reply came back; its content is not checked.
        if (echoMessage == null) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public String getEchoMessage() {
        return echoMessage;
    }
}
