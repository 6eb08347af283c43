/*
 * Sends images from one archive node to another over DICOM. move queries the source node at
 * instance scope for the requested UIDs and parses the results into studies. It then sends each
 * collected file with SendUtility, using the source node's asking AE title and the target's AE
 * title, IP and port. Any exception ends the run and returns "ERR", with its message kept for
 * getErrorMessage; otherwise "SUC" is returned.
 */
package imageserver.impl.archive;

import imageserver.impl.dicom.dcm4che.SendUtility;
import imageserver.model.ImageInstance;
import imageserver.model.ImageServerFindDescription;
import imageserver.model.ImageServerMoveDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.model.Series;
import imageserver.model.Study;
import imageserver.router.ImageServerMove;
import imageserver.util.ArchiveResultsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DICOMCMove extends ImageServerMove {
	private Logger LOG = Logger.getLogger(DICOMCMove.class);
	private String errmsg;
	/**
	 * Looks up the requested images on the source node and sends each file to the target node via DICOM
	 */
	@Override
	public String move(ImageServerMoveDescription ismd, 
			ImageServerNodeDescription fromNode, 
			ImageServerNodeDescription toNode )
	{
		
		try {
			ImageServerFindDescription fd = new ImageServerFindDescription(null);
			fd.setNodeDescription(fromNode);
			fd.getRequestedUIDs().addAll(ismd.getTargetImages());
			fd.setResultScope(ImageServerFindDescription.Scope.INSTANCE);
			
			String results =  ArchiveHelper.find( fd, fromNode, LOG);
		
			List<Study> studies = ArchiveResultsUtil.getStudies(results);
			
			List<String> filepaths = new ArrayList<String>();
			
			 for( Study s : studies ) {
				 	// A study-level path stands for the whole study when it is set and is not the
				 	// literal text "null". Otherwise every instance path of every series is sent
				 	// instead.
				 	if (s.getFilePath() != null && ! s.getFilePath().equals("") && ! s.getFilePath().equalsIgnoreCase("null")) {
				 		filepaths.add(s.getFilePath());
				 	} else {
				 		for( Series ser : s.getSeries() ) {
							for( ImageInstance ins: ser.getImageInstances() ) {
								filepaths.add(ins.getFilePath());
							}
				 		}
				 	}
							
			 }
			 
			 
			for(String filePath : filepaths ) {
				File fromFile = new File(filePath);
				LOG.debug("Moving file: " + fromFile.getAbsolutePath());
				
					
		            // The first missing file ends the loop, so any files earlier in the list have
		            // already been sent when "ERR" comes back.
		            if (! fromFile.exists())
		            {
		            	throw new RuntimeException("Source file or directory does not exist: " + fromFile.getAbsolutePath());
		            }

		            String callingAET = fromNode.getAskingAETitle();
		            String receivingAET = toNode.getAETitle();
		            String toIP = toNode.getIPAddress();
		            String toPort = String.valueOf(toNode.getPort());

		            SendUtility.send ("dicom", callingAET,
		                    receivingAET, toIP, toPort, fromFile.getAbsolutePath ());
	
			}

			 
		}
		 catch (Exception e) {
			 	return fail(e.getMessage());
		 }
		 	
		return "SUC";	
	}
	

	/**
	 * Logs the message and keeps it in errmsg, where getErrorMessage reads it until the next
	 * failure overwrites it.
	 */
	private String fail(String msg) {
		LOG.error(msg);
		errmsg = msg;
		return "ERR";
	}
	
	@Override
	public String getErrorMessage() {
		return errmsg;
	}

}
