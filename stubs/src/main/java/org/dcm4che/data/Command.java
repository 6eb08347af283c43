/*
 * Builds DIMSE request command sets in a PixelMed AttributeList: each init writes SOP class,
 * command field and message ID, plus priority only when non-negative and move destination only
 * when non-null.
 */
package org.dcm4che.data;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.TagFromName;

/**
 * Stand-in for dcm4che 1.x org.dcm4che.data.Command: a DIMSE command set kept in a PixelMed
 * AttributeList (the net stand-ins encode it).
 */
public class Command {
	private final AttributeList list;

	public Command(AttributeList list) {
		this.list = list;
	}

	public AttributeList getAttributeList() {
		return list;
	}

	public Command initCEchoRQ(int msgID) {
		return init(0x0030, msgID, "1.2.840.10008.1.1", -1, null);
	}

	public Command initCFindRQ(int msgID, String sopClassUID, int priority) {
		return init(0x0020, msgID, sopClassUID, priority, null);
	}

	public Command initCMoveRQ(int msgID, String sopClassUID, int priority, String moveDest) {
		return init(0x0021, msgID, sopClassUID, priority, moveDest);
	}

	public int getStatus() {
		return Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Status, -1);
	}

	private Command init(int field, int msgID, String sopClassUID, int priority, String moveDest) {
		put(TagFromName.AffectedSOPClassUID, sopClassUID);
		put(TagFromName.CommandField, field);
		put(TagFromName.MessageID, msgID);
		if (priority >= 0) {
			put(TagFromName.Priority, priority);
		}
		if (moveDest != null) {
			put(TagFromName.MoveDestination, moveDest);
		}
		return this;
	}

	private void put(AttributeTag tag, Object value) {
		try {
			Attribute a = list.putNewAttribute(tag);
			if (value instanceof Integer) {
				a.addValue((Integer) value);
			} else {
				a.addValue((String) value);
			}
		} catch (DicomException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
