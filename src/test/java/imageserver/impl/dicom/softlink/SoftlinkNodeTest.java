package imageserver.impl.dicom.softlink;

import static org.junit.Assert.*;

import static imageserver.WebApp.gateway;

import imageserver.WebApp;
import imageserver.archive.ArchiveFiles;
import imageserver.impl.dicom.dcm4che.DicomPeers;
import imageserver.model.ImageServerEchoDescription;
import imageserver.model.ImageServerFindDescription;
import imageserver.model.ImageServerMoveDescription;
import imageserver.model.ImageServerNodeDescription;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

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
		dir = DicomPeers.tempDir();
		stored = new File(dir, "stored");
		qr = DicomPeers.pacs(dir, "SLQR", 11170, "SLSTORE", 11171, image(CT, 1, "20200115", "CT"), image(CT, 2, "20200115", "CT"),
				image(MR, 3, "20210310", "MR"), image("1.2.826.0.1.3680043.9.7777.6.3", 4, "20210310", "MR"));
		store = DicomPeers.store(stored, "SLSTORE", 11171);
	}

	@AfterClass
	public static void stop() throws Exception {
		qr.destroy();
		store.destroy();
		ArchiveFiles.delete(dir);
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
		ismd.addTargetNode("SLSTORE");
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

	/** Image n of a study of Doe^Jane: patient PID6, with sex and birth date, for n < 4; PID7, without them, for n = 4. */
	static File image(String study, int n, String date, String modality) throws Exception {
		return ArchiveFiles.dicom(new File(dir, n + ".dcm"), n < 4 ? "PID6" : "PID7", study, study + ".1", study + ".1." + n, date, modality,
				"(0008,0030) TM [101500]\n(0008,0050) SH [ACC" + n + "]\n(0008,1030) LO [Study " + n + "]\n(0010,0010) PN [Doe^Jane]\n"
						+ (n < 4 ? "(0010,0030) DA [19700101]\n(0010,0040) CS [F]\n" : "") + "(0020,0010) SH [S" + n + "]");
	}
}
