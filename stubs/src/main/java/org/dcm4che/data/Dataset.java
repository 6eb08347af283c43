package org.dcm4che.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomException;

/**
 * Stand-in for dcm4che 1.x org.dcm4che.data.Dataset, kept in a PixelMed AttributeList. A put without
 * a value adds an empty attribute (a return key in a query); getString gives the first value.
 */
public class Dataset {
	private final AttributeList list;

	public Dataset(AttributeList list) {
		this.list = list;
	}

	public AttributeList getAttributeList() {
		return list;
	}

	public void putCS(int tag) {
		put(tag, null);
	}

	public void putCS(int tag, String value) {
		put(tag, value);
	}

	public void putLO(int tag) {
		put(tag, null);
	}

	public void putLO(int tag, String value) {
		put(tag, value);
	}

	public void putSH(int tag) {
		put(tag, null);
	}

	public void putUI(int tag) {
		put(tag, null);
	}

	public void putUI(int tag, String value) {
		put(tag, value);
	}

	public void putUS(int tag) {
		put(tag, null);
	}

	public void putPN(int tag) {
		put(tag, null);
	}

	public void putDA(int tag) {
		put(tag, null);
	}

	public void putTM(int tag) {
		put(tag, null);
	}

	public String getString(int tag) {
		return Attribute.getSingleStringValueOrNull(list, tag(tag));
	}

	/** A DA value as a Date, or null when absent or not a date. */
	public Date getDate(int tag) {
		String value = getString(tag);
		try {
			return value == null ? null : new SimpleDateFormat("yyyyMMdd").parse(value.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	private void put(int tag, String value) {
		try {
			Attribute a = list.putNewAttribute(tag(tag));
			if (value != null) {
				a.addValue(value);
			}
		} catch (DicomException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static AttributeTag tag(int tag) {
		return new AttributeTag(tag >>> 16, tag & 0xFFFF);
	}

	public String toString() {
		return list.toString();
	}
}
