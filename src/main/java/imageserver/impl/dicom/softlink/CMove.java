/*
 * Asks a remote node to send studies to other nodes by C-MOVE and reports a combined status. For
 * each pair of destination title and study UID, move opens a socket to fromNode and negotiates
 * abstract syntax 4136. It then sends a command naming the destination and an identifier holding
 * the study UID at study level, and reads responses until a non-pending one arrives. Each pair's
 * final status becomes a message; status and errorMessage combine the pairs, and getErrorMessage
 * reads the message after move returns.
 */
package imageserver.impl.dicom.softlink;

import com.archimed.dicom.DicomObject;
import com.archimed.dicom.UID;
import com.archimed.dicom.network.Abort;
import com.archimed.dicom.network.Acknowledge;
import com.archimed.dicom.network.Association;
import com.archimed.dicom.network.Reject;
import com.archimed.dicom.network.Request;
import com.archimed.dicom.network.Response;
import com.archimed.dicom.network.ResponsePolicy;

import imageserver.model.ImageServerMoveDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.router.ImageServerMove;

import java.net.ConnectException;
import java.net.Socket;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Issues one C-MOVE for every pair of target node and image UID. Each pair gets its own socket and
 * association. The returned status is "SUC" when every pair succeeded and "ERR" when one failed; it
 * is null when no pair ran.
 */
public class CMove extends ImageServerMove {
    private Logger LOG = Logger.getLogger(CMove.class);
    /**
     * Defaults to false; when set, the setup details are written at error level and the per-step
     * messages at debug level.
     */
    boolean verbose = false;
    /**
     * Shared across calls and never reset at the start of move, so a call that runs no pair leaves
     * the message of an earlier call.
     */
    private String errorMessage;
	
