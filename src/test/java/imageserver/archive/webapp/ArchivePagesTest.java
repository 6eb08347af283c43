/*
 * Drives the query and results pages of the started web application over HTTP against three
 * patients inserted directly with SQL, and deletes them afterwards. A default CookieManager keeps
 * the servlet session across requests. That lets the results page's page, sort and expandview
 * modes act on the query stored by the earlier initialquery request. A separate test calls
 * StudyArchiveService directly through its own SessionFactory inside a rolled-back transaction.
 */
package imageserver.archive.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import imageserver.WebApp;
import imageserver.archive.webapp.domain.QueryArguments;
import imageserver.archive.webapp.domain.QueryConstructor;
import imageserver.archive.webapp.service.StudyArchiveService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The archive query and results pages of the real web application, over HTTP, on studies the test stores. */
public class ArchivePagesTest {

	/**
	 * Prefix for this run's patient IDs. Every insert, page check and the final delete match on
	 * it.
	 */
	private static final String P = "I7P" + System.nanoTime() % 1000000000L;
	private static Connection db;

	@BeforeClass
	public static void startAndStore() throws Exception {
		// Without a default cookie handler, HttpURLConnection drops the session cookie and each
		// request would start a new session.
		CookieHandler.setDefault(new CookieManager());
		WebApp.start(); // its Hibernate configuration creates the archive tables
		db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/archive", "postgres", "");
		// patients A, B, C; their studies' dates run the other way (C newest), so date and name order differ
		String[][] rows = { { "A", "ALPHA^ANN", "2020-01-03 14:30:00", "CT" }, { "B", "BRAVO^BEN", "2020-01-02", "MR" }, { "C", "CHARLIE^CY", "2020-01-04", "CT" } };
		for (String[] r : rows) {
			// Inserted parent first: the patient, then its study found by PAT_ID, then the series
			// found by STUDY_UID. IDs come from hibernate_sequence.
			sql("insert into PATIENT (ID, PAT_ID, PAT_NAME) values (nextval('hibernate_sequence'), ?, ?)", P + r[0], r[1]);
			sql("insert into STUDY (ID, STUDY_UID, STUDY_DATE, DESCRIPTION, MODS_IN_STUDY, PATIENT_ID) select nextval('hibernate_sequence'), ?, cast(? as timestamp), ?, ?, ID from PATIENT where PAT_ID = ?",
					"1.2.7." + P + r[0], r[2], "study of " + r[0], r[3], P + r[0]);
			// One series per study, with UID study + ".1" and description "axial", which only the
			// expanded view shows.
			sql("insert into SERIES (ID, SERIES_IUID, SERIES_NO, MODALITY, NUM_INSTANCES, DESCRIPTION, STUDY_ID_FK) select nextval('hibernate_sequence'), ?, '1', ?, 7, 'axial', ID from STUDY where STUDY_UID = ?",
					"1.2.7." + P + r[0] + ".1", r[3], "1.2.7." + P + r[0]);
		}
	}

	@AfterClass
	public static void removeStored() throws Exception {
		String studies = "select s.ID from STUDY s join PATIENT p on s.PATIENT_ID = p.ID where p.PAT_ID like ?";
		// Series go first, then studies, then patients, because each delete finds its rows through
		// parent rows that are deleted after it.
		sql("delete from SERIES where STUDY_ID_FK in (" + studies + ")", P + "%");
		sql("delete from STUDY where ID in (" + studies + ")", P + "%");
		sql("delete from PATIENT where PAT_ID like ?", P + "%");
		db.close();
	}

	@Test
	public void queryPageHasTheFormThatPostsToTheResultsPage() throws Exception {
		String page = request("query.htm", null);
		assertTrue(page.contains("<form method=\"post\" action=\"results.htm\">"));
		for (String field : new String[] { "patientID", "patientName", "modality", "startDate", "endDate", "uid", "resultsPerPage" })
			assertTrue(field, page.contains("name=\"" + field + "\""));
	}

