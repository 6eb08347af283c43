/*
 * Checks whether the filesystem path given by a node description's URL exists, returning the
 * result and keeping a readable message about it that getEchoMessage exposes afterwards.
 */
package imageserver.impl.filesystem;

import imageserver.model.ImageServerEchoDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.router.ImageServerEcho;

import java.io.File;

import org.apache.log4j.Logger;

public class CEcho implements ImageServerEcho {

    Logger LOG = Logger.getLogger(CEcho.class);
    /**
     * Replaced on every echo call and null before the first, so it only describes the most recent
     * check.
     */
    private String echoMessage;
    
    public boolean echo(ImageServerEchoDescription ised) throws Exception {

    	ImageServerNodeDescription isnd = ised.getNodeDescription();
    	File nodeFile = new File(isnd.getURL());

    	if (nodeFile.exists()) {
    		echoMessage = "Path exists";
    	} else {
    		echoMessage = "Path not found: " + nodeFile.getAbsolutePath();
    	}

        LOG.debug("Echo message: "+echoMessage);
    	return nodeFile.exists();
    }

    public String getEchoMessage() {
        return echoMessage;
    }
}
