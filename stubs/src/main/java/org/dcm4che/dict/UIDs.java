package org.dcm4che.dict;

/**
 * Stand-in for dcm4che 1.x org.dcm4che.dict.UIDs: the transfer syntaxes the project names.
 */
public class UIDs {
	public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
	public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
}
