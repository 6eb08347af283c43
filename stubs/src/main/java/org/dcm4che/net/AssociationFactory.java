package org.dcm4che.net;

import java.net.Socket;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;

/**
 * Stand-in for dcm4che 1.x org.dcm4che.net.AssociationFactory: makes the requestor side objects.
 */
public class AssociationFactory {
	private static final AssociationFactory INSTANCE = new AssociationFactory();

	public static AssociationFactory getInstance() {
		return INSTANCE;
	}

	public AAssociateRQ newAAssociateRQ() {
		return new AAssociateRQ();
	}

	public PresContext newPresContext(int pcid, String asuid, String[] tsuids) {
		return new PresContext(pcid, asuid, tsuids);
	}

	public Association newRequestor(Socket socket) {
		return new Association(socket);
	}

	/**
	 * The listener is dropped here, unlike dcm4che, which passes it the DIMSE messages that come
	 * in.
	 */
	public ActiveAssociation newActiveAssociation(Association assoc, DimseListener listener) {
		return new ActiveAssociation(assoc);
	}

	public Dimse newDimse(int pcid, Command cmd) {
		return new Dimse(pcid, cmd, null);
	}

	public Dimse newDimse(int pcid, Command cmd, Dataset ds) {
		return new Dimse(pcid, cmd, ds);
	}
}