	@Test
	public void resultsPageByPageSortedAndExpanded() throws Exception {
		// the query form's fields: patient ID with a wildcard, a date range, two per page; newest first
		String page = request("results.htm", "queryMode=initialquery&patientID=" + P + "%25&patientName=&modality=&startDate=01/01/2020&endDate=2020-12-31&uid=&resultsPerPage=2");
		assertEquals(P + "C " + P + "A", patients(page));
		assertTrue(page.contains("Studies 1 to 2 of 3, page 1 of 2"));
		// Names are shown as LAST, First: CHARLIE^CY becomes "CHARLIE, Cy".
		assertTrue(page.contains("CHARLIE, Cy") && page.contains("study of C") && page.contains("1.2.7." + P + "C"));
		// The stored 14:30 time shows as MM-dd-yyyy HH:mm:ss.
		assertTrue(page.contains("01-03-2020 14:30:00"));
		assertEquals(P + "B", patients(request("results.htm", "queryMode=page&pageNumber=2")));
		// a new sort column sorts ascending; the same column again toggles the direction
		assertEquals(P + "C", patients(request("results.htm", "queryMode=sort&pageNumber=2&sort=patName")));
		assertEquals(P + "A", patients(request("results.htm", "queryMode=sort&pageNumber=2&sort=patName")));
		assertEquals(P + "C", patients(request("results.htm", "queryMode=sort&pageNumber=2&sort=studyUID")));
		// Still studyUID ascending, so page 1 holds A and B. No series row shows until a study is
		// expanded.
		page = request("results.htm", "queryMode=page&pageNumber=1");
		assertEquals(P + "A " + P + "B", patients(page));
		assertFalse(page.contains("1.2.7." + P + "B.1"));
		// studyDetailIndex 1 is the second row of the page, B, so only B's series appears.
		page = request("results.htm", "queryMode=expandview&pageNumber=1&studyDetailIndex=1");
		assertTrue(page.contains("1.2.7." + P + "B.1") && page.contains("axial"));
		assertFalse(page.contains("1.2.7." + P + "A.1"));
		// a new sort column together with another page: modality ascending puts the MR study last
		assertEquals(P + "B", patients(request("results.htm", "queryMode=sort&pageNumber=2&sort=mod")));
	}

	@Test
	public void serviceCountsNoStudiesAfterAQueryThatFoundSome() throws Exception {
		SessionFactory sf = new Configuration().configure(new File("config/archive/hibernate.xml")).buildSessionFactory();
		StudyArchiveService sas = new StudyArchiveService();
		sf.getCurrentSession().beginTransaction();
		try {
			// A matching ID, then one with no studies. The count afterwards must reflect the last
			// query, zero, and not the earlier hit.
			for (String id : new String[] { P + "A", P + "Z" }) {
				QueryArguments qa = new QueryArguments();
				qa.setPatientId(id);
				QueryConstructor qc = new QueryConstructor(qa);
				assertEquals(id.endsWith("A") ? 1 : 0, sas.getStudies(sf, qc.generateSQLStatement(), qc.getStudyDaoParams(), 1, 20).size());
			}
			assertEquals(0, (int) sas.getNumberOfStudies());
		} finally {
			// Rolled back because the test only reads.
			sf.getCurrentSession().getTransaction().rollback();
			sf.close();
		}
	}

	@Test
	public void noResultsAndMalformedDateGoToTheNoResultsPage() throws Exception {
		String page = request("results.htm", "queryMode=initialquery&patientID=" + P + "Z&resultsPerPage=20");
		assertTrue(page.contains("<h1>No results</h1>") && page.contains("No results were found for these query arguments"));
		// 13/45/2020 is no valid MM/dd/yyyy date, so the page shows the date message instead of
		// running a query.
		page = request("results.htm", "queryMode=initialquery&patientID=" + P + "A&startDate=13/45/2020&resultsPerPage=20");
		assertTrue(page.contains("<h1>No results</h1>") && page.contains("There is a problem with date arguments"));
	}

	/** The patient IDs of the result rows, in page order. */
	private static String patients(String page) {
		StringBuilder ids = new StringBuilder();
		// Patient IDs appear as element text such as >I7P…C<. Only this run's prefix followed by
		// one capital letter matches.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile(">(" + P + "[A-Z])<").matcher(page);
		while (m.find())
			ids.append(ids.length() > 0 ? " " : "").append(m.group(1));
		return ids.toString();
	}

	private static String request(String path, String form) throws Exception {
		// Without a form this is a GET. With setDoOutput and a body it becomes a POST of the
		// url-encoded fields.
		HttpURLConnection c = (HttpURLConnection) new URL(WebApp.BASE + path).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		// Any status other than 200 fails the test before the body is read.
		assertEquals(200, c.getResponseCode());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			in.transferTo(out);
		}
		return out.toString("UTF-8");
	}

	private static void sql(String sql, String... params) throws Exception {
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			// Parameters bind by position from 1, all as strings. The SQL casts where it needs
			// another type, as with the study date.
			for (int i = 0; i < params.length; i++)
				ps.setString(i + 1, params[i]);
			ps.executeUpdate();
		}
	}
}
