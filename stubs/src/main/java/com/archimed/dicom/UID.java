/*
 * Stand-in for the commercial DICOM toolkit class com.archimed.dicom.UID, which no registry
 * serves. Holds the UID constants the callers use, with the UIDs taken from PixelMed.
 */
package com.archimed.dicom;

import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.TransferSyntax;

public class UID {

    private static final UIDEntry[] ENTRIES = {
        new UIDEntry(4097, SOPClass.Verification),
        new UIDEntry(4135, SOPClass.StudyRootQueryRetrieveInformationModelFind),
        new UIDEntry(4136, SOPClass.StudyRootQueryRetrieveInformationModelMove),
        new UIDEntry(8193, TransferSyntax.ImplicitVRLittleEndian)};

    public static UIDEntry getUIDEntry(int constant) {
        for (UIDEntry e : ENTRIES)
            if (e.getConstant() == constant)
                return e;
        throw new IllegalArgumentException("unknown UID constant " + constant);
    }

    public static UIDEntry getUIDEntry(String uid) {
        for (UIDEntry e : ENTRIES)
            if (e.getValue().equals(uid))
                return e;
        throw new IllegalArgumentException("unknown UID " + uid);
    }
}
