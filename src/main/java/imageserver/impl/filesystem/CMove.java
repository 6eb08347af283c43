/*
 * Copies each requested image file or directory from the source node's base path into the target
 * node's base directory, recording failures instead of stopping. Both sides are checked with
 * canonical-path containment, so names like "../x" cannot land outside either base. Request
 * parameters choose the layout: an explicit target path or a header path flattens the copy, and
 * otherwise the source-relative name is kept. The result is "SUC" or "ERR", and the last failure
 * message is kept for getErrorMessage.
 */
package imageserver.impl.filesystem;

import imageserver.model.ImageServerMoveDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.router.ImageServerMove;
import imageserver.util.FileCopyUtils;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class CMove extends ImageServerMove {

	public static final String TARGET_PATH_PARAM = "targetPath";
	public static final String HEADER_PATH_PARAM = "headerPath";
	public static final String HEADER_FILE_NAME = "headerFileName";
	public static final String HEADER_FILE_EXTENSION = "headerFileExtension";

    private Logger LOG = Logger.getLogger(CMove.class);
	/**
	 * Holds the most recent failure set by fail; it is not reset between move calls.
	 */
	private String errmsg;



	public String move(ImageServerMoveDescription ismd, ImageServerNodeDescription fromNode, ImageServerNodeDescription toNode) {

		String fromBasePath = fromNode.getURL();
		String toBasePath = toNode.getURL();

		File toDir = new File(toBasePath);
		if (toDir.exists() && toDir.isDirectory()) {

			LOG.debug( "From base path: "+fromBasePath+" to base path: "+toBasePath );

			File fromBase;
			// A null base resolves against the working directory, while an empty one is treated as
			// the filesystem root.
			if (fromBasePath == null) {
				fromBase = new File("");
			} else if (fromBasePath.length() == 0) {
				fromBase = new File(File.separator);
			} else {
				fromBase = new File(fromBasePath);
			}

			for (String image : ismd.getTargetImages()) {
				try {
					File fromFile = new File(fromBasePath, image);
					if (!isWithin(fromBase, fromFile)) {
						throw new RuntimeException("Source path is outside the base path: "
								+ fromFile.getAbsolutePath());
					}
					if (!fromFile.exists()) {
						throw new RuntimeException("Source file or directory does not exist: "
								+ fromFile.getAbsolutePath());
					}
					boolean flatten = false;
					String explicitPath = ismd.getParameter(TARGET_PATH_PARAM);
					String headerPath = ismd.getParameter(HEADER_PATH_PARAM);
					String headerFileName = ismd.getParameter(HEADER_FILE_NAME);
					String headerFileExt = ismd.getParameter(HEADER_FILE_EXTENSION);
					// For a directory source the explicit path gets the source folder's name
					// appended, e.g. "out" and "scans" give "out/scans", which the flatten step
					// below turns back into "out".
					if (explicitPath != null) {
						if (fromFile.isDirectory()) {
							explicitPath = explicitPath + File.separator + fromFile.getName();
						}
						flatten = true;
						LOG.debug("Explicit path provided: " + explicitPath);
					} else if (headerPath != null) {
						flatten = true;
						explicitPath = ".";
					} else {
						explicitPath = image;
					}

					File toFile = new File(toDir, explicitPath);
					if (!isWithin(toDir, toFile)) {
						throw new RuntimeException("Target path is outside the base path: "
								+ toFile.getAbsolutePath());
					}

					// For directory copies the target's parent must also stay inside toDir and is
					// created if missing; files get no directory creation here.
					if (fromFile.isDirectory()) {
						File parent = toFile.getParentFile();
						if (parent == null || !isWithin(toDir, parent)) {
							throw new RuntimeException("Target path is outside the base path: "
									+ toFile.getAbsolutePath());
						}
						if (flatten) {
							toFile = parent;
						}
						if (!parent.exists()) {
							parent.mkdirs();
							if (!parent.exists()) {
								throw new RuntimeException("Unable to create parent directory "
										+ parent.getPath());
							}
						}
					}

					try {
						if (fromFile.isDirectory()) {
							FileCopyUtils.copyDirs(fromFile, toFile, flatten, headerPath, headerFileName,
									headerFileExt);
						} else {
							FileCopyUtils.copyFile(fromFile, toFile);
						}
					} catch (IOException e) {
						LOG.debug("IOException during copy:", e);
						throw new RuntimeException("Failed during copy: " + e.getMessage());
					}
				} catch (RuntimeException e) {
					fail(e.getMessage());
				}
			}

			return errmsg == null ? "SUC" : "ERR";

		} else {
			return fail("To Node base path does not exist or is not a directory: "
					+ toDir.getAbsolutePath());
		}
	}

	private static boolean isWithin(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The trailing separator stops prefix matches on sibling names: base "/data" accepts
			// "/data/x" but rejects "/data2/x". An unresolvable path counts as outside.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private String fail(String msg) {
        LOG.error(msg);
		errmsg = msg;
		return "ERR";
	}


    public String getErrorMessage() {
        return errmsg;
    }

}
