package imageserver.impl.dicom.softlink;

import static org.junit.Assert.*;

import imageserver.model.ImageServerEchoDescription;
import imageserver.model.ImageServerFindDescription;
import imageserver.model.ImageServerMoveDescription;
import imageserver.model.ImageServerNodeDescription;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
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
	static Server jetty;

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
		File cfg = new File(dir, "qr.cfg");
		Files.write(cfg.toPath(), ("NetworkTCPPort = 11170\nMaxPDUSize = 16384\nMaxAssociations = 16\n"
				+ "HostTable BEGIN\nSLSTORE = (SLSTORE, 127.0.0.1, 11171)\nHostTable END\nVendorTable BEGIN\nVendorTable END\n"
				+ "AETable BEGIN\nSLQR " + db + " RW (20, 64mb) ANY\nAETable END\n").getBytes());
		qr = start(11170, "dcmqrscp", "--single-process", "-c", cfg.getPath());
		store = start(11171, "storescp", "-aet", "SLSTORE", "-od", stored.getPath(), "11171");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (jetty != null)
			jetty.stop();
		qr.destroy();
		store.destroy();
		run("rm", "-rf", dir.getPath());
	}

	@Test
	public void echoFindAndMoveThroughTheRouter() throws Exception {
		jetty = new Server(8080);
		WebAppContext web = new WebAppContext("src/main/webapp", "/");
		web.setParentLoaderPriority(true);
		jetty.setHandler(web);
		jetty.start();
		String echo = "";
		for (int i = 0; i < 60 && !echo.contains("status=\"success\""); i++, Thread.sleep(500))
			echo = router("<echo nodeName=\"SLQR\"/>");
		assertTrue(echo, echo.contains("<echoResponse node=\"SLQR\" status=\"success\""));

		String found = router("<find patientID=\"PID6\" node=\"SLQR\" modality=\"CT\" startDate=\"01/01/2020\" endDate=\"12/31/2020\" scope=\"study\"/>");
		assertTrue(found, found.startsWith("<patient name=\"Doe^Jane\" gender=\"F\""));
		assertTrue(found, found.contains(CT) && !found.contains(MR));

		clear();
		String moved = router("<move fromPACSNode=\"SLQR\"><targetNode toPACSNode=\"SLSTORE\"/><image key=\"" + CT + "\" scope=\"STUDY\"/></move>");
		assertTrue(moved, moved.contains("<move ticket="));
		for (int i = 0; i < 40 && stored.list().length < 2; i++)
			Thread.sleep(500);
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
	}

	@Test
	public void moveReleasesEachAssociationAndReportsFailure() throws Exception {
		clear();
		ImageServerMoveDescription ismd = new ImageServerMoveDescription("SLQR");
		ismd.addTargetNode("SLSTORE");
		ismd.addTargetImage(MR);
		ismd.addTargetImage(CT);
		CMove move = new CMove();
		// dcmqrscp serves one association at a time: the second pair runs only if the first was released
		assertEquals("SUC", move.move(ismd, QR, null));
		assertEquals(3, stored.list().length);
		clear();
		ismd = new ImageServerMoveDescription("SLQR");
		ismd.addTargetNode("NOWHERE");
		ismd.addTargetImage(CT);
		assertEquals("ERR", move.move(ismd, QR, null));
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

	static String router(String xml) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:8080/router/imageRouter?xmlRequest=" + URLEncoder.encode(xml, "UTF-8")).openStream()) {
			return new String(in.readAllBytes());
		}
	}

	static void image(File db, String study, int n, String date, String modality) throws Exception {
		File dump = new File(dir, n + ".dump"), dcm = new File(dir, n + ".dcm");
		Files.write(dump.toPath(), ("(0008,0016) UI =SecondaryCaptureImageStorage\n(0008,0018) UI [" + study + ".1." + n + "]\n"
				+ "(0008,0020) DA [" + date + "]\n(0008,0030) TM [101500]\n(0008,0050) SH [ACC" + n + "]\n"
				+ "(0008,0060) CS [" + modality + "]\n(0008,1030) LO [Study " + n + "]\n(0010,0010) PN [Doe^Jane]\n"
				+ "(0010,0020) LO [PID6]\n(0010,0030) DA [19700101]\n(0010,0040) CS [F]\n(0020,000d) UI [" + study + "]\n"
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
