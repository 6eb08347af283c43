package org.dcm4chex.archive.notif;

import java.io.Serializable;
import java.util.List;

/**
 * Stand-in for the dcm4chee 2.x store service's notification payload
 * org.dcm4chex.archive.notif.SeriesStored: a stored series and the files it was written to.
 */
public class SeriesStored implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String studyInstanceUID;
	private final String seriesInstanceUID;
	private final String fileSystemPath;
	private final List fileInfos;

	public SeriesStored(String studyInstanceUID, String seriesInstanceUID, String fileSystemPath, List fileInfos) {
		this.studyInstanceUID = studyInstanceUID;
		this.seriesInstanceUID = seriesInstanceUID;
		this.fileSystemPath = fileSystemPath;
		this.fileInfos = fileInfos;
	}

	public String getStudyInstanceUID() {
		return studyInstanceUID;
	}

	public String getSeriesInstanceUID() {
		return seriesInstanceUID;
	}

	public String getFileSystemPath() {
		return fileSystemPath;
	}

	/** The {@link FileInfo} of each stored instance. */
	public List getFileInfos() {
		return fileInfos;
	}
}
