package org.dcm4che.net;

import java.util.ArrayList;
import java.util.List;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.network.CompositeResponseHandler;

/**
 * Stand-in for dcm4che 1.x org.dcm4che.net.FutureRSP: collects the responses to one request as
 * PixelMed reads them, until a status other than pending (0xFF00, 0xFF01).
 */
public class FutureRSP extends CompositeResponseHandler {
	private final int pcid;
	private final List<Dimse> responses = new ArrayList<Dimse>();

	FutureRSP(int pcid) {
		this.pcid = pcid;
		allowData = true;
	}

	protected void evaluateStatusAndSetSuccess(AttributeList cmd) {
		Command command = new Command(cmd);
		responses.add(new Dimse(pcid, command, null));
		status = command.getStatus();
		success = status == 0;
		if (status != 0xFF00 && status != 0xFF01) {
			setDone(true);
		}
	}

	protected void makeUseOfDataSet(AttributeList data) {
		responses.get(responses.size() - 1).dataset = new Dataset(data);
	}

	/** The final response (ActiveAssociation.invoke has already waited for it). */
	public Dimse get() {
		return responses.get(responses.size() - 1);
	}

	/** The pending responses before the final one. */
	public List<Dimse> listPending() {
		return new ArrayList<Dimse>(responses.subList(0, responses.size() - 1));
	}
}
