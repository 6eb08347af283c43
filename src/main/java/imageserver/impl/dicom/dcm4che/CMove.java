package imageserver.impl.dicom.dcm4che;

import imageserver.model.ImageServerMoveDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.router.ImageServerMove;

import java.net.Socket;
import java.util.List;

import org.apache.log4j.Logger;
import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.net.AAssociateAC;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.AssociationFactory;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.FutureRSP;
import org.dcm4che.net.PDU;

/**
 * Moves studies from a DICOM node to other nodes using C-MOVE.
 */
public class CMove extends ImageServerMove {

	// transfer syntax
	private static final String[] tsids = { UIDs.ExplicitVRLittleEndian,
			UIDs.ImplicitVRLittleEndian };

	private static final int MOVE = 3;

	private static final AssociationFactory afact = AssociationFactory
			.getInstance();

	private static final DcmObjectFactory ofact = DcmObjectFactory.getInstance();

	private static Logger LOG = Logger.getLogger(CMove.class);

	/**
	 * Holds the message for the first failure, or else for the last status received, including
	 * success, and is not reset between calls.
	 */
	private String errorMessage;
	boolean verbose = false;

	public CMove() {
		super();
	}

	/**
	 * Implements ImageServerMove().
	 * 
	 * 
	 * @param ismd
	 *            The ImageServerMoveDescription which contains the details of
	 *            the targets for this operation.
	 * @param fromNode
	 *            The node that the query will be issued to.
	 * @param toNode
	 *            Not used; the destinations are the target nodes of ismd.
	 * 
	 * @return 'SUC' if every move succeeded, 'ERR' if one failed or an error
	 *         occured, or null if nothing was moved.
	 */
	@Override
	public String move(ImageServerMoveDescription ismd,
			ImageServerNodeDescription fromNode,
			ImageServerNodeDescription toNode) {
		String status = null;

		Association assoc = null;
		ActiveAssociation actassoc = null;
		Socket socket = null;
		String askingAETitle = fromNode.getAskingAETitle();

		try {

			AAssociateRQ assocRQ = afact.newAAssociateRQ();
			assocRQ.setCallingAET(askingAETitle);
			assocRQ.setCalledAET(fromNode.getAETitle());

			// Context id 3 proposes Study Root MOVE; newDimse below must use the same id 3.
			assocRQ.addPresContext(afact.newPresContext(MOVE,
					"1.2.840.10008.5.1.4.1.2.2.2",
					tsids));
			int iport = fromNode.getPort();

			socket = new Socket(fromNode.getIPAddress(), iport);
			assoc = afact.newRequestor(socket);

			PDU assocAC = assoc.connect(assocRQ);
			if (!(assocAC instanceof AAssociateAC)) {
				System.err.println("Bleeh! assocAC not a proper AAssociateAC");
				throw new Exception("Bleeh! #1");
			}

			actassoc = afact.newActiveAssociation(assoc, null);

			actassoc.start();
			List<String> images = ismd.getTargetImages();
			List<String> toNodes = ismd.getTargetNodes();
			// One C-MOVE per destination and study on a single association, e.g. 2 destinations
			// and 3 studies give 6 requests; empty lists leave status null.
			for (String storeAETitle : toNodes) {
				for (String requestedUID : images) {

					Command cmoveCommand = ofact.newCommand();
					cmoveCommand.initCMoveRQ(
							assoc.nextMsgID(),
							"1.2.840.10008.5.1.4.1.2.2.2",
							0, storeAETitle);

					// an attempt is now made to construct the dataset to form
					// the MOVE request on OUR network connection.
					// Note if you want this to work, you MUST specify
					// QueryRetrieveLevel AND have some identification item that
					// you are basing your query on!

					Dataset data = ofact.newDataset();
					// STUDY level means the UID below names a whole study to move.
					data.putCS(Tags.QueryRetrieveLevel, "STUDY");
		
					// the study to move
							data.putUI(
									Tags.StudyInstanceUID,
									requestedUID);

					Dimse moveRQ = afact.newDimse(MOVE,
							cmoveCommand, data);
					FutureRSP future = actassoc.invoke(moveRQ);

					// get() blocks until the final response, so the status read here is the final
					// one.
					Dimse moveResponse = future.get();
					Command responseCommand = moveResponse.getCommand();
					int istatus = responseCommand.getStatus();

					String message = new String();

					// Cases are the decimal forms of the 16-bit status, e.g. 65280 is 0xFF00 and
					// 43264 is 0xA900.
					switch (istatus) {
					case (0):
						message = "Sub-operations complete - NO failures!";
						break;
					case (65280):
						message = "Sub-operations are pending - see C.4.2.1.5 of Move Status";
						break;
					case (43264):
						message = "Identifier does not match SOP class - see C.4.2.1.5 of Move Status";
						break;
					case (2816):
						message = "Sub-operations complete - one or more failures - see C.4.2.1.5 of Move Status";
						break;
					case (42753):
						message = "Out of Resources - Unable to calculate number of matches - see C.4.2.1.5 of Move Status";
						break;
					case (42754):
						message = "Out of Resources - Unable to perform sub-operations - see C.4.2.1.5 of Move Status";
						break;
					case (42755):
						message = "Return to sender - dest address unknown - no such number - no such soul.";
						break;
					default:
						message = new String("Unknown problem. Status="
								+ istatus);
						break;
					}

					LOG.info("dcm4che CMove istatus = " + istatus);

					System.out.println("dcm4che.CMove: " + message);
					if (!"ERR".equals(status))
						errorMessage = message;
					System.out.println(message);

					// Only status 0 counts as success; completion with some failures (2816)
					// becomes "ERR", and an earlier failure stays.
					if (istatus == 0 && !"ERR".equals(status))
						status = "SUC";
					else {
						status = "ERR";
					}
				}
			}
		} catch (Exception ex) {
			// An exception fails the whole move, whatever earlier requests returned.
			LOG.error("", ex);
			status = "ERR";
			errorMessage = ex.toString();
		} finally {

			if (assoc != null) {
				try {
					actassoc.release(false);
					assoc = null;
					actassoc = null;
				} catch (Exception ex2) {
				}
			}
		}

		return status;
	}

	@Override
	public String getErrorMessage() {
		return errorMessage;
	}
}
