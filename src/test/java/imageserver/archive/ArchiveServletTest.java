/*
 * Drives the archive end to end against the running web application and its PostgreSQL database.
 * The class setup writes DICOM trees and side files under a per-run directory and starts the
 * application. Each test then sends XML commands to the archive directly, or through the gateway
 * and router. The imported studies are shared, and importOnce lets any test trigger the single
 * import lazily, because JUnit fixes no test order. Moves are checked by the files they leave
 * under data/fsnode1 or data/archive, and teardown removes studies, those trees and the patient
 * rows.
 */
package imageserver.archive;

import static imageserver.WebApp.archive;
import static imageserver.archive.ArchiveFiles.RUN;
import static imageserver.archive.ArchiveFiles.UID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import imageserver.WebApp;
import imageserver.impl.archive.CMove;
import imageserver.model.ImageServerMoveDescription;
import imageserver.model.ImageServerNodeDescription;

/**
 * The archive servlet in the real web.xml (embedded Jetty on 8080): start, update, find, delete,
 * echo; and through the gateway and router: echo, find, move, findMove and the archive relay.
 */
public class ArchiveServletTest {
	/**
	 * Patient IDs carry RUN so rows from different runs cannot collide. A owns S1 and S3, B owns
	 * S2 plus the studies deleteStudy and the socket move test create, and R owns only S4.
	 */
	static final String PAT_A = "I3" + RUN + "A", PAT_B = "I3" + RUN + "B", PAT_R = "I3" + RUN + "R";
	/**
	 * Each series UID is its study UID plus ".1", and each instance UID is its series UID plus
	 * ".n". The file checks below rebuild paths from them, e.g. S1 + ".1/" + S1 + ".1.2.dcm".
	 */
	static final String S1 = UID + ".1", S2 = UID + ".2", S3 = UID + ".3", S4 = UID + ".4";
	/**
	 * Absolute so that the path embedded in the update commands names the same tree wherever it is
	 * resolved.
	 */
	static File dir = new File("target/i3-" + RUN).getAbsoluteFile();

	@BeforeClass
	public static void start() throws Exception {
		// Two CT instances of one S1 series dated January 2024 with body part HEAD, so the
		// date-range, modality and bodyPart filters in findAtEachScope match them.
		ArchiveFiles.dicom(new File(dir, "st1/se1/i1.dcm"), PAT_A, S1, S1 + ".1", S1 + ".1.1", "20240115", "CT", "(0018,0015) CS [HEAD]");
		ArchiveFiles.dicom(new File(dir, "st1/se1/i2.dcm"), PAT_A, S1, S1 + ".1", S1 + ".1.2", "20240115", "CT", "(0018,0015) CS [HEAD]");
		// S2 is MR and dated 2023, so it falls outside the CT and 2024 filters.
		ArchiveFiles.dicom(new File(dir, "st2/se1/i1.dcm"), PAT_B, S2, S2 + ".1", S2 + ".1.1", "20230601", "MR");
		// An associated-data descriptor and its payload sit beside the images. The import links
		// them to study S1, and the instance find expects description="note".
		ArchiveFiles.write(new File(dir, "st1/se1/note-adata.xml"), "<dataLink scope=\"STUDY\" id=\"" + S1
				+ "\"><associatedData type=\"4\" author=\"me\" description=\"note\" className=\"x.Note\"/></dataLink>");
		ArchiveFiles.write(new File(dir, "st1/se1/note.data"), "n");
		// Collection c+RUN holds the first S1 instance and one tag.
		// updateImportsImagesDataAndCollections reads it back and later overwrites this file with
		// a replacement.
		ArchiveFiles.write(new File(dir, "set-collection.xml"), "<collections><imageCollection id=\"1\" name=\"c" + RUN
				+ "\" type=\"t\" author=\"me\" description=\"d\"><tag name=\"tg\"/><instance sopIUID=\"" + S1
				+ ".1.1\"/></imageCollection></collections>");
		// S3 gives patient A a second study dated 2022, which the 2024 range must exclude. S4
		// belongs to patient R for the relay test.
		ArchiveFiles.dicom(new File(dir, "one/st/se/i1.dcm"), PAT_A, S3, S3 + ".1", S3 + ".1.1", "20220101", "CT");
		ArchiveFiles.dicom(new File(dir, "rel/st/se/i1.dcm"), PAT_R, S4, S4 + ".1", S4 + ".1.1", "20220101", "CT");
		WebApp.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		// Deletes every study any test may create, including the .5 and .9 ones, through the
		// archive. The replies are not checked.
		for (String s : new String[] { S1, S2, S3, S4, UID + ".5", UID + ".9" })
			archive("<delete studyUID=\"" + s + "\"/>");
		ArchiveFiles.delete(dir);
		// Moves write under data/fsnode1/<patient>, and the socket move writes under
		// data/archive/<patient>, so those trees are removed by patient ID.
		for (String p : new String[] { PAT_A, PAT_R })
			ArchiveFiles.delete(new File("data/fsnode1/" + p));
		ArchiveFiles.delete(new File("data/archive/" + PAT_B));
		// Patient rows go last, after their studies were deleted above.
		ArchiveFiles.deletePatients(PAT_A, PAT_B, PAT_R);
	}

