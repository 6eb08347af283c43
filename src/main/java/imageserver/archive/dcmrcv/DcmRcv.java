package imageserver.archive.dcmrcv;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.dcm4che.data.Dataset;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.StoredFilePathStrategy;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.network.Association;
import com.pixelmed.network.AssociationStatusHandler;
import com.pixelmed.network.ReceivedObjectHandler;
import com.pixelmed.network.StorageSOPClassSCPDispatcher;
import com.pixelmed.network.UnencapsulatedExplicitStorePresentationContextSelectionPolicy;

/**
 * DICOM storage receiver (C-STORE SCP through PixelMed) on cfg "port", AE title cfg "called-aets".
 * Each received file is moved to the place ImageServerFSU.toFile names under cfg "dest"; when an
 * association is released, ImageServerFSU.closed is called.
 */
public class DcmRcv {

	private static Logger log = Logger.getLogger(DcmRcv.class);

	private final Configuration cfg;
	private final ImageServerFSU fsu;
	private StorageSOPClassSCPDispatcher dispatcher;

	public DcmRcv(Configuration cfg) {
		this.cfg = cfg;
		fsu = new ImageServerFSU(new File(cfg.getProperty("dest")), cfg);
	}

	public static void listConfig(Configuration cfg) {
		for (String key : new TreeSet<String>(cfg.stringPropertyNames())) {
			log.info(key + "=" + cfg.getProperty(key));
		}
	}

	/** Listens on the port; returns once the receiver accepts associations. */
	public void start() throws Exception {
		File incoming = Files.createTempDirectory("dcmrcv").toFile();
		incoming.deleteOnExit();
		dispatcher = new StorageSOPClassSCPDispatcher(Integer.parseInt(cfg.getProperty("port")),
				cfg.getProperty("called-aets"), incoming, StoredFilePathStrategy.BYSOPINSTANCEUIDINSINGLEFOLDER,
				new ReceivedObjectHandler() {
					public void sendReceivedObjectIndication(String fileName, String ts, String callingAET)
							throws IOException {
						received(new File(fileName));
					}
				}, new AssociationStatusHandler() {
					public void sendAssociationReleaseIndication(Association a) {
						fsu.closed(new org.dcm4che.net.Association(a));
					}
				}, null, null, null, new UnencapsulatedExplicitStorePresentationContextSelectionPolicy(), false);
		new Thread(dispatcher, "DcmRcv").start();
		for (int i = 0; i < 100 && !dispatcher.isReady(); i++) {
			Thread.sleep(50);
		}
		if (!dispatcher.isReady()) {
			throw new IOException("DICOM receiver could not listen on port " + cfg.getProperty("port"));
		}
	}

	/** Stops listening; returns once the port is closed. */
	public void stop() throws InterruptedException {
		dispatcher.shutdown();
		while (dispatcher.isReady()) {
			Thread.sleep(50);
		}
	}

	private void received(File file) throws IOException {
		AttributeList list = new AttributeList();
		try {
			list.read(file.getPath(), TagFromName.PixelData);
		} catch (com.pixelmed.dicom.DicomException e) {
			throw new IOException(e);
		}
		File to = fsu.toFile(new Dataset(list));
		to.getParentFile().mkdirs();
		Files.move(file.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		log.info("Stored " + to);
	}
}
