package org.dcm4che.net;

import java.io.IOException;
import java.net.Socket;
import java.util.LinkedList;

import com.pixelmed.network.DicomNetworkException;

/**
 * Stand-in for dcm4che 1.x org.dcm4che.net.Association, over a PixelMed association. PixelMed opens
 * its own connection, so connect takes the peer's address from the caller's socket, closes that
 * socket and lets PixelMed associate.
 */
public class Association {
	private Socket socket;
	com.pixelmed.network.Association pixelmed;
	private int msgID;

	Association(Socket socket) {
		this.socket = socket;
	}

	/** Wraps an association PixelMed accepted (used by the storage receiver). */
	public Association(com.pixelmed.network.Association pixelmed) {
		this.pixelmed = pixelmed;
	}

	public PDU connect(AAssociateRQ rq) throws IOException {
		String host = socket.getInetAddress().getHostAddress();
		int port = socket.getPort();
		socket.close();
		try {
			pixelmed = com.pixelmed.network.AssociationFactory.createNewAssociation(host, port,
					rq.calledAET, rq.callingAET, rq.presContexts, new LinkedList<Object>(), false);
		} catch (DicomNetworkException e) {
			throw new IOException(e.getMessage(), e);
		}
		return new AAssociateAC();
	}

	public synchronized int nextMsgID() {
		return ++msgID;
	}

	/** The transfer syntax the peer accepted for a context, or null when it refused the context. */
	public String getAcceptedTransferSyntaxUID(int pcid) {
		try {
			return pixelmed.getTransferSyntaxForPresentationContextID((byte) pcid);
		} catch (DicomNetworkException e) {
			return null;
		}
	}

	public String getCallingAET() {
		return pixelmed.getCallingAETitle();
	}

	public String getCalledAET() {
		return pixelmed.getCalledAETitle();
	}
}
