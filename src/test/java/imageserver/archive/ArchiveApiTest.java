/*
 * Covers the archive layer over PostgreSQL and Hibernate. Setup creates a database named with RUN,
 * builds a SessionFactory from config/archive/hibernate.xml with its URL pointed at that database,
 * and wraps ImageServerArchiveImpl in TransactionManagedArchive over files under target/i3api-RUN.
 * It then imports study .1 (two CT images) and study .2 (one MR image), which the tests query,
 * attach data to, refresh and clean up, with read steps bracketed by beginTransaction and
 * rollbackTransaction. The main-program test instead uses the configured database unchanged and
 * deletes what it imported.
 */
package imageserver.archive;

import static imageserver.archive.ArchiveFiles.RUN;
import static imageserver.archive.ArchiveFiles.UID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import imageserver.archive.dao.StudyArchiveHibernateDao;
import imageserver.model.Associable;
import imageserver.model.AssociatedData;
import imageserver.model.ImageCollection;
import imageserver.model.ImageServerFindDescription.Scope;
import imageserver.model.Patient;
import imageserver.model.Series;
import imageserver.model.Study;

/**
 * The archive mains on the database of config/archive/hibernate.xml, and the archive API the other
 * parts call (TransactionManagedArchive) on a database of this test's own.
 */
public class ArchiveApiTest {
	/**
	 * RUN makes the database name and patient id differ between runs, so leftovers from an earlier
	 * run do not clash.
	 */
	static final String DB = "archive_i3_" + RUN, PAT = "I3" + RUN + "M";
	/**
	 * Made absolute so that the base path and the data URIs do not depend on the working
	 * directory.
	 */
	static File dir = new File("target/i3api-" + RUN).getAbsoluteFile();
	static SessionFactory fact;
	static TransactionManagedArchive archive;

	/** Associated data the test saves: a text in the data file. */
	public static class Note implements Associable {
		String text = "", uri;
		AssociatedData data;

		public AssociatedData asAssociatedData() {
			AssociatedData d = new AssociatedData();
			// Stored as type OTHER, which is the type the queries below filter on.
			d.setType(AssociatedData.AssocDataType.OTHER.getTypeNumber());
			d.setClassName(Note.class.getName());
			return d;
		}

		public void setDataURI(String dataURI) {
			uri = dataURI;
		}

