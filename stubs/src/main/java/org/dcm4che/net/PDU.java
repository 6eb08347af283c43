package org.dcm4che.net;

/**
 * Stand-in for dcm4che 1.x org.dcm4che.net.PDU: the answer of Association.connect.
 */
public interface PDU {
}
