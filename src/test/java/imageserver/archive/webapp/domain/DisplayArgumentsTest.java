/*
 * Checks that DisplayArguments sizes result columns from a QueryConstructor, zeroing a column
 * whose field was matched exactly, and that QueryConstructor names and binds only the dates that
 * parse.
 */
package imageserver.archive.webapp.domain;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Column widths: a column is hidden (width 0) exactly when its field was matched exactly; and the query behind them. */
public class DisplayArgumentsTest {

	private static String widths(String patientId, String patientName, String modality, String uid) {
		QueryArguments qa = new QueryArguments();
		qa.setPatientId(patientId);
		qa.setPatientName(patientName);
		qa.setModality(modality);
		qa.setStudyUid(uid);
		DisplayArguments da = new DisplayArguments();
		da.calculateColumnWidths(new QueryConstructor(qa));
		// The widths in column order followed by the message, joined with spaces so that one
		// assertion compares them all.
		return da.getPatientIDColumnWidth() + " " + da.getPatientNameColumnWidth() + " " + da.getStudyDateColumnWidth() + " "
				+ da.getStudyDescriptionColumnWidth() + " " + da.getModalityColumnWidth() + " " + da.getStudyUIDColumnWidth()
				+ " " + da.getResultsFoundMessage();
	}

	@Test
	public void exactPatientIdAndModality() {
		// P1 and CT match exactly, so their columns are 0. The UID has a wildcard and keeps width
		// 39, and the empty name keeps 15.
		assertEquals("0 15 15 26 0 39 Results for patient P1, modality CT", widths("P1", "", "CT", "1.2.%"));
	}

	@Test
	public void queryNamesOnlyTheDatesItBinds() {
		QueryArguments qa = new QueryArguments();
		qa.setStartDateStr("13/45/2020");
		qa.setEndDateStr("2020-12-31");
		QueryConstructor qc = new QueryConstructor(qa);
		// The start date does not parse, so only the end date reaches the HQL and the parameter
		// map.
		assertEquals("FROM Study AS s WHERE s.studyDate <= :endDate ORDER BY  s.studyDate  desc", qc.generateSQLStatement());
		assertEquals("[endDate]", qc.getStudyDaoParams().keySet().toString());
	}
}
