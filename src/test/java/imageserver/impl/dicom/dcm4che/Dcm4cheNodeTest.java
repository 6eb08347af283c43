package imageserver.impl.dicom.dcm4che;

import static org.junit.Assert.*;

import imageserver.impl.dicom.dcm4che.send.DcmSnd;
import imageserver.model.ImageServerEchoDescription;
import imageserver.model.ImageServerFindDescription;
import imageserver.model.ImageServerMoveDescription;
import imageserver.model.ImageServerNodeDescription;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** The dcm4che back end against dcmtk's dcmqrscp (PACS1) and storescp (STORE1). */
public class Dcm4cheNodeTest {
	static File dir;
	static Process pacs, store;
	static final ImageServerNodeDescription PACS = new ImageServerNodeDescription("PACS1", "127.0.0.1",
			DicomPeers.PACS_PORT, "PACS1", "IMAGESERVER", "");

	@BeforeClass
	public static void peers() throws Exception {
		dir = DicomPeers.tempDir();
		File s = new File(dir, "studies");
		pacs = DicomPeers.pacs(dir, DicomPeers.image(s, "PAT1", "1.2.826.0.1.5.1", "20200115", "CT", 1),
				DicomPeers.image(s, "PAT1", "1.2.826.0.1.5.2", "20210610", "MR", 2),
				DicomPeers.image(s, "PAT2", "1.2.826.0.1.5.3", "20200115", "CT", 3));
		store = DicomPeers.store(new File(dir, "store"));
	}

	@AfterClass
	public static void stop() {
		pacs.destroy();
		store.destroy();
		DicomPeers.delete(dir);
	}

	@Test
	public void echoRunningAndStoppedNode() throws Exception {
		CEcho echo = new CEcho();
		ImageServerEchoDescription ised = new ImageServerEchoDescription("PACS1");
		ised.setNodeDescription(PACS);
		ised.setCallerAETitle("IMAGESERVER");
		assertTrue(echo.echo(ised));
		assertEquals(CEcho.SUCCESS, echo.getEchoMessage());
		ised.setNodeDescription(new ImageServerNodeDescription("X", "127.0.0.1", 11159, "X", "IMAGESERVER", ""));
		assertFalse(echo.echo(ised));
		assertEquals(CEcho.FAILURE, echo.getEchoMessage());
	}

	@Test
	public void findFiltersByDateAndModalityAndWritesOneRoot() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		ImageServerFindDescription isfd = new ImageServerFindDescription("PAT1");
		isfd.setResultScope(ImageServerFindDescription.Scope.STUDY);
		assertEquals(2, studies(isfd).getElementsByTagName("study").getLength());
		isfd.setStartDate(f.parse("20200101"));
		isfd.setEndDate(f.parse("20201231"));
		Document d = studies(isfd);
		assertEquals(1, d.getElementsByTagName("study").getLength());
		assertTrue(d.getDocumentElement().toString(), xml(isfd).contains("1.2.826.0.1.5.1"));
		isfd.setStartDate(null);
		isfd.setEndDate(null);
		isfd.setModality("MR");
		assertTrue(xml(isfd).contains("1.2.826.0.1.5.2"));
		assertFalse(xml(isfd).contains("1.2.826.0.1.5.1"));
		isfd = new ImageServerFindDescription("NOBODY");
		isfd.setResultScope(ImageServerFindDescription.Scope.STUDY);
		assertEquals(0, studies(isfd).getElementsByTagName("study").getLength());
	}

	@Test
	public void moveToKnownAndUnknownDestination() throws Exception {
		ImageServerMoveDescription ismd = new ImageServerMoveDescription("PACS1");
		ismd.addTargetNode("STORE1");
		ismd.addTargetImage("1.2.826.0.1.5.2");
		CMove move = new CMove();
		assertEquals("SUC", move.move(ismd, PACS, null));
		assertTrue(new File(dir, "store").list().length > 0);
		ismd.removeTargetNode("STORE1");
		ismd.addTargetNode("NOWHERE");
		assertEquals("ERR", move.move(ismd, PACS, null));
	}

	@Test
	public void dcmSndSendsDirectoryAndThrowsOnFailure() throws Exception {
		File out = new File(dir, "store");
		int before = out.list().length;
		DcmSnd.main(new String[] { "dicom://STORE1:IMAGESERVER@127.0.0.1:" + DicomPeers.STORE_PORT,
				new File(dir, "studies").getPath() });
		assertEquals(before + 3, out.list().length);
		try {
			DcmSnd.main(new String[] { "dicom://STORE1:IMAGESERVER@127.0.0.1:11159", new File(dir, "studies").getPath() });
			fail("no exception");
		} catch (Exception expected) {
		}
	}

	private static String xml(ImageServerFindDescription isfd) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new CFind().find(out, isfd, PACS);
		return out.toString();
	}

	private static Document studies(ImageServerFindDescription isfd) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml(isfd).getBytes()));
	}
}
