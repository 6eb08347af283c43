package org.dcm4che.data;

import com.pixelmed.dicom.AttributeList;

/**
 * Stand-in for dcm4che 1.x org.dcm4che.data.DcmObjectFactory: makes empty commands and data sets.
 */
public class DcmObjectFactory {
	private static final DcmObjectFactory INSTANCE = new DcmObjectFactory();

	public static DcmObjectFactory getInstance() {
		return INSTANCE;
	}

	public Command newCommand() {
		return new Command(new AttributeList());
	}

	public Dataset newDataset() {
		return new Dataset(new AttributeList());
	}
}
