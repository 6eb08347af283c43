package imageserver.util;

import com.sun.media.imageio.stream.FileChannelImageInputStream;

import imageserver.impl.utilities.DICOMHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Utility class for copying files.
 */

public class FileCopyUtils {
	private static Logger LOG = Logger.getLogger(FileCopyUtils.class);

	/**
	 * Transfers all data directly from the source to new destination file.
	 * Throws an IOException if the full contents could not be copied.
	 * 
	 * @param source
	 * @param destination
	 * @return number of bytes transferred
	 */
	public static long copyFile(final File source, final File destination)
			throws IOException {
		// Both start at -1, so the size check below fails unless transferTo or the stream copy
		// returned and the destination size was read.
		long bytesTransfered = -1, destSize = -1;
		final FileInputStream input = new FileInputStream(source);
		final FileChannel srcChannel = input.getChannel();
		final long srcSize = srcChannel.size();

		// The second argument false truncates an existing destination rather than appending to it.
		final FileOutputStream output = new FileOutputStream(destination, false);
		final FileChannel destChannel = output.getChannel();

		try {
			// transferTo may move fewer bytes than requested; the count is compared with the
			// source size after both channels are closed.
			bytesTransfered = srcChannel.transferTo(0, srcSize, destChannel);
		} catch (final IOException e) {
			LOG.info("File channel transfer failed.  Using hack");
			// Once the destination has bytes, the stream copy below cannot start cleanly, so the
			// failure is rethrown instead.
			if (destChannel.position() > 0) {
				throw new IOException(e.toString());
			}

			// transferTo leaves the source position unchanged, so this read starts at byte 0. The
			// buffer is 64 KiB, or the file length if smaller.
			final byte[] bytes = new byte[(int) Math.min(65536, source.length())];

			int bytesRead;

			bytesTransfered = 0;
			while (-1 != (bytesRead = input.read(bytes))) {
				output.write(bytes, 0, bytesRead);
				bytesTransfered += bytesRead;
			}
		} finally {
			// The destination size is read before its channel is closed. Close errors are ignored
			// so the source still gets closed.
			try {
				destSize = destChannel.size();
				destChannel.close();
				output.close();
			} catch (final Throwable t) {
			}
			try {
				srcChannel.close();
				input.close();
			} catch (final Throwable t) {
			}
		}

		// All three must agree. For example, a 1000-byte source needs a transfer count of 1000 and
		// a destination size of 1000.
		if (bytesTransfered != srcSize || srcSize != destSize) {
			throw new IOException("Failed to copy full contents from "
					+ source + " to " + destination);
		}
		return bytesTransfered;
	}

	/**
	 * Builds up the new to path from the header path.
	 */
	public static String buildHeaderPath(final String headerPath,
			final File fromFile) {

		FileInputStream fs = null;
		FileChannel fc = null;
		FileChannelImageInputStream fciis = null;

		try {
			fs = new FileInputStream(fromFile);
			fc = fs.getChannel();
			fciis = new FileChannelImageInputStream(fc);
			// Sets DICOM little-endian byte order before the header is read.
			fciis.setByteOrder(ByteOrder.LITTLE_ENDIAN);

			final DICOMHeader dh = new DICOMHeader();

			final boolean validImage = dh.readDICOMHeader(fciis);
			if (!validImage) {
				throw new IOException("Invalid DICOM Image");
			}

			final StringBuffer newpath = new StringBuffer();
			// Each slash-separated token names a header item. Empty tokens from "//" are skipped,
			// and every value gets a trailing separator. For example, "patientid/studyid" gives
			// "<id>/<study>/".
			final StringTokenizer tokens = new StringTokenizer(headerPath, "/");
			while (tokens.hasMoreTokens()) {
				final String token = tokens.nextToken();
				String result = (String) dh.doLookup(token);
				if (token.equals("patientid")) {
					result = cleanDashes(result);
				}
				if (result == null) {
					throw new Exception(
							"Couldn't find value in header for header item named: "
									+ token);
				}
				newpath.append(result).append(File.separator);
			}
			LOG.debug("Built new path: " + newpath.toString());
			return newpath.toString();
		} catch (final Exception e) {
			LOG.debug("Couldn't parse header", e);
			return null;
		} finally {
			// Each close has its own try, so a failure, or a null left by a failed open, does not
			// stop the later closes.
			try {
				fciis.close();
			} catch (final Exception e) {
				// exceptions are ignored on close
			}
			try {
				fc.close();
			} catch (final Exception e) {
				// exceptions are ignored on close
			}
			try {
				fs.close();
			} catch (final Exception e) {
				// exceptions are ignored on close
			}

		}
	}

