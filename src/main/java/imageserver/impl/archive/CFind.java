/*
 * Handles find for archive nodes by passing the output stream to the streaming find in
 * ArchiveHelper, which writes the wrapped archive reply to that stream.
 */
package imageserver.impl.archive;

import imageserver.model.ImageServerFindDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.router.ImageServerFind;

import java.io.OutputStream;

import org.apache.log4j.Logger;

public class CFind extends ImageServerFind{
    private static Logger LOG = Logger.getLogger(CFind.class);
    
    @Override
       public void find(OutputStream out, ImageServerFindDescription isfd, ImageServerNodeDescription isnd) {

           ArchiveHelper.find(out, isfd, isnd, LOG);
       }

}
