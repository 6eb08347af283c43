package imageserver.impl.archive;

import imageserver.model.ImageServerFindDescription;
import imageserver.model.ImageServerMoveDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.model.Study;
import imageserver.router.ImageServerMoveTarget;
import imageserver.util.ArchiveResultsUtil;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Verify the archive has come to rest after being a Move Target.
 * Also delete it if it fails.
 *
 */
public class CMoveTarget extends ImageServerMoveTarget {

    private Logger LOG = Logger.getLogger(ImageServerMoveTarget.class);
    
    private int tries = 15;
    private int deleteTries = 2;
    private int seconds = 20;
    private long timeout = seconds * 1000;
    
    
    public CMoveTarget() {
    }

    @Override
    public String confirm(final ImageServerMoveDescription ismd, final ImageServerNodeDescription node, String moveStatus) {
        String returnMessage = "ERR";

        if (moveStatus.equals("SUC")) {
            int stabilityCtr = 0;
            int currentInstances = 0;
            int currentSeries = 0;
            int magicNumber = 2;
            
            //Look up in the database and see if the import is complete (already stabilized)
            for (int i=0;i<tries;i++) {
                String imagePath = ismd.getTargetImages().get(0);
                LOG.debug("Looking up study uid: " + imagePath);
                ImageServerFindDescription fd = new ImageServerFindDescription(null);
                fd.setNodeDescription(node);
                fd.addRequestedUID(imagePath);
                String results = ArchiveHelper.find(fd, node, LOG);
                List<Study> studies = ArchiveResultsUtil.getStudies(results);
                if (studies == null || studies.size()<=0) {
                    LOG.debug("No studies found for: " + imagePath);
                } else {
                    //  We have a study
                    for (Study s : studies) {
                        if (s.getStudyUID().equals(imagePath)) {
                            if (currentInstances==s.getNumberOfInstances() && currentSeries==s.getNumberOfSeries()) {
                                //  The current status is stabilized -- if it is the magicNumber times:
                                if (++stabilityCtr>=magicNumber){
                                    //  We're done, we can return SUC
                                    return "SUC";
                                } else {
                                    LOG.debug("Study count stable, try #:" + stabilityCtr);
                                }
                            } else {
                                //  disturbance -- reset the stability count, and store this measurement
                                stabilityCtr=0;
                                LOG.debug("Study found, not stable  #s:" + currentSeries  + "," + s.getNumberOfSeries() + " #i:" + currentInstances + "," + s.getNumberOfInstances());
                                currentInstances=s.getNumberOfInstances();
                                currentSeries=s.getNumberOfSeries();
                            }
                        }
                    }
                }
                LOG.debug("Retying after " + seconds + " seconds");
                try {
                    Thread.sleep(timeout);
                } catch (InterruptedException e) {
                }
            } //  end of for, we've retried several times, but without efficacy
        }
        
        //  The copy appears to have failed, so let's do our duty to the archive and delete it
        Thread freddyKruegerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i=0;i<deleteTries;i++) {
                    String imagePath = ismd.getTargetImages().get(0);
                    LOG.debug("Attempting to delete study: " + imagePath + " try #:" + i + "  . . . ");
                    String result = ArchiveHelper.delete(node, imagePath);
                    if (result != null && result.contains("success=\"true")) {
                        //success, dump
                        break;
                    } 
                    //And let's try a very extended retry
                    try { Thread.sleep(timeout*2); } catch (InterruptedException e) {}
                }
            }
        });
        freddyKruegerThread.start();
        
        return returnMessage;
    }
    
}