		public void serialize() {
			try {
				// Wrapped in RuntimeException so that a failed write or read fails the test.
				Files.writeString(new File(uri).toPath(), text);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		public void setAssociatedData(AssociatedData d) {
			data = d;
			uri = d.getDataURI();
		}

		public void deserialize() {
			try {
				text = Files.readString(new File(uri).toPath());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Counts rows over plain JDBC, outside Hibernate, to check what the archive reports.
	 */
	static int count(String table) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DB, "postgres", "")) {
			java.sql.ResultSet rs = c.createStatement().executeQuery("select count(*) from " + table);
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * CREATE and DROP DATABASE run against the "postgres" database, because PostgreSQL cannot drop
	 * the database a session is connected to.
	 */
	static void sql(String db, String stmt) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db, "postgres", "")) {
			c.createStatement().execute(stmt);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		sql("postgres", "CREATE DATABASE " + DB);
		// Keeps every setting of the config file except the connection URL.
		fact = HibernateHelper.getConfiguration("config/archive/hibernate.xml")
				.setProperty("hibernate.connection.url", "jdbc:postgresql://127.0.0.1:5432/" + DB).buildSessionFactory();
		archive = new TransactionManagedArchive(new ImageServerArchiveImpl(fact));
		archive.setBasePath(dir.getPath());
		for (int i = 1; i <= 2; i++)
			ArchiveFiles.dicom(new File(dir, "a/st/se/i" + i + ".dcm"), PAT, UID + ".1", UID + ".1.1", UID + ".1.1." + i, "20240101", "CT");
		ArchiveFiles.dicom(new File(dir, "b/st/se/i1.dcm"), PAT, UID + ".2", UID + ".2.1", UID + ".2.1.1", "20240102", "MR");
		// updateArbitrary takes a path relative to the base path, while updateStudy gets the study
		// directory's full path; both must report "Complete".
		assertEquals("Complete", archive.updateArbitrary("a"));
		assertEquals("Complete", archive.updateStudy(new File(dir, "b/st").getPath()));
	}

	@AfterClass
	public static void stop() throws Exception {
		// The archive is stopped and the factory closed before the drop, because PostgreSQL
		// refuses to drop a database that still has connections.
		archive.stop();
		fact.close();
		sql("postgres", "DROP DATABASE " + DB);
		ArchiveFiles.delete(dir);
	}

	@Test
	public void mainsImportAndPrint() throws Exception {
		File d = new File(dir, "main/st");
		ArchiveFiles.dicom(new File(d, "se/i1.dcm"), PAT, UID + ".5", UID + ".5.1", UID + ".5.1.1", "20240105", "CT");
		// Imports into the configured database, not this test's own.
		ImageArchiveUpdater.main(new String[] { "config/archive/hibernate.xml", d.getPath() });
		// Captures System.out and restores it in finally even if the main throws.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			ImageServerArchiveImpl.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		// The closing quote and trailing space keep UID.5 from matching a longer UID that starts
		// with it.
		assertTrue(out.toString().contains("studyInstanceUID=\"" + UID + ".5\" "));
		SessionFactory f = HibernateHelper.getConfiguration("config/archive/hibernate.xml").buildSessionFactory();
		assertTrue(new TransactionManagedArchive(new ImageServerArchiveImpl(f)).deleteStudy(UID + ".5"));
		f.close();
		// Removes the patient row left behind after the study is deleted.
		ArchiveFiles.deletePatients(PAT);
	}

	@Test
	public void associatedDataAtEachLevel() throws Exception {
		// Saves one note each at study, series and image level, starting a transaction before each
		// step.
		archive.beginTransaction();
		Study st = archive.findStudy(UID + ".1");
		Note n = new Note();
		n.text = "study note";
		AssociatedData d = archive.saveAssociatedData(st, n);
		assertNotNull(d);
		assertTrue(new File(d.getDataURI()).exists());
		archive.beginTransaction();
		Series ser = archive.findSeries(UID + ".2.1");
		n.text = "series note";
		assertNotNull(archive.saveAssociatedData(ser, n));
		archive.beginTransaction();
		n.text = "image note";
		assertNotNull(archive.saveAssociatedData(archive.findInstance(UID + ".1.1.2"), n));
		archive.beginTransaction();
		try {
			// texts sorts alphabetically, so study .1 yields its image note before its own note;
			// the patient level collects all three, and type REPORT yields none.
			assertEquals("image note,study note", texts(archive.getAssociatedDataForStudy(UID + ".1", "OTHER")));
			assertEquals("series note", texts(archive.getAssociatedDataForSeries(UID + ".2.1", "OTHER")));
			assertEquals("image note,series note,study note", texts(archive.getAssociatedDataForPatient(PAT, "OTHER")));
			assertEquals("", texts(archive.getAssociatedDataForStudy(UID + ".1", "REPORT")));
		} finally {
			archive.rollbackTransaction();
		}
	}

	@Test
	public void refreshImportsNewFilesAndHeaderReadsCloseFiles() throws Exception {
		ArchiveFiles.dicom(new File(dir, "b/st/se/i2.dcm"), PAT, UID + ".2", UID + ".2.1", UID + ".2.1.2", "20240102", "MR");
		archive.beginTransaction();
		// Records the existing instance's id to show that the refresh leaves it unchanged.
		Integer unchanged = archive.findInstance(UID + ".2.1.1").getId();
		archive.rollbackTransaction();
		assertEquals("Complete", archive.refreshArchive("b"));
		archive.beginTransaction();
		assertNotNull(archive.findInstance(UID + ".2.1.2"));
		// the file not changed since its import is not imported again
		assertEquals(unchanged, archive.findInstance(UID + ".2.1.1").getId());
		archive.rollbackTransaction();
		// Counts open descriptors through /proc/self/fd, which exists only on Linux; 50 header
		// reads may add fewer than 10, so each read must close its file.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 50; i++)
			new ImageViewerHeaderWrapper().readHeader(new File(dir, "b/st/se/i2.dcm").getPath());
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
	}

	/** A patient's studies, a find by fields the query does not use, and deleting a missing study. */
	@Test
	public void studyFindsAndMissingDelete() throws Exception {
		archive.beginTransaction();
		try {
			Patient p = new Patient();
			p.setPatID(PAT);
			List<Study> l = new StudyArchiveHibernateDao(fact).findStudy(p);
			assertTrue(l.stream().anyMatch(s -> s.getStudyUID().equals(UID + ".1")));
			Study q = new Study();
			// The description is not used by the query, so the find is expected to return every
			// row in STUDY.
			q.setDescription("any");
			assertEquals(count("STUDY"), archive.findStudy(q, null, null, Scope.STUDY).size());
		} finally {
			archive.rollbackTransaction();
		}
		try {
			// Deleting a study UID that was never imported must throw, and must leave no
			// transaction open on the current session.
			new ImageServerArchiveImpl(fact).deleteStudy(UID + ".0");
			fail("missing study deleted");
		} catch (RuntimeException expected) {
		}
		assertFalse(fact.getCurrentSession().getTransaction().isActive());
	}

	/**
	 * Joins the notes' texts with commas in sorted order, giving "" for an empty list.
	 */
	static String texts(List<Associable> l) {
		return l.stream().map(a -> ((Note) a).text).sorted().reduce((a, b) -> a + "," + b).orElse("");
	}

	@Test
	public void collectionsStatisticsAndCleanup() throws Exception {
		archive.beginTransaction();
		// A collection with one tag and one image, which the tag query below finds.
		ImageCollection c = new ImageCollection();
		c.setName("api" + RUN);
		c.addTag("t1");
		c.addImage(archive.findInstance(UID + ".2.1.1"));
		assertNotNull(archive.saveImageCollection(c));
		archive.beginTransaction();
		try {
			ImageCollection q = new ImageCollection();
			q.addTag("t1");
			List<ImageCollection> found = archive.getImageCollection(q);
			assertEquals(1, found.size());
			assertEquals(UID + ".2.1.1", found.get(0).getImages().get(0).getSopIUID());
			Object[] stats = archive.getStatistics();
			// Index 1 of the statistics is expected to hold the study count and index 3 the image
			// instance count.
			assertEquals(count("STUDY"), ((Number) stats[1]).intValue());
			assertEquals(count("IMAGE_INSTANCE"), ((Number) stats[3]).intValue());
		} finally {
			archive.rollbackTransaction();
		}
		// a study with a missing file is removed and its other files go to the rescue directory
		for (int i = 1; i <= 2; i++)
			ArchiveFiles.dicom(new File(dir, "c/st/se/i" + i + ".dcm"), PAT, UID + ".3", UID + ".3.1", UID + ".3.1." + i, "20240103", "CT");
		// Study .3 is imported with two files so that one can be removed before cleanup.
		assertEquals("Complete", archive.updateArbitrary("c"));
		new File(dir, "c/st/se/i1.dcm").delete();
		archive.setRescueFilePath(new File(dir, "rescue").getPath());
		// Cleanup is expected to drop study .3, move its remaining file to rescue/UID.3, and keep
		// study .2.
		assertEquals("Complete", archive.cleanupArchive());
		assertTrue(new File(dir, "rescue/" + UID + ".3/i2.dcm").exists());
		archive.beginTransaction();
		assertTrue(archive.findStudy(UID + ".3") == null && archive.findStudy(UID + ".2") != null);
		archive.rollbackTransaction();
		// sibling collections in a collection file stay siblings
		ArchiveFiles.write(new File(dir, "d/two-collection.xml"), "<collections><imageCollection name=\"s1" + RUN
				+ "\"/><imageCollection name=\"s2" + RUN + "\"/></collections>");
		// Both collections are declared side by side in one file, so s1 must end up with no
		// children.
		assertEquals("Complete", archive.updateArbitrary("d"));
		archive.beginTransaction();
		ImageCollection s = new ImageCollection();
		s.setName("s1" + RUN);
		assertEquals(0, archive.getImageCollection(s).get(0).getChildren().size());
		archive.rollbackTransaction();
	}
}