	/** A gzip-compressed answer through the gateway. */
	static String gunzip(String xml) throws Exception {
		// The request asks for GZIP, so the response stream is unwrapped with GZIPInputStream
		// before being decoded as UTF-8.
		URL url = new URL(WebApp.BASE + "gateway/query?xmlRequest=" + URLEncoder.encode(xml, "UTF-8"));
		try (InputStream in = new GZIPInputStream(url.openStream())) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	static String router(String xml) throws Exception {
		return WebApp.gateway("xmlRequest", xml);
	}

	static String audit(String reply) throws Exception {
		// Move replies carry a ticket. This extracts it and returns the audit record, which holds
		// the overall and per-image status.
		return WebApp.audit(WebApp.ticket(reply));
	}

	/**
	 * Static and synchronized, and guarded by a find, so tests in any order import the tree at
	 * most once: the update runs only while S1 is not found.
	 */
	static synchronized void importOnce() throws Exception {
		if (archive("<find><study id=\"" + S1 + "\"/></find>").contains("no_results"))
			assertTrue(archive("<update path=\"" + dir + "\"/>").contains("Complete"));
	}

	@Test
	public void startAnswersEchoAndReceives() throws Exception {
		assertTrue(archive("<echo/>").contains("<echo status=\"alive\"/>"));
		// Connecting and closing proves the archive's receiver listens on 8131.
		new Socket("127.0.0.1", 8131).close();
	}

	@Test
	public void updateImportsImagesDataAndCollections() throws Exception {
		importOnce();
		// The instance answer must carry the associated data linked to study S1 by note-adata.xml.
		String r = archive("<find scope=\"instance\"><instance id=\"" + S1 + ".1.1\"/></find>");
		assertTrue(r, r.contains(S1 + ".1.1") && r.contains("<associatedData") && r.contains("description=\"note\""));
		r = archive("<find scope=\"collection\"><collection name=\"c" + RUN + "\"/></find>");
		assertTrue(r, r.contains("name=\"c" + RUN + "\"") && r.contains(S1 + ".1.1") && r.contains("tg"));
		// a collection of the same name replaces the one imported before
		ArchiveFiles.write(new File(dir, "set-collection.xml"), "<imageCollection name=\"c" + RUN + "\" description=\"d2\"/>");
		assertTrue(archive("<update path=\"" + dir + "\"/>").contains("Complete"));
		r = archive("<find scope=\"collection\"><collection name=\"c" + RUN + "\"/></find>");
		// indexOf equals lastIndexOf only when at most one imageCollection element is returned,
		// and "d2" rules out none. The old collection was therefore replaced, not kept beside the
		// new one.
		assertTrue(r, r.indexOf("<imageCollection") == r.lastIndexOf("<imageCollection") && r.contains("d2"));
	}

	@Test
	public void updateOneStudyAndErrors() throws Exception {
		// multiplestudies="false" treats the given folder as one study.
		assertTrue(archive("<update path=\"" + new File(dir, "one/st") + "\" multiplestudies=\"false\"/>").contains("Complete"));
		assertTrue(archive("<find><study id=\"" + S3 + "\"/></find>").contains(S3));
		// A path naming a single file rather than a folder is expected to answer with an ERROR
		// line instead of Complete.
		String r = archive("<update path=\"" + new File(dir, "st1/se1/i1.dcm") + "\"/>");
		assertTrue(r, r.startsWith("ERROR: java.lang.NullPointerException"));
	}

	@Test
	public void findAtEachScope() throws Exception {
		importOnce();
		// Dates here are MM/dd/yyyy. January 2024 with CT keeps S1 and drops S2 (MR, 2023) and S3
		// (CT, 2022).
		String r = archive("<find scope=\"study\"><study patient_id=\"" + PAT_A
				+ "\" modality=\"CT\" beginDate=\"01/01/2024\" endDate=\"01/31/2024\"/></find>");
		assertTrue(r, r.contains(S1) && !r.contains(S2) && !r.contains(S3));
		// A begin date after every study of patient A gives the no_results element.
		r = archive("<find scope=\"study\"><study patient_id=\"" + PAT_A + "\" beginDate=\"01/01/2025\"/></find>");
		assertTrue(r, r.contains("<no_results"));
		r = archive("<find scope=\"patient\"><study patient_id=\"" + PAT_B + "\"/></find>");
		assertTrue(r, r.contains(S2) && r.contains("patientID=\"" + PAT_B + "\""));
		// With no filter, patient scope lists every patient, so S2 appears.
		assertTrue(archive("<find scope=\"patient\"/>").contains(S2));
		// bodyPart matches the (0018,0015) tag written into S1's instances.
		r = archive("<find scope=\"series\"><series modality=\"CT\" bodyPart=\"HEAD\"/></find>");
		assertTrue(r, r.contains(S1 + ".1"));
		assertTrue(archive("<find scope=\"series\"><series id=\"" + S2 + ".1\"/></find>").contains("patientID=\"" + PAT_B));
		assertTrue(archive("<find scope=\"instance\"><instance id=\"nope\"/></find>").contains("<no_results/>"));
	}

	/** Series (across patients, and by UID) and instance answers parse, with no stray text such as a doubled '>'. */
	@Test
	public void seriesAndInstanceFindsAreWellFormed() throws Exception {
		importOnce();
		// The four answers are joined and wrapped in one root so that a single parse checks them
		// all. Any stray text between elements would show up in getTextContent.
		String r = archive("<find scope=\"series\"><series modality=\"CT\"/></find>")
				+ archive("<find scope=\"series\"><series modality=\"MR\"/></find>")
				+ archive("<find scope=\"series\"><series id=\"" + S1 + ".1\"/></find>")
				+ archive("<find scope=\"instance\"><instance id=\"" + S1 + ".1.1\"/></find>");
		String text = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new org.xml.sax.InputSource(new java.io.StringReader("<r>" + r + "</r>"))).getDocumentElement().getTextContent();
		assertTrue(r, text.trim().isEmpty());
	}

