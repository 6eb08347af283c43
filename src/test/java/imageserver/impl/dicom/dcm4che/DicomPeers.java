package imageserver.impl.dicom.dcm4che;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.Socket;
import java.nio.file.Files;

/**
 * dcmtk peers for the DICOM tests: dcmqrscp as the PACS and storescp as its move destination, each with
 * the AE title and port it is given.
 */
public class DicomPeers {
	public static final int PACS_PORT = 11150, STORE_PORT = 11151;
	/** Dump lines for ArchiveFiles.dicom: study time, patient name, study ID and 2x2 pixels of the images the peers serve. */
	public static final String IMAGE = "(0008,0030) TM [101010]\n(0010,0010) PN [Doe^John]\n(0020,0010) SH [S1]\n(0028,0002) US 1\n"
			+ "(0028,0004) CS [MONOCHROME2]\n(0028,0010) US 2\n(0028,0011) US 2\n(0028,0100) US 8\n(0028,0101) US 8\n(0028,0102) US 7\n"
			+ "(0028,0103) US 0\n(7fe0,0010) OB 00\\01\\02\\03";

	/** Starts dcmqrscp as aeTitle on port holding the given images; its move destination storeAETitle listens on storePort. */
	public static Process pacs(File dir, String aeTitle, int port, String storeAETitle, int storePort, File... images) throws Exception {
		File db = new File(dir, "db");
		db.mkdirs();
		File cfg = new File(dir, "dcmqrscp.cfg");
		try (Writer w = new FileWriter(cfg)) {
			w.write("NetworkTCPPort = " + port + "\nMaxPDUSize = 16384\nMaxAssociations = 16\n"
					+ "HostTable BEGIN\n" + storeAETitle + " = (" + storeAETitle + ", 127.0.0.1, " + storePort + ")\nHostTable END\n"
					+ "VendorTable BEGIN\nVendorTable END\nAETable BEGIN\n" + aeTitle + " " + db.getAbsolutePath()
					+ " RW (200, 1024mb) ANY\nAETable END\n");
		}
		for (File image : images) {
			run("dcmqridx", db.getPath(), image.getPath());
		}
		return start(port, "dcmqrscp", "-c", cfg.getPath());
	}

	/** Starts storescp as aeTitle on port writing into dir. */
	public static Process store(File dir, String aeTitle, int port) throws Exception {
		dir.mkdirs();
		return start(port, "storescp", "-aet", aeTitle, "-od", dir.getPath(), String.valueOf(port));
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
}
