package imageserver.archive;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

/** Makes DICOM files with dcmtk's dump2dcm and side files for imports, deletes trees, and removes test patients. */
public class ArchiveFiles {

	/** Unique UID root and patient ID for one test run. */
	public static final String RUN = String.valueOf(System.currentTimeMillis() % 100000000L);
	public static final String UID = "1.2.826.0.1.3680043.9.7." + RUN;

	/**
	 * Writes f with dump2dcm: a secondary capture image of patient patId with the study, series and instance UIDs, date
	 * (yyyyMMdd) and modality given; tags are further lines of the dump, such as "(0010,0010) PN [Doe^Jane]".
	 */
	public static File dicom(File f, String patId, String study, String series, String sop, String date, String modality, String... tags)
			throws Exception {
		File dump = new File(f.getPath() + ".txt");
		write(dump, "(0008,0016) UI =SecondaryCaptureImageStorage\n(0008,0018) UI [" + sop + "]\n(0008,0020) DA [" + date + "]\n"
				+ "(0008,0060) CS [" + modality + "]\n(0010,0020) LO [" + patId + "]\n(0020,000d) UI [" + study + "]\n"
				+ "(0020,000e) UI [" + series + "]\n" + String.join("\n", tags));
		Process p = new ProcessBuilder("dump2dcm", "+te", dump.getPath(), f.getPath()).inheritIO().start();
		if (p.waitFor() != 0)
			throw new IOException("dump2dcm failed");
		dump.delete();
		return f;
	}

	public static void write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		try (Writer w = new FileWriter(f)) {
			w.write(text);
		}
	}

	public static void delete(File f) {
		File[] kids = f.listFiles();
		if (kids != null)
			for (File k : kids)
				delete(k);
		f.delete();
	}

	/** Deletes the archive's patients whose IDs match the LIKE patterns (their studies are deleted through the archive). */
	public static void deletePatients(String... patterns) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/archive", "postgres", "");
				PreparedStatement ps = c.prepareStatement("delete from PATIENT where PAT_ID like ?")) {
			for (String pattern : patterns) {
				ps.setString(1, pattern);
				ps.executeUpdate();
			}
		}
	}
}