	/*
	 * Removes all dashes from the given string
	 */
	public static String cleanDashes(final String token) {
		// Keeps every character except '-'. For example, "12-34-5" becomes "12345". A null token
		// throws.
		final StringBuffer result = new StringBuffer();
		final char[] chars = token.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] != '-') {
				result.append(chars[i]);
			}
		}
		return result.toString();
	}

	/**
	 * Recursively copy all sub-directories of fromFile to toFile. Also
	 * copies all contained files to the destination sub-directory.
	 * 
	 * @param fromFile
	 *            The source file or directory
	 * @param toFile
	 *            The destination file or directory
	 * @param flatten
	 *            If true then directory structure will not be kept in the
	 *            destination
	 * @param headerPath
	 *            slash-separated names of DICOM header items used to build
	 *            the destination path of each image
	 */
	public static void copyDirs(final File fromFile, final File toFile,
			final boolean flatten, final String headerPath,
			final String headerFileName, final String headerFileExt)
			throws IOException {
		LOG.debug("Copying Dir: " + fromFile.getAbsolutePath() + "  Flatten: "
				+ flatten + " with tofile: " + toFile.getAbsolutePath());
		// When flattening, toFile is not created here, and every file lands directly in it.
		if (flatten == false) {
			toFile.mkdirs();
			if (toFile.exists() == false) {
				throw new IOException("Can't make directories for : "
						+ toFile.getAbsolutePath());
			}
		}
		// fromFile must be a readable directory, because listFiles returns null otherwise.
		for (final File childFromFile : fromFile.listFiles()) {
			File newToFile = new File(toFile, childFromFile.getName());
			if (childFromFile.isDirectory()) {
				// When flattening, subdirectories share toFile. Files with the same name overwrite
				// each other, because copyFile truncates.
				copyDirs(childFromFile, flatten ? toFile : newToFile, flatten,
						headerPath, headerFileName, headerFileExt);
			} else {
				if (headerPath != null) {
					String localHeaderPath = headerPath;
					if (headerFileName != null) {
						// The file-name item becomes the last path token, so its header value ends
						// up as the file name.
						localHeaderPath = localHeaderPath + "/" + headerFileName;
					}
					final String newpath = buildHeaderPath(localHeaderPath,
							childFromFile);
					if (newpath != null) {
						String newFileName = childFromFile.getName();
						File parent = new File(toFile, newpath);
						// The last component of the built path is the file name, and the rest is
						// the directory.
						if (headerFileName != null) {
							newFileName = parent.getName();
							parent = parent.getParentFile();
						}
						if (headerFileExt != null) {
							// The extension is appended as given, so it must carry its own dot.
							newFileName = newFileName + headerFileExt;
						}
						final File headerToFile = new File(parent, newFileName);
						// Header values such as ".." could place the file outside toFile. In that
						// case the original name under toFile is used.
						if (isWithin(toFile, headerToFile)) {
							if (parent.exists() == false) {
								parent.mkdirs();
							}
							newToFile = headerToFile;
						} else {
							LOG.warn("Header path " + newpath
									+ " resolves outside of "
									+ toFile.getAbsolutePath()
									+ "; keeping original location for "
									+ childFromFile.getName());
						}
					}
				}
				copyFile(childFromFile, newToFile);
			}
		}
	}

	/**
	 * Returns true if the given file lies below the given base directory.
	 */
	private static boolean isWithin(final File base, final File file)
			throws IOException {
		// Canonical paths resolve ".." and symbolic links before the comparison.
		final String basePath = base.getCanonicalPath();
		final String filePath = file.getCanonicalPath();
		// The trailing separator stops "/data/img2" from matching base "/data/img". A file equal
		// to base returns false.
		final String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		return filePath.startsWith(prefix);
	}

}
