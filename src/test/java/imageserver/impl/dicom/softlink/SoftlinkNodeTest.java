package imageserver.impl.dicom.softlink;

import static org.junit.Assert.*;

import static imageserver.WebApp.gateway;

import imageserver.WebApp;
import imageserver.model.ImageServerEchoDescription;
import imageserver.model.ImageServerFindDescription;
import imageserver.model.ImageServerMoveDescription;
import imageserver.model.ImageServerNodeDescription;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The softlink DICOM back end against dcmtk: dcmqrscp as node SLQR (127.0.0.1:11170) and storescp
 * as move target SLSTORE (11171), as config/imageGatewayConfig.xml names them. The jobs go through
 * the router of the real web.xml in Jetty; the rules below call the classes as the router does.
 */
public class SoftlinkNodeTest {
	static final String CT = "1.2.826.0.1.3680043.9.7777.6.1", MR = "1.2.826.0.1.3680043.9.7777.6.2";
	static final ImageServerNodeDescription QR = new ImageServerNodeDescription("SLQR", "127.0.0.1", 11170, "SLQR", "IMAGESERVER", "");
	static File dir, stored;
	static Process qr, store;

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("softlink").toFile();
		stored = new File(dir, "stored");
		File db = new File(dir, "db");
		db.mkdirs();
		stored.mkdirs();
		image(db, CT, 1, "20200115", "CT");
		image(db, CT, 2, "20200115", "CT");
		image(db, MR, 3, "20210310", "MR");
		image(db, "1.2.826.0.1.3680043.9.7777.6.3", 4, "20210310", "MR");
		File cfg = new File(dir, "qr.cfg");
		Files.write(cfg.toPath(), ("NetworkTCPPort = 11170\nMaxPDUSize = 16384\nMaxAssociations = 16\n"
				+ "HostTable BEGIN\nSLSTORE = (SLSTORE, 127.0.0.1, 11171)\nHostTable END\nVendorTable BEGIN\nVendorTable END\n"
				+ "AETable BEGIN\nSLQR " + db + " RW (20, 64mb) ANY\nAETable END\n").getBytes());
		qr = start(11170, "dcmqrscp", "-c", cfg.getPath());
		store = start(11171, "storescp", "-aet", "SLSTORE", "-od", stored.getPath(), "11171");
	}

	@AfterClass
	public static void stop() throws Exception {
		qr.destroy();
		store.destroy();
		run("rm", "-rf", dir.getPath());
	}

	@Test
	public void echoFindAndMoveThroughTheRouter() throws Exception {
		WebApp.start();
		String echo = gateway("xmlRequest", "<echo nodeName=\"SLQR\"/>");
		assertTrue(echo, echo.contains("<echoResponse node=\"SLQR\" status=\"success\""));

		String found = gateway("xmlRequest", "<find patientID=\"PID6\" node=\"SLQR\" modality=\"CT\" startDate=\"01/01/2020\" endDate=\"12/31/2020\" scope=\"study\"/>");
		assertTrue(found, found.startsWith("<patient name=\"Doe^Jane\" gender=\"F\""));
		assertTrue(found, found.contains(CT) && !found.contains(MR));

		clear();
		String moved = gateway("xmlRequest", "<move fromPACSNode=\"SLQR\"><targetNode toPACSNode=\"SLSTORE\"/><image key=\"" + CT + "\" scope=\"STUDY\"/></move>");
		String ticket = WebApp.ticket(moved);
		assertTrue(WebApp.audit(ticket), WebApp.audit(ticket).contains("ticket=\"" + ticket + "\" status=\"SUC\""));
		assertEquals(2, stored.list().length);
		clear();
	}

	@Test
	public void echoFailsOnRejectedOrClosedNode() throws Exception {
		CEcho echo = new CEcho();
		assertFalse(echo.echo(echo(new ImageServerNodeDescription("X", "127.0.0.1", 11170, "UNKNOWN", "IMAGESERVER", ""))));
		assertFalse(echo.echo(echo(new ImageServerNodeDescription("X", "127.0.0.1", 11189, "SLQR", "IMAGESERVER", ""))));
		assertTrue(echo.echo(echo(QR)));
	}

	@Test
	public void findFiltersDatesAndModalitiesAndMarksNoMatch() throws Exception {
		ImageServerFindDescription isfd = new ImageServerFindDescription("PID6");
		assertTrue(find(isfd).contains(CT) && find(isfd).contains(MR));
		isfd.setStartDate(utility.java.DateHelper.getDate("20210101"));
		assertFalse(find(isfd).contains(CT));
		isfd.setStartDate(null);
		isfd.setEndDate(utility.java.DateHelper.getDate("20210101"));
		isfd.setModality("MR");
		assertEquals("<no_results/>", find(isfd));
		assertEquals("<no_results/>", find(new ImageServerFindDescription("NOBODY")));
		// no sex or birth date in the files of PID7: the peer returns them empty
		assertTrue(find(new ImageServerFindDescription("PID7")).startsWith("<patient name=\"Doe^Jane\" gender=\"\" birthDate=\"\""));
	}

	@Test(timeout = 60000)
	public void moveReleasesEachAssociationAndReportsFailure() throws Exception {
		clear();
		CMove move = new CMove();
		ImageServerMoveDescription ismd = new ImageServerMoveDescription("SLQR");
		ismd.addTargetNode("NOWHERE");
		ismd.addTargetImage(CT);
		assertEquals("ERR", move.move(ismd, QR, null));
		long sockets = sockets();
		ismd = new ImageServerMoveDescription("SLQR");
		ismd.addTargetNode("SLSTORE");
		ismd.addTargetImage(MR);
		ismd.addTargetImage(CT);
		assertEquals("SUC", move.move(ismd, QR, null));
		assertEquals(3, stored.list().length);
		// each pair's association is released and its socket closed
		assertTrue(sockets() <= sockets);
		clear();
	}

	/** Sockets open in this JVM. */
	static long sockets() throws Exception {
		long n = 0;
		for (File f : new File("/proc/self/fd").listFiles())
			try {
				n += Files.readSymbolicLink(f.toPath()).toString().startsWith("socket:") ? 1 : 0;
			} catch (java.nio.file.NoSuchFileException e) { // the listing's own descriptor
			}
		return n;
	}

	static void clear() {
		for (File f : stored.listFiles())
			f.delete();
	}

	static ImageServerEchoDescription echo(ImageServerNodeDescription node) {
		ImageServerEchoDescription ised = new ImageServerEchoDescription(node.getName());
		ised.setNodeDescription(node);
		ised.setCallerAETitle(node.getAskingAETitle());
		return ised;
	}

	static String find(ImageServerFindDescription isfd) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new CFind().find(out, isfd, QR);
		return out.toString();
	}

	static void image(File db, String study, int n, String date, String modality) throws Exception {
		File dump = new File(dir, n + ".dump"), dcm = new File(dir, n + ".dcm");
		Files.write(dump.toPath(), ("(0008,0016) UI =SecondaryCaptureImageStorage\n(0008,0018) UI [" + study + ".1." + n + "]\n"
				+ "(0008,0020) DA [" + date + "]\n(0008,0030) TM [101500]\n(0008,0050) SH [ACC" + n + "]\n"
				+ "(0008,0060) CS [" + modality + "]\n(0008,1030) LO [Study " + n + "]\n(0010,0010) PN [Doe^Jane]\n"
				+ (n < 4 ? "(0010,0020) LO [PID6]\n(0010,0030) DA [19700101]\n(0010,0040) CS [F]\n" : "(0010,0020) LO [PID7]\n")
				+ "(0020,000d) UI [" + study + "]\n"
				+ "(0020,000e) UI [" + study + ".1]\n(0020,0010) SH [S" + n + "]\n").getBytes());
		run("dump2dcm", dump.getPath(), dcm.getPath());
		run("dcmqridx", db.getPath(), dcm.getPath());
	}

	static void run(String... cmd) throws Exception {
		assertEquals(Arrays.toString(cmd), 0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	static Process start(int port, String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, cmd[0] + ".log")).start();
		for (int i = 0; i < 50; i++, Thread.sleep(100)) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return p;
			} catch (Exception e) {
			}
		}
		throw new IllegalStateException(cmd[0] + " did not start");
	}
}
