package imageserver.impl.dicom.dcm4che;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.Socket;
import java.nio.file.Files;

/**
 * dcmtk peers for the DICOM tests: DICOM files made with dump2dcm, dcmqrscp as the PACS (AE PACS1 on
 * 11150, move destination STORE1) and storescp as the store target (11151).
 */
public class DicomPeers {
	public static final int PACS_PORT = 11150, STORE_PORT = 11151;

	/** Writes one image of a study: patient, study UID, date (yyyyMMdd), modality; n names the image. */
	public static File image(File dir, String patientID, String studyUID, String date, String modality, int n)
			throws Exception {
		dir.mkdirs();
		String uid = studyUID + ".1." + n;
		File dump = new File(dir, n + ".dump"), dcm = new File(dir, "img" + n + ".dcm");
		try (Writer w = new FileWriter(dump)) {
			w.write("(0002,0002) UI =SecondaryCaptureImageStorage\n(0002,0003) UI [" + uid + "]\n"
					+ "(0002,0010) UI =LittleEndianExplicit\n(0008,0016) UI =SecondaryCaptureImageStorage\n"
					+ "(0008,0018) UI [" + uid + "]\n(0008,0020) DA [" + date + "]\n(0008,0030) TM [101010]\n"
					+ "(0008,0060) CS [" + modality + "]\n(0010,0010) PN [Doe^John]\n(0010,0020) LO [" + patientID + "]\n"
					+ "(0020,000d) UI [" + studyUID + "]\n(0020,000e) UI [" + studyUID + ".1]\n(0020,0010) SH [S1]\n"
					+ "(0028,0002) US 1\n(0028,0004) CS [MONOCHROME2]\n(0028,0010) US 2\n(0028,0011) US 2\n"
					+ "(0028,0100) US 8\n(0028,0101) US 8\n(0028,0102) US 7\n(0028,0103) US 0\n(7fe0,0010) OB 00\\01\\02\\03\n");
		}
		run("dump2dcm", dump.getPath(), dcm.getPath());
		dump.delete();
		return dcm;
	}

	/** Starts dcmqrscp on PACS_PORT holding the given images; STORE1 is storescp's port. */
	public static Process pacs(File dir, File... images) throws Exception {
		File db = new File(dir, "db");
		db.mkdirs();
		File cfg = new File(dir, "dcmqrscp.cfg");
		try (Writer w = new FileWriter(cfg)) {
			w.write("NetworkTCPPort = " + PACS_PORT + "\nMaxPDUSize = 16384\nMaxAssociations = 16\n"
					+ "HostTable BEGIN\nSTORE1 = (STORE1, 127.0.0.1, " + STORE_PORT + ")\nHostTable END\n"
					+ "VendorTable BEGIN\nVendorTable END\nAETable BEGIN\nPACS1 " + db.getAbsolutePath()
					+ " RW (200, 1024mb) ANY\nAETable END\n");
		}
		for (File image : images) {
			run("dcmqridx", db.getPath(), image.getPath());
		}
		return start(PACS_PORT, "dcmqrscp", "-c", cfg.getPath());
	}

	/** Starts storescp on STORE_PORT writing into dir. */
	public static Process store(File dir) throws Exception {
		dir.mkdirs();
		return start(STORE_PORT, "storescp", "-od", dir.getPath(), String.valueOf(STORE_PORT));
	}

	static Process start(int port, String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return p;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		p.destroy();
		throw new IOException(cmd[0] + " did not start on " + port);
	}

	public static void run(String... cmd) throws Exception {
		if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) {
			throw new IOException("failed: " + String.join(" ", cmd));
		}
	}

	public static File tempDir() throws IOException {
		return Files.createTempDirectory("dicom").toFile();
	}

	public static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}
}