	@Test
	public void deleteStudy() throws Exception {
		// A study of its own is imported and deleted within the test. stop() deletes UID.9 again
		// in case the test fails midway.
		File d = new File(dir, "del");
		ArchiveFiles.dicom(new File(d, "a.dcm"), PAT_B, UID + ".9", UID + ".9.1", UID + ".9.1.1", "20240101", "CT");
		assertTrue(archive("<update path=\"" + d + "\"/>").contains("Complete"));
		assertTrue(archive("<delete studyUID=\"" + UID + ".9\"/>").contains("success=\"true\""));
		assertTrue(archive("<find><study id=\"" + UID + ".9\"/></find>").contains("<no_results"));
	}

	@Test
	public void gatewayEchoAndFind() throws Exception {
		importOnce();
		assertTrue(router("<echo nodeName=\"archive\"/>").contains("status=\"success\""));
		// One template, filled with NONE for the plain path and with GZIP for the compressed one.
		String find = "<find patientID=\"" + PAT_A + "\" node=\"archive\" scope=\"STUDY\" compression=\"%s\" additionalData=\"false\"/>";
		String r = router(String.format(find, "NONE"));
		assertTrue(r, r.contains(S1));
		r = gunzip(String.format(find, "GZIP"));
		assertTrue(r, r.contains(S1));
	}

