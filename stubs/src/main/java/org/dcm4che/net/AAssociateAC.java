package org.dcm4che.net;

/**
 * Stand-in for dcm4che 1.x org.dcm4che.net.AAssociateAC: connect returns it once PixelMed has
 * negotiated the association (a rejection is thrown as an IOException).
 */
public class AAssociateAC implements PDU {
	AAssociateAC() {
	}
}
