package imageserver.impl.dicom.dcm4che;

import static imageserver.WebApp.archive;
import static imageserver.WebApp.gateway;
import static imageserver.WebApp.node;
import static org.junit.Assert.*;

import imageserver.WebApp;
import imageserver.archive.ArchiveFiles;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The DICOM jobs through the real web application: dcmqrscp as node PACS1, storescp as STORE1, the
 * archive and the DICOM receiver (DcmRcvServlet, port 11152).
 */
public class DicomJobsTest {
	static File dir, store, archived = new File("data/archive/i5job4"), received = new File("data/archive/I5P5");
	static Process pacs, storescp;
	static final String[] CAPABILITIES = { "echo", "find", "moveSource", "moveTarget" };

	@BeforeClass
	public static void start() throws Exception {
		dir = DicomPeers.tempDir();
		store = new File(dir, "store");
		File s = new File(dir, "studies");
		pacs = DicomPeers.pacs(dir, "PACS1", DicomPeers.PACS_PORT, "STORE1", DicomPeers.STORE_PORT,
				ArchiveFiles.dicom(new File(s, "img1.dcm"), "PAT1", "1.2.826.0.1.5.1", "1.2.826.0.1.5.1.1", "1.2.826.0.1.5.1.1.1", "20200115", "CT",
						DicomPeers.IMAGE),
				ArchiveFiles.dicom(new File(s, "img2.dcm"), "PAT1", "1.2.826.0.1.5.2", "1.2.826.0.1.5.2.1", "1.2.826.0.1.5.2.1.2", "20210610", "MR",
						DicomPeers.IMAGE));
		storescp = DicomPeers.store(store, "STORE1", DicomPeers.STORE_PORT);
		WebApp.start();
		// the gateway's periodic node check drops DICOM nodes whose peers were down
		gateway("node", node("PACS1", DicomPeers.PACS_PORT, "PACS1", "IMAGESERVER", "", "dicom", CAPABILITIES));
		gateway("node", node("STORE1", DicomPeers.STORE_PORT, "STORE1", "IMAGESERVER", "", "dicom", CAPABILITIES));
	}

	@AfterClass
	public static void stop() throws Exception {
		pacs.destroy();
		storescp.destroy();
		archive("<delete studyUID=\"1.2.826.0.1.5.3\"/>");
		archive("<delete studyUID=\"1.2.826.0.1.5.4\"/>");
		archive("<delete studyUID=\"1.2.826.0.1.5.6\"/>");
		ArchiveFiles.deletePatients("I5P3", "I5P5", "I5&P6/1");
		ArchiveFiles.delete(dir);
		ArchiveFiles.delete(archived);
		ArchiveFiles.delete(received);
		ArchiveFiles.delete(new File("data/archive/I5&P6_1"));
	}

	static String stored() {
		return String.join(",", store.list());
	}

	@Test
	public void echoSucceedsForARunningPeerAndFailsForAStoppedOne() throws Exception {
		assertTrue(gateway("xmlRequest", "<echo nodeName=\"PACS1\"/>").contains("status=\"success\""));
		gateway("node", node("PACSDOWN", 11159, "PACSDOWN", "IMAGESERVER", "", "dicom", CAPABILITIES));
		String reply = "";
		for (int i = 0; i < 40 && !reply.contains("status="); i++, Thread.sleep(100))
			reply = gateway("xmlRequest", "<echo nodeName=\"PACSDOWN\"/>");
		assertTrue(reply, reply.contains("status=\"failed\""));
		gateway("node", "<removePACSNode name=\"PACSDOWN\"/>");
	}

	@Test
	public void findSelectsStudiesOfAPatientByDateRangeAndModality() throws Exception {
		String reply = gateway("xmlRequest", "<find node=\"PACS1\" patientID=\"PAT1\" modality=\"MR\" startDate=\"01/01/2021\""
				+ " endDate=\"12/31/2021\" scope=\"study\"/>");
		assertTrue(reply, reply.contains("1.2.826.0.1.5.2") && !reply.contains("1.2.826.0.1.5.1"));
		reply = gateway("xmlRequest", "<find node=\"PACS1\" patientID=\"PAT1\" modality=\"CT\" startDate=\"01/01/2021\" scope=\"study\"/>");
		assertFalse(reply, reply.contains("<study"));
	}

