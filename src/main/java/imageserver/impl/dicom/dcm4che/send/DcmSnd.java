package imageserver.impl.dicom.dcm4che.send;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import com.pixelmed.dicom.DicomFileUtilities;
import com.pixelmed.dicom.SetOfDicomFiles;
import com.pixelmed.network.MultipleInstanceTransferStatusHandler;
import com.pixelmed.network.StorageSOPClassSCU;

/**
 * Sends DICOM files with C-STORE: args[0] is dicom://CALLED:CALLING@host:port, args[1] a file or a
 * directory, whose DICOM files are all sent (recursively) on one association. A failure is thrown.
 */
public class DcmSnd {

	public static void main(String[] args) throws Exception {
		URI url = new URI(args[0]);
		String[] aets = url.getUserInfo().split(":");
		SetOfDicomFiles files = new SetOfDicomFiles();
		add(files, new File(args[1]));
		if (files.isEmpty()) {
			throw new IOException("No DICOM file to send in " + args[1]);
		}
		final int[] failed = new int[1];
		StorageSOPClassSCU scu = new StorageSOPClassSCU(url.getHost(), url.getPort(), aets[0], aets[1],
				files, 0, new MultipleInstanceTransferStatusHandler() {
					public void updateStatus(int remaining, int completed, int failures, int warnings,
							String sopInstanceUID) {
						failed[0] = failures;
					}
				});
		if (scu.encounteredTrappedExceptions() || failed[0] > 0) {
			throw new IOException("Sending " + args[1] + " to " + args[0] + " failed (" + failed[0]
					+ " of " + files.size() + " files)");
		}
	}

	private static void add(SetOfDicomFiles files, File file) throws IOException {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				add(files, child);
			}
		} else if (DicomFileUtilities.isDicomOrAcrNemaFile(file)) {
			files.add(file.getPath());
		}
	}
}
