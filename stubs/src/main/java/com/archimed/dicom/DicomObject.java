/*
 * Stand-in for the commercial DICOM toolkit class com.archimed.dicom.DicomObject, which no
 * registry serves. Holds the elements in a PixelMed AttributeList; the integer element codes the
 * callers use are mapped to DICOM tags below. Encoding and decoding are PixelMed's.
 */
package com.archimed.dicom;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.DicomOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DicomObject {

    private static final Map<Integer, AttributeTag> TAGS = new HashMap<Integer, AttributeTag>();
    static {
        int[][] codes = {
            {1, 0x0000, 0x0002}, {3, 0x0000, 0x0100}, {4, 0x0000, 0x0110}, {5, 0x0000, 0x0120},
            {6, 0x0000, 0x0600}, {7, 0x0000, 0x0700}, {8, 0x0000, 0x0800}, {9, 0x0000, 0x0900},
            {64, 0x0008, 0x0020}, {70, 0x0008, 0x0030}, {77, 0x0008, 0x0050}, {78, 0x0008, 0x0052},
            {81, 0x0008, 0x0060}, {95, 0x0008, 0x1030}, {147, 0x0010, 0x0010}, {148, 0x0010, 0x0020},
            {150, 0x0010, 0x0030}, {152, 0x0010, 0x0040}, {425, 0x0020, 0x000D}, {427, 0x0020, 0x0010}};
        for (int[] c : codes)
            TAGS.put(c[0], new AttributeTag(c[1], c[2]));
    }

    private final AttributeList list;

    public DicomObject() {
        this(new AttributeList());
    }

    private DicomObject(AttributeList list) {
        this.list = list;
    }

    private static AttributeTag tag(int code) {
        AttributeTag t = TAGS.get(code);
        if (t == null)
            throw new IllegalArgumentException("unknown element code " + code);
        return t;
    }

    public void set(int code, Object value) throws DicomException {
        Attribute a = list.putNewAttribute(tag(code));
        if (value instanceof Integer)
            a.addValue(((Integer) value).intValue());
        else if (value != null && !"".equals(value))
            a.addValue(value.toString());
    }

    /** The value as an int, 0 when the element is absent. */
    public int getI(int code) {
        return Attribute.getSingleIntegerValueOrDefault(list, tag(code), 0);
    }

    /** The value as a String, null when the element is absent or empty. */
    public String getS(int code) {
        return Attribute.getSingleStringValueOrNull(list, tag(code));
    }

    /**
     * Encodes in the given transfer syntax; a command set is preceded by its group length. Used by
     * the network stand-in.
     */
    public byte[] encode(String transferSyntax, boolean command) throws IOException, DicomException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        list.write(new DicomOutputStream(body, null, transferSyntax));
        if (!command)
            return body.toByteArray();
        int n = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0, 0, 0, 0, 4, 0, 0, 0, (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
        body.writeTo(out);
        return out.toByteArray();
    }

    /** Decodes a data set or command set read by the network stand-in. */
    public static DicomObject decode(byte[] bytes, String transferSyntax) throws IOException, DicomException {
        AttributeList l = new AttributeList();
        l.read(new DicomInputStream(new ByteArrayInputStream(bytes), transferSyntax, false));
        return new DicomObject(l);
    }
}
