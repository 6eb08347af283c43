/*
 * Checks that a remote DICOM node answers a verification echo, returning true only when nothing
 * throws, every reply check passes and the release succeeds. echo opens a socket to the node in
 * the description and negotiates an association for abstract syntax 4097. It sends one command
 * with no data set, then tests the reply's command field, SOP class, message ID and status. A
 * failed reply check is recorded in echoMessage, which getEchoMessage returns; exceptions are only
 * logged.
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

import imageserver.model.ImageServerEchoDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.router.ImageServerEcho;

import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Class for sending (originating) Echo requests.
 * When the Echo request is assembled it is sent on the "net."
 * An Echo response is expected (that's the business part).
 *
 */
public class CEcho implements ImageServerEcho  {
    private Logger LOG = Logger.getLogger(CEcho.class);
    /**
     * Written only when a reply check fails and never cleared, so after a passing echo it still
     * holds whatever an earlier call on this instance left.
     */
    String echoMessage = null;
    
    /**
     * Method to invoke DICOM Echo
     */
    @Override
    public boolean echo(ImageServerEchoDescription ised) throws Exception {

        Socket             socket = null;
        Association        assoc = null;
        // Starts true and is only ever lowered: a failed check, an exception or a failed release
        // sets it false, and nothing sets it back.
        boolean            echoStatus = true;
 		
        try {
            DicomObject echoObject = new DicomObject();
            // Index 1 gets the UID string of entry 4097, the same entry used for the presentation
            // context and the reply check. Index 8 gets 0x101 (257), the value CFind reads as 'no
            // data set', which matches the null data set passed to send.
            echoObject.set(1, UID.getUIDEntry(4097).getValue());
            echoObject.set(3, new Integer(0x30));
            echoObject.set(4, new Integer(0));
            echoObject.set(8, new Integer(0x101));

            ImageServerNodeDescription isnd = ised.getNodeDescription();
            int iport = isnd.getPort();
            // If the connection fails, the exception is caught below and echo returns false;
            // finally then finds socket and assoc still null.
            socket = new Socket(isnd.getIPAddress(), iport);
            assoc = new Association(socket.getInputStream(), socket.getOutputStream());
 		
            Request request = new Request();
            request.setCalledTitle(isnd.getAETitle());
            request.setCallingTitle(ised.getCallerAETitle());
 		
            int[] tsids = {8193};
            request.addPresentationContext(4097, tsids);
 		
            assoc.sendAssociateRequest(request);
 		
            Response response = assoc.receiveAssociateResponse();

            // Result codes 1, 3 and 4 end the echo with an exception, while 0 and any other code
            // go on to send the command; a response that is none of the three types also
            // continues.
            if (response instanceof Acknowledge) {
                Acknowledge ack = (Acknowledge) response;
                int result = ResponsePolicy.getResultForAbstractSyntax(request, ack, 4097);
 
                switch (result) {
                case 1:
                    throw new Exception ("SoftLink ECHO ERROR: Refused presentation context.");
                case 3:
                    throw new Exception ("SoftLink ECHO ERROR: Abstract syntax not supported.");
                case 4:
                    throw new Exception ("SoftLink ECHO ERROR: Trasnfer syntaxes not supported.");
                default:
                    break;
                }
            }
            else if (response instanceof Reject) {
                throw new Exception ("SoftLink ECHO ERROR: Request was rejected.");
            }
            else if (response instanceof Abort) {
                throw new Exception ("SoftLink ECHO ERROR: Request was aborted.");
            } 
 			
            assoc.send(4097, echoObject, null);
            DicomObject echoResponse = assoc.receiveCommand();
 			
            // The four checks run in order, and each failure overwrites echoMessage. If both the
            // command field and the status are wrong, the message left is the status one.
            int commandField = echoResponse.getI(3);
            if (commandField != 0x8030) {
                echoMessage = new String("SoftLink ECHO ERROR: Not a C-echo response -- " + Integer.toHexString(commandField));
                echoStatus = false;
            }
            String sopResponseClass = echoResponse.getS(1);
            // A null SOP class string skips this check rather than failing it.
            if (sopResponseClass != null && UID.getUIDEntry(sopResponseClass).getConstant() != 4097) {
                echoMessage = new String("SoftLink ECHO ERROR: Wrong SOP class UID in reponse -- " + sopResponseClass);
                echoStatus = false;
            }
            int messageID = echoResponse.getI(5);
            if (messageID != 0) {
                echoMessage = new String("SoftLink ECHO ERROR: Wrong message ID in echo reponse -- " + messageID);
                echoStatus = false;
            }
            int status = echoResponse.getI(9);
            if (status != 0) {
                echoMessage = new String("SoftLink ECHO ERROR: Wrong status in echo reponse -- " + status);
                echoStatus = false;
            }
            
        }
        catch (Exception exc) {
            LOG.error("General error in SoftLink Echo: ", exc);
            echoStatus = false;
        }
        finally {
            // Release is attempted whenever an Association object exists, even after a refused
            // negotiation. An error here turns an otherwise passing echo into false.
            try {
                if (assoc != null) {
                    assoc.sendReleaseRequest();
                    assoc.receiveReleaseResponse();
                }
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            }
            catch (Exception exc) {
                LOG.error("General error in SoftLink Echo: ", exc);
                echoStatus = false;
            }
        }
        return echoStatus;
    }
    
    @Override
    public String getEchoMessage() {
    	return echoMessage;
    }
    
   
}
