package org.dcm4che.net;

import java.util.LinkedList;

/**
 * Stand-in for dcm4che 1.x org.dcm4che.net.AAssociateRQ: the AE titles and presentation contexts
 * to propose.
 */
public class AAssociateRQ {
	String calledAET;
	String callingAET;
	final LinkedList<Object> presContexts = new LinkedList<Object>();

	AAssociateRQ() {
	}

	public void setCalledAET(String aet) {
		calledAET = aet;
	}

	public void setCallingAET(String aet) {
		callingAET = aet;
	}

	public void addPresContext(PresContext pc) {
		presContexts.add(pc.pixelmed);
	}
}
