package org.dcm4che.net;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;

/**
 * Stand-in for dcm4che 1.x org.dcm4che.net.Dimse: a command with its optional data set, on a
 * presentation context.
 */
public class Dimse {
	final int pcid;
	private final Command command;
	Dataset dataset;

	Dimse(int pcid, Command command, Dataset dataset) {
		this.pcid = pcid;
		this.command = command;
		this.dataset = dataset;
	}

	public Command getCommand() {
		return command;
	}

	public Dataset getDataset() {
		return dataset;
	}
}