    @Override
    public String move(ImageServerMoveDescription ismd, ImageServerNodeDescription fromNode, ImageServerNodeDescription toNode) {
        Association assoc = null;
        Socket socket = null;
        String status = null;
        String askingAETitle = fromNode.getAskingAETitle();
        List<String> images  = ismd.getTargetImages();
        Request request = null;
        Response response = null;
        
				if (verbose) {
		        	LOG.error("SOFTLINK C-Move: association being set up for:");
		        	LOG.error("  asking=  " + askingAETitle);
		        	LOG.error("  QRP node=" + fromNode);
				}

        try{
        	// The outer loop runs over destination titles and the inner one over study UIDs. With
        	// 2 destinations and 3 UIDs, six associations are opened and released one after
        	// another. Any exception stops all remaining pairs.
        	for ( String storeAETitle : ismd.getTargetNodes() ) {
        		for ( String requestedUID : images ) {
		            DicomObject cmoveObject = new DicomObject();
		            cmoveObject.set(1, UID.getUIDEntry(4136).getValue());
		            cmoveObject.set(3, new Integer(0x21));
		            cmoveObject.set(4,new Integer(1));
		            cmoveObject.set(7,new Integer(1));
				      cmoveObject.set(8,new Integer(1));
		            // Index 6 carries this pair's destination title; the rest of the command is
		            // the same for every pair.
		            cmoveObject.set(6, new String(storeAETitle));
		            cmoveObject.set(8,new Integer(1));
		                            
		            int iport = fromNode.getPort();
		            socket = new Socket(fromNode.getIPAddress(), iport);
		            assoc = new Association(socket.getInputStream(), socket.getOutputStream());
		            
		            request= new Request();
		            request.setCalledTitle(fromNode.getAETitle());
		            request.setCallingTitle(askingAETitle);
 		  
			          		int[] tsids = {8193};
		            request.addPresentationContext(4136, tsids);
		            if ( verbose ) LOG.debug("Sending association request for C-MOVE...");
		            assoc.sendAssociateRequest(request);
            
		            if ( verbose ) LOG.debug("Getting association response...");
		            response = assoc.receiveAssociateResponse();
		            // As in the find, only codes 1, 3 and 4 throw, and a response of none of the
		            // three types continues.
		            if (response instanceof Acknowledge) {
		                Acknowledge ack = (Acknowledge) response;
		                int result = ResponsePolicy.getResultForAbstractSyntax(request, ack, 4136);
		 
		                switch (result) {
		                case 0:
		                    if (verbose) LOG.debug("Acknowledged - cool!");
		                    break;
		                case 1:
		                    LOG.error (Messages.RJT_PRES_CTXT);
		                    throw new Exception (Messages.RJT_PRES_CTXT);
		                case 3:
		                    LOG.error (Messages.NO_SPT_ABS_SYN);
		                    throw new Exception (Messages.NO_SPT_ABS_SYN);
		                case 4:
		                    LOG.error (Messages.NO_SPT_TRANS_SYN);
		                    throw new Exception (Messages.NO_SPT_TRANS_SYN);
		                default:
		                    break;
		                }
		            }
		            else if (response instanceof Reject) {
		                String msg = new String("Rejected request.");
		                throw new Exception(msg);
		            }
		            else if (response instanceof Abort) {
		                String msg = new String("Request aborted.");
		                throw new Exception(msg);
		            }
 
		            String patientID = "12345";
		            if (verbose) LOG.debug("Sending C-MOVE for " + patientID + " " + requestedUID);
		            
		            DicomObject patientObject = new DicomObject();
		            
		            // The identifier names a single study UID at study level and nothing else.
		            patientObject.set(425, requestedUID);
		            // query level
		            patientObject.set(78, new String("STUDY"));
		            
		            assoc.send( 4136, cmoveObject, patientObject );
		 
		            // PROCESS RESPONSE: pending (0xFF00) responses, one per sub-operation, come before the final one
		            DicomObject responseCommand = assoc.receiveCommand();
		            while (responseCommand.getI(9) == 0xff00)
		            	responseCommand = assoc.receiveCommand();
				          int assocDataSetType = responseCommand.getI(8);        
				          int assocStatus = responseCommand.getI(9);
				          String message = new String();
				          if (verbose) LOG.debug("assocStatus upon return is "+ assocStatus +", data set type=" + assocDataSetType);

		            // default is listed first, but as in any Java switch it applies only when no
		            // case matches, so any unlisted status gives "Unknown problem."
		            switch (assocStatus) {
		                default:
	          	     		    message = "Unknown problem.";
		                    break;
		                case 0:
		                    message = new String("Sub-operations complete - NO failures!");
		                    break;
		                case 0xFE00:
		                    message = new String("Sub-operations terminated due to Cancel Indication - see C.4.2.1.5 of Move Status");
		                    break;
		                case 0x0A701:
		                    message = new String("Out of Resources - Unable to calculate number of matches - see C.4.2.1.5 of Move Status");
		                    break;
		                case 0x0A702:
		                    message = new String("Out of Resources - Unable to perform sub-operations - see C.4.2.1.5 of Move Status");
		                    break;
		                case 0x0A900:
		                    message = new String("Identifier does not match SOP class - see C.4.2.1.5 of Move Status");
		                    break;
		                case 0xff00:
		                    message = new String("Sub-operations are pending - see C.4.2.1.5 of Move Status");
		                    break;
		                case 0x0A703:
		                    message = new String("Return to sender - dest address unknown - no such number - no such soul.");
		                    break;
		            }
		            // Overwritten on every pass until a pair fails, so it describes the first
		            // failure, or else the last pair.
		            if ( !"ERR".equals(status) )
		            	errorMessage = message;
		            // Trace: pair statuses 0, 0xA702, 0 give status SUC, ERR, ERR, and
		            // errorMessage ends as the second pair's out-of-resources text. Once status is
		            // ERR it never returns to SUC.
		            if ( assocStatus == 0 && !"ERR".equals(status) )
		            	status = "SUC";
		            else
		            	status = "ERR";
		            assoc.sendReleaseRequest();
		            assoc.receiveReleaseResponse();
		            // Nulling assoc and socket after release keeps finally from releasing or
		            // closing this pair a second time.
		            assoc = null;
		            socket.close();
		            socket = null;
        		}
            }
        }
        catch (ConnectException cex) {
            System.err.println("CMove service is unable to obtain a socket level connection.");
            // A connection failure resets status to null even if earlier pairs succeeded. Other
            // exceptions fail the move.
            status = null;
	        }
        catch (Exception ex) {
            LOG.error("", ex);
            // Any other exception marks the move failed and replaces errorMessage with the
            // exception text, even when an earlier pair's failure had already set it.
            status = "ERR";
            errorMessage = ex.toString();
        }
        finally {
            try {
                // Non-null values reach this point only when a pass was interrupted; a release
                // failure here is logged and leaves status unchanged.
                if (assoc != null) {
                    assoc.sendReleaseRequest();
                    assoc.receiveReleaseResponse();
                }
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch(Exception ex) {
                LOG.error("", ex);
            }
        }
        
        return status;
    }
    
    @Override
    public String getErrorMessage() {
    	// Returns the message left by the most recent move on this instance, or null if no move
    	// has set it.
    	return errorMessage;
    }
}
