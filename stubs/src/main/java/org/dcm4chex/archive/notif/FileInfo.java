package org.dcm4chex.archive.notif;

import java.io.Serializable;

/**
 * Stand-in for dcm4chee 2.x org.dcm4chex.archive.notif.FileInfo: one stored instance, its file
 * path relative to the file system it was stored on.
 */
public class FileInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String filePath;
	private final String sopInstanceUID;
	private final String fileSystemPath;

	public FileInfo(String filePath, String sopInstanceUID, String fileSystemPath) {
		this.filePath = filePath;
		this.sopInstanceUID = sopInstanceUID;
		this.fileSystemPath = fileSystemPath;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getSOPInstanceUID() {
		return sopInstanceUID;
	}

	public String getFileSystemPath() {
		return fileSystemPath;
	}
}
