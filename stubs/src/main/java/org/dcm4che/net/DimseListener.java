package org.dcm4che.net;

/**
 * Stand-in for dcm4che 1.x org.dcm4che.net.DimseListener. The project passes none (null); the
 * responses are read by ActiveAssociation.invoke.
 */
public interface DimseListener {
}
