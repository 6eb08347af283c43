/*
 * Checks whether a DICOM node responds by opening a socket and association to it and sending a
 * single C-ECHO request. echo builds the association request from the node's AE title, address and
 * port and the caller's AE title. It then connects, starts the association, checks that the
 * proposed context was accepted, invokes the echo and releases. Any exception along the way is
 * logged and turned into a false return. The outcome is also stored as SUCCESS or FAILURE in a
 * field that getEchoMessage reads, so the message reflects the latest echo call and is null before
 * the first.
 */
package imageserver.impl.dicom.dcm4che;

import imageserver.model.ImageServerEchoDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.router.ImageServerEcho;

import java.net.Socket;

import org.apache.log4j.Logger;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.UIDs;
import org.dcm4che.net.AAssociateAC;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.AssociationFactory;
import org.dcm4che.net.PDU;

public class CEcho implements ImageServerEcho {
	// logging
	private Logger LOG = Logger.getLogger(CEcho.class);

	// the transfer syntax we will be using
	private static final String[] TSIDS = { UIDs.ImplicitVRLittleEndian };

	// used to create the various parts of the transaction
	private static final AssociationFactory AFACT = AssociationFactory.getInstance();
	private static final DcmObjectFactory OFACT = DcmObjectFactory.getInstance();

	/**
	 * Presentation context ID shared by the proposed context, the acceptance check and the DIMSE
	 * message; DICOM requires these IDs to be odd.
	 */
	private static final int ECHO = 1;

	public static final String SUCCESS = "ALIVE";
	public static final String FAILURE = "DEAD";
	
	private String result;

	public CEcho() {
	}

	// sends a C-ECHO (Verification SOP class) to the described node and
	// records whether it answered.
	@Override
	public boolean echo(ImageServerEchoDescription ised) throws Exception {
		try {
			ImageServerNodeDescription isnd = ised.getNodeDescription();

			AAssociateRQ assocRQ = AFACT.newAAssociateRQ();
			assocRQ.setCalledAET(isnd.getAETitle());
			assocRQ.setCallingAET(ised.getCallerAETitle());
			assocRQ.addPresContext(AFACT.newPresContext(
					ECHO, "1.2.840.10008.1.1", TSIDS));

			int iport = isnd.getPort();
			Socket socket;
			Association assoc;
			PDU assocAC;

			socket = new Socket(isnd.getIPAddress(), iport);
			assoc = AFACT.newRequestor(socket);
			assocAC = assoc.connect(assocRQ);
			if (!(assocAC instanceof AAssociateAC)) {
				throw new Exception("DCM4CHE ECHO ERROR: Association of unexpected type.");
			}
			ActiveAssociation actassoc = AFACT.newActiveAssociation(assoc, null);
			if (actassoc == null) {
				throw new Exception("DCM4CHE ECHO ERROR: Active association is null.");
			}
			actassoc.start();
			// A null accepted transfer syntax means the node rejected the proposed context, so no
			// echo can be sent even though the association itself was accepted.
			if (actassoc.getAssociation().getAcceptedTransferSyntaxUID(ECHO)==null) {
				throw new Exception("DCM4CHE ECHO ERROR: Node active but no echo response.");
			}
			actassoc.invoke(AFACT.newDimse(ECHO, OFACT.newCommand()
					.initCEchoRQ(0)), null);
			actassoc.release(true);
			result = SUCCESS;
			return true;
		} catch (Exception exc) {
			LOG.error("General error attempting DCM4CHE echo: ",exc);
			result= FAILURE;
			return false;
		}
	}

	@Override
	public String getEchoMessage() {
		return result;
	}

}