	@Test
	public void gatewayMoveAndFindMoveToFileSystem() throws Exception {
		importOnce();
		String r = audit(router("<move fromPACSNode=\"archive\" compression=\"NONE\"><targetNode toPACSNode=\"fsnode1\"/>"
				+ "<image key=\"" + S1 + "\" scope=\"STUDY\"/></move>"));
		assertTrue(r, r.contains("status=\"SUC\""));
		assertTrue(new File("data/fsnode1/" + PAT_A + "/" + S1 + "/" + S1 + ".1/" + S1 + ".1.2.dcm").exists());
		// Removed so that the findMove below must write the files again; otherwise the existence
		// check could pass on the first move's output.
		ArchiveFiles.delete(new File("data/fsnode1/" + PAT_A));
		// Uses the same filters as findAtEachScope. The audit lists each moved study key with its
		// own status.
		r = audit(router("<findMove patientID=\"" + PAT_A + "\" node=\"archive\" modality=\"CT\" startDate=\"01/01/2024\""
				+ " endDate=\"01/31/2024\" username=\"t\" scope=\"STUDY\"><targetNode toPACSNode=\"fsnode1\"/></findMove>"));
		assertTrue(r, r.contains("status=\"SUC\"") && r.contains("<image key=\"" + S1 + "\" status=\"SUC\""));
		assertTrue(new File("data/fsnode1/" + PAT_A + "/" + S1 + "/" + S1 + ".1/" + S1 + ".1.1.dcm").exists());
	}

	@Test
	public void interClusterMoveRelaysThroughArchive() throws Exception {
		// Imports S4 into the archive. The move then names fsnode3 as the source and expects the
		// study to reach fsnode1 through the archive relay.
		assertTrue(archive("<update path=\"" + new File(dir, "rel") + "\"/>").contains("Complete"));
		String r = audit(router("<move fromPACSNode=\"fsnode3\" compression=\"NONE\"><targetNode toPACSNode=\"fsnode1\"/>"
				+ "<image key=\"" + S4 + "\" scope=\"STUDY\"/></move>"));
		assertTrue(r, r.contains("status=\"SUC\""));
		assertTrue(new File("data/fsnode1/" + PAT_R + "/" + S4 + "/" + S4 + ".1/" + S4 + ".1.1.dcm").exists());
	}

	/** The archive's socket move (archive to client node), here into the archive's own receiver. */
	@Test
	public void socketMoveSendsEveryKeyAndFailsOnAMissingStudyOrFile() throws Exception {
		importOnce();
		// The archive acts as both source and target: its receiver on 8131 and its command URL.
		ImageServerNodeDescription from = new ImageServerNodeDescription("archive", "127.0.0.1", 8131, "", "ARCHIVE", WebApp.BASE + "archive/command");
		ImageServerMoveDescription ismd = new ImageServerMoveDescription("archive");
		// Two keys, a file path and a study UID. SUC requires every key to be sent.
		ismd.addTargetImage(new File(dir, "set-collection.xml").getPath());
		ismd.addTargetImage(S2, "STUDY");
		assertEquals("SUC", new CMove().move(ismd, from, from));
		// The receiver stores files as patient/study/series/instance, here without a .dcm suffix.
		assertTrue(new File("data/archive/" + PAT_B + "/" + S2 + "/" + S2 + ".1/" + S2 + ".1.1").exists());

		ismd = new ImageServerMoveDescription("archive");
		// A study UID that was never imported makes the move report ERR.
		ismd.addTargetImage(UID + ".404", "STUDY");
		assertEquals("ERR", new CMove().move(ismd, from, from));
		File gone = new File(dir, "gone/st/se/i1.dcm");
		ArchiveFiles.dicom(gone, PAT_B, UID + ".5", UID + ".5.1", UID + ".5.1.1", "20240101", "CT");
		assertTrue(archive("<update path=\"" + new File(dir, "gone") + "\"/>").contains("Complete"));
		// The study is imported and then its file deleted, so the archive knows the study but
		// cannot read the file, and the move reports ERR.
		gone.delete();
		ismd = new ImageServerMoveDescription("archive");
		ismd.addTargetImage(UID + ".5", "STUDY");
		assertEquals("ERR", new CMove().move(ismd, from, from));
	}
}
