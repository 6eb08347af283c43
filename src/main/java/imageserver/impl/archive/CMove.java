package imageserver.impl.archive;

import imageserver.client.node.ImageHeader;
import imageserver.impl.socket.SocketHelper;
import imageserver.model.ImageCollection;
import imageserver.model.ImageServerFindDescription;
import imageserver.model.ImageServerMoveDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.model.Study;
import imageserver.router.ImageServerMove;
import imageserver.util.ArchiveResultsUtil;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.List;

import org.apache.log4j.Logger;

public class CMove extends ImageServerMove {

    private static Logger LOG = Logger.getLogger(CMove.class);
    public static final String FILE_PATH_PARAM = "filePath";
    private String errmsg = null;

    @Override
    public String move(ImageServerMoveDescription ismd, ImageServerNodeDescription fromNode, ImageServerNodeDescription toNode) {
        String address = toNode.getIPAddress();
        int port = toNode.getPort();
        try {
            // A filePath param (set by find-then-move) is not pushed raw: the receiving node
            // reads only zipped studies, so each key is looked up in the archive below.

            //get the image UIDs from ismd
            for (String imageKey : ismd.getTargetImages()) {

                //check if input is a FilePath
                // if it is, use the targetImage as filePath....
                if (imageKey.indexOf('/') > -1 || imageKey.indexOf('\\') > -1) {
                    sendFilePathImage(ismd, address, port, imageKey);
                    continue;
                }

                //get the scope of the image key
                ImageServerFindDescription.Scope scope = ImageServerFindDescription.Scope.getScope(ismd.getImageKeyScope(imageKey));

                LOG.debug("Got image Key: " + imageKey + " with scope: " + scope + " and compression: " + ismd.getCompression());

                //query pacs server based on UID
                ImageServerFindDescription fd = new ImageServerFindDescription(null);

                fd.setNodeDescription(fromNode);
                fd.addRequestedUID(imageKey, scope);
                fd.setResultScope(ImageServerFindDescription.Scope.INSTANCE);

                //xml representation of metadata for this image
                String results = ArchiveHelper.find(fd, fromNode, LOG);
                LOG.debug("Got results: " + results);

                //open up a connection to the client
                SocketChannel channel = null;
                if (scope == ImageServerFindDescription.Scope.COLLECTION) {
                    List<ImageCollection> collections = ArchiveResultsUtil.getImageCollections(results);
                    //only the first collection is sent
                    channel = ZipMoveHelper.sendCollection(address, port, collections.get(0));
                }
                // in case of study
                else {
                    List<Study> studies = ArchiveResultsUtil.getStudies(results);
                    channel = ZipMoveHelper.sendImages(ismd, address, port, imageKey, studies);
                }
                //check to see if the connection was opened properly
                if (channel != null) {
                    //close out the request
                    channel.socket().shutdownOutput();
                    SocketHelper.checkSuccess(LOG, channel);
                    channel.close();
                } else {
                    throw new IOException("Image not found in archive: " + imageKey);
                } //end if (channel != null)
            } // end for (imageKey)

            return "SUC";
        } catch (Exception e) {
            errmsg = "Move failed for node: " + toNode.getName() + " addr: " + address + " port:" + port + " reason: " + e.getMessage();
            LOG.error(errmsg, e);
            return "ERR";
        }
    }

    private void sendFilePathImage(ImageServerMoveDescription ismd, String address, int port, String imagePath) throws IOException {
        LOG.debug("Using File PATH");
        ImageHeader header = new ImageHeader();
        header.setCompression(ismd.getCompression());
        SocketHelper.pushFile(header, address, port, imagePath, LOG);
    }

    @Override
    public String getErrorMessage() {
        return errmsg;
    }
}