	@Test
	public void moveAndFindMoveSendTheStudyToTheOtherNode() throws Exception {
		String ticket = WebApp.ticket(gateway("xmlRequest", "<move fromPACSNode=\"PACS1\"><targetNode toPACSNode=\"STORE1\"/>"
				+ "<image key=\"1.2.826.0.1.5.1\" scope=\"study\"/></move>"));
		assertTrue(WebApp.audit(ticket).contains("status=\"SUC\""));
		assertTrue(stored(), stored().contains("1.2.826.0.1.5.1.1.1"));
		ticket = WebApp.ticket(gateway("xmlRequest", "<findMove node=\"PACS1\" patientID=\"PAT1\" modality=\"MR\" scope=\"study\">"
				+ "<targetNode toPACSNode=\"STORE1\"/></findMove>"));
		String audit = WebApp.audit(ticket);
		assertTrue(audit, audit.contains("status=\"SUC\""));
		assertTrue(stored(), stored().contains("1.2.826.0.1.5.2.1.2"));
	}

	@Test
	public void moveFromTheArchiveStoresTheFilesOnTheDicomNode() throws Exception {
		ArchiveFiles.dicom(new File(archived, "img3.dcm"), "I5P3", "1.2.826.0.1.5.3", "1.2.826.0.1.5.3.1", "1.2.826.0.1.5.3.1.3", "20220202", "CT",
				DicomPeers.IMAGE);
		archive("<update path=\"i5job4\"/>");
		String ticket = WebApp.ticket(gateway("xmlRequest", "<move fromPACSNode=\"archive\"><targetNode toPACSNode=\"STORE1\"/>"
				+ "<image key=\"1.2.826.0.1.5.3\" scope=\"study\"/></move>"));
		String audit = WebApp.audit(ticket);
		assertTrue(audit, audit.contains("status=\"SUC\""));
		assertTrue(stored(), stored().contains("1.2.826.0.1.5.3.1.3"));
	}

	@Test
	public void receiverStoresFilesTheArchiveImportsAndStops() throws Exception {
		assertTrue(WebApp.get("archive/dcmrcv", "command", "START").contains("Successful"));
		File image = ArchiveFiles.dicom(new File(dir, "send/img4.dcm"), "I5P5", "1.2.826.0.1.5.4", "1.2.826.0.1.5.4.1", "1.2.826.0.1.5.4.1.4",
				"20230303", "MR", DicomPeers.IMAGE);
		DicomPeers.run("storescu", "-aec", "DCMRCV", "127.0.0.1", "11152", image.getPath());
		assertTrue(new File(received, "20230303/S1/1.2.826.0.1.5.4.1/1.2.826.0.1.5.4.1.4").exists());
		String found = "";
		for (int i = 0; i < 40 && !found.contains("1.2.826.0.1.5.4"); i++, Thread.sleep(250))
			found = archive("<find scope=\"study\"><study patient_id=\"I5P5\"/></find>");
		assertTrue(found, found.contains("studyInstanceUID=\"1.2.826.0.1.5.4\""));
		assertTrue(WebApp.get("archive/dcmrcv", "command", "STOP").contains("Success: true"));
		try {
			DicomPeers.run("storescu", "-aec", "DCMRCV", "127.0.0.1", "11152", image.getPath());
			fail("receiver still running");
		} catch (java.io.IOException expected) {
		}
		assertTrue(WebApp.get("archive/dcmrcv", "command", "RESTART").contains("Command not found."));
		assertTrue(WebApp.get("archive/dcmrcv", "command", "START").contains("Successful"));
	}

	/** No command; START while the port is taken; a patient ID with '&' and '/' stored in its folder and imported. */
	@Test
	public void receiverWithoutCommandOnATakenPortAndWithAnyPatientID() throws Exception {
		assertTrue(WebApp.get("archive/dcmrcv", "cmd", "START").contains("Command not found."));
		WebApp.get("archive/dcmrcv", "command", "STOP");
		try (java.net.ServerSocket taken = new java.net.ServerSocket(11152)) {
			assertTrue(WebApp.get("archive/dcmrcv", "command", "START").startsWith("Unsuccessful"));
		}
		assertTrue(WebApp.get("archive/dcmrcv", "command", "START").startsWith("Successful"));
		File image = ArchiveFiles.dicom(new File(dir, "send/img6.dcm"), "I5&P6/1", "1.2.826.0.1.5.6", "1.2.826.0.1.5.6.1", "1.2.826.0.1.5.6.1.6",
				"20230404", "MR", DicomPeers.IMAGE);
		DicomPeers.run("storescu", "-aec", "DCMRCV", "127.0.0.1", "11152", image.getPath());
		assertTrue(new File("data/archive/I5&P6_1/20230404/S1/1.2.826.0.1.5.6.1/1.2.826.0.1.5.6.1.6").exists());
		String found = "";
		for (int i = 0; i < 40 && !found.contains("studyInstanceUID="); i++, Thread.sleep(250))
			found = archive("<find scope=\"study\"><study id=\"1.2.826.0.1.5.6\"/></find>");
		assertTrue(found, found.contains("studyInstanceUID=\"1.2.826.0.1.5.6\""));
	}
}
