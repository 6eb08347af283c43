/*
 * Stand-in for the commercial DICOM toolkit's UID table entry (com.archimed.dicom), which no
 * registry serves: an integer constant paired with its UID.
 */
package com.archimed.dicom;

public class UIDEntry {

    private final int constant;
    private final String value;

    UIDEntry(int constant, String value) {
        this.constant = constant;
        this.value = value;
    }

    public int getConstant() {
        return constant;
    }

    public String getValue() {
        return value;
    }
}
