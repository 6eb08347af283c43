package imageserver.impl.dicom.dcm4che;

import static org.junit.Assert.*;

import imageserver.archive.ArchiveFiles;
import imageserver.impl.dicom.dcm4che.send.DcmSnd;
import imageserver.model.ImageServerEchoDescription;
import imageserver.model.ImageServerFindDescription;
import imageserver.model.ImageServerMoveDescription;
import imageserver.model.ImageServerNodeDescription;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/** Rules and error paths of the dcm4che back end against dcmqrscp (PACS1) and storescp (STORE1). */
public class Dcm4cheNodeTest {
	static File dir;
	static Process pacs, store;
	static final ImageServerNodeDescription PACS = new ImageServerNodeDescription("PACS1", "127.0.0.1",
			DicomPeers.PACS_PORT, "PACS1", "IMAGESERVER", "");

	@BeforeClass
	public static void peers() throws Exception {
		dir = DicomPeers.tempDir();
		pacs = DicomPeers.pacs(dir, "PACS1", DicomPeers.PACS_PORT, "STORE1", DicomPeers.STORE_PORT, ArchiveFiles.dicom(new File(dir, "studies/img1.dcm"),
				"PAT1", "1.2.826.0.1.6.1", "1.2.826.0.1.6.1.1", "1.2.826.0.1.6.1.1.1", "20200115", "CT", DicomPeers.IMAGE.replace("[101010]", "[143000]")));
		store = DicomPeers.store(new File(dir, "store"), "STORE1", DicomPeers.STORE_PORT);
	}

	@AfterClass
	public static void stop() {
		pacs.destroy();
		store.destroy();
		ArchiveFiles.delete(dir);
	}

	@Test
	public void echoFailsWhenTheNodeRefusesTheAssociation() throws Exception {
		ImageServerEchoDescription ised = new ImageServerEchoDescription("PACS1");
		ised.setNodeDescription(new ImageServerNodeDescription("X", "127.0.0.1", DicomPeers.PACS_PORT, "NOSUCHAE", "IMAGESERVER", ""));
		ised.setCallerAETitle("IMAGESERVER");
		CEcho echo = new CEcho();
		assertFalse(echo.echo(ised));
		assertEquals(CEcho.FAILURE, echo.getEchoMessage());
	}

	@Test
	public void findReturnsTheKeysItReadsUnderOneRootAndOneRootWithoutMatches() throws Exception {
		Element patient = find("PAT1", "STUDY");
		Element study = (Element) patient.getElementsByTagName("study").item(0);
		assertEquals("Doe^John", patient.getAttribute("name"));
		assertEquals("CT", study.getAttribute("modality"));
		assertEquals("143000", study.getAttribute("studyTime"));
		assertEquals(0, find("NOBODY", "STUDY").getElementsByTagName("study").getLength());
		// the router's scope attribute "PATIENT" answers the patient alone
		assertEquals(0, find("PAT1", "PATIENT").getElementsByTagName("study").getLength());
	}

	@Test
	public void moveToAnUnknownDestinationIsAnErrorThatALaterMoveKeeps() throws Exception {
		ImageServerMoveDescription ismd = new ImageServerMoveDescription("PACS1");
		ismd.addTargetNode("NOWHERE");
		ismd.addTargetNode("STORE1");
		ismd.addTargetImage("1.2.826.0.1.6.1");
		CMove move = new CMove();
		assertEquals("ERR", move.move(ismd, PACS, null));
		assertFalse(move.getErrorMessage(), move.getErrorMessage().contains("NO failures"));
	}

	@Test
	public void dcmSndSkipsOtherFilesAndThrowsWhenTheNodeIsDown() throws Exception {
		File studies = new File(dir, "studies");
		Files.write(new File(studies, "notes.txt").toPath(), "not DICOM".getBytes());
		DcmSnd.main(new String[] { "dicom://STORE1:IMAGESERVER@127.0.0.1:" + DicomPeers.STORE_PORT, studies.getPath() });
		assertEquals(1, new File(dir, "store").list().length);
		try {
			DcmSnd.main(new String[] { "dicom://STORE1:IMAGESERVER@127.0.0.1:11159", studies.getPath() });
			fail("no exception");
		} catch (Exception expected) {
		}
	}

	private static Element find(String patientID, String scope) throws Exception {
		ImageServerFindDescription isfd = new ImageServerFindDescription(patientID);
		isfd.setResultScope(scope);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new CFind().find(out, isfd, PACS);
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement();
	}
}
