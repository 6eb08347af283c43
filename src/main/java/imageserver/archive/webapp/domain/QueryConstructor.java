package imageserver.archive.webapp.domain;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds the HQL study query from the arguments entered on the query page.
 */
public class QueryConstructor {

	/** Logger for this class and super classes. */
	protected final Log logger = LogFactory.getLog(getClass());

	// HQL Operators
	private static final String SORT_ASC = " asc ";
	private static final String SORT_DESC = " desc ";
	private static final String EQUAL_OP = " = :";
	private static final String GTE_OP = " >= :";
	private static final String LTE_OP = " <= :";
	private static final String LIKE_OP = " like :";

	// Array indices
	public static final int PATIENT_ID = 0;
	public static final int PATIENT_ID_PATTERN = 1;
	public static final int PATIENT_NAME = 2;
	public static final int PATIENT_NAME_PATTERN = 3;
	public static final int MODALITY = 4;
	public static final int BEGDATE = 5;
	public static final int ENDDATE = 6;
	public static final int UID = 7;
	public static final int UID_PATTERN = 8;
	private static final int INPUT_SIZE = 9;

	// Array of values entered by the user
	private String[] userInputValues = new String[INPUT_SIZE];

	// Array of fields that map to values that the user is entering on the
	// QueryForm. These fields need to map to those in the database. This is
	// because the database must be queried based on the column names.
	private static final String[] userInputFields = { "s.patient.patID",
			"s.patient.patID", "s.patient.patientName",
			"s.patient.patientName", "s.modsInStudy", "s.studyDate",
			"s.studyDate", "s.studyUID", "s.studyUID" };

	// Abstract fields to be mapped to actual argument values from user input
	private static final String[] queryArgumentFields = { "patientId",
			"patientId", "patientName", "patientName", "modality",
			"beginDate", "endDate", "studyUid", "studyUid" };

	// Operators to compare the user input value to database values
	private static final String[] userInputOperators = { EQUAL_OP, LIKE_OP,
			EQUAL_OP, LIKE_OP, EQUAL_OP, GTE_OP, LTE_OP, EQUAL_OP, LIKE_OP };

	// Looks at index into userInputFields and determines whether the user input
	// value is true or false. In other words, if the user has entered a value
	// on the QueryForm to be looked up in the database, this array value will
	// be true for that field.
	private boolean[] userInputSelected = { false, false, false, false, false,
											false, false, false,
											false };
	// Map of StudyDaoParams
	private Map<String, Object> studyDaoParams = new HashMap<String, Object>();

	private Boolean showPatientId = true;
	private Boolean showPatientName = true;
	private Boolean showModality = true;
	private Boolean showUID = true;

	private QueryArguments queryArguments;

	// DEFAULT HQL ordering values
	private String sortField = " s.studyDate ";
	private String sortDirection = SORT_DESC;

	private String conditionalClause;
	private String orderingClause;

	/**
	 * Constructor.
	 */
	public QueryConstructor(QueryArguments qa) {

		queryArguments = qa;

		constructConditionalClause();
		constructOrderingClause();

	}

	// Sets the field to sort the result set by; choosing the current sort
	// field again toggles the sort direction
	public void setSortField(String sName) {

		if (sortField.equals(sName)) {
			if (sortDirection.equals(SORT_DESC))
				sortDirection = SORT_ASC;
			else
				sortDirection = SORT_DESC;
		} else {
			sortField = sName;
			sortDirection = SORT_ASC;
		}
		orderingClause = new String(" ORDER BY " + sortField + sortDirection);

	}

	public String getSortField() {

		return sortField;
	}

	public String getSortDirection() {

		return sortDirection;
	}

	public Boolean getShowPatientId() {

		return showPatientId;
	}

	public Boolean getShowPatientName() {

		return showPatientName;
	}

	public Boolean getShowModality() {

		return showModality;
	}

	public Boolean getShowUID() {

		return showUID;
	}

	// This index is determined from indices into userInputFields
	public String getUserInputValue(Integer index) {

		if (index > INPUT_SIZE - 1)
			return null;
		else
			return userInputValues[index];
	}

	// Returns the QueryParams map containing the names of entity fields to
	// queried and the Query Arguments (user supplied values) that will be used
	// to get result set
	public Map<String, Object> getStudyDaoParams() {

		return studyDaoParams;
	}

	// Generates an SQL statement from the objects user input variables that
	// will be used as a query by hibernate
	public String generateSQLStatement() {

		String sqlStatement = new String(conditionalClause + " " + orderingClause)
				.trim();
		logger.info("SQL Statement is " + sqlStatement);

		return sqlStatement;

	}

	private void constructConditionalClause() {

		String patientID = queryArguments.getPatientId();
		String patientName = queryArguments.getPatientName();
		String modality = queryArguments.getModality();
		String startDateStr = queryArguments.getStartDateStr();
		String endDateStr = queryArguments.getEndDateStr();
		String studyUID = queryArguments.getStudyUid();

		// PatientID
		if (!patientID.equals("")) {

			if (patientID.indexOf("%") > -1) {

				// Wildcard match on patient ID
				userInputSelected[PATIENT_ID] = false;
				userInputSelected[PATIENT_ID_PATTERN] = true;
				userInputValues[PATIENT_ID_PATTERN] = patientID;
				studyDaoParams.put(queryArgumentFields[PATIENT_ID_PATTERN],
						userInputValues[PATIENT_ID_PATTERN]);
				showPatientId = true;

			} else {

				// Exact match on patient ID
				userInputSelected[PATIENT_ID] = true;
				userInputSelected[PATIENT_ID_PATTERN] = false;
				userInputValues[PATIENT_ID] = patientID;
				studyDaoParams.put(queryArgumentFields[PATIENT_ID],
						userInputValues[PATIENT_ID]);
				showPatientId = false;

			}
		} else {

			showPatientId = true;
			userInputSelected[PATIENT_ID] = false;
			userInputSelected[PATIENT_ID_PATTERN] = false;
		}

		// Patient Name
		if (!patientName.equals("")) {

			if (patientName.indexOf("%") > -1) {

			    // Wildcard match on patient name
				userInputSelected[PATIENT_NAME] = false;
				userInputSelected[PATIENT_NAME_PATTERN] = true;
				userInputValues[PATIENT_NAME_PATTERN] = patientName;
				studyDaoParams.put(queryArgumentFields[PATIENT_NAME_PATTERN],
						userInputValues[PATIENT_NAME_PATTERN]);
				showPatientName = true;

			} else {

			    // Exact match on patient name
				userInputSelected[PATIENT_NAME] = true;
				userInputSelected[PATIENT_NAME_PATTERN] = false;
				userInputValues[PATIENT_NAME] = patientName;
				studyDaoParams.put(queryArgumentFields[PATIENT_NAME],
						userInputValues[PATIENT_NAME]);
				showPatientName = false;
			}
		} else {

			showPatientName = true;
			userInputSelected[PATIENT_NAME] = false;
			userInputSelected[PATIENT_NAME_PATTERN] = false;
		}

		// Modality
		if (!modality.equals("")) {

			// No wildcard matching for modality
			userInputSelected[MODALITY] = true;
			userInputValues[MODALITY] = modality;
			studyDaoParams.put(queryArgumentFields[MODALITY],
					userInputValues[MODALITY]);
			showModality = false;

		} else {

			showModality = true;
			userInputSelected[MODALITY] = false;
		}

		// Study UID
		if (!studyUID.equals("")) {

			if (studyUID.indexOf("%") > -1) {

				// Wildcard match on study UID
				userInputSelected[UID] = false;
				userInputSelected[UID_PATTERN] = true;
				userInputValues[UID_PATTERN] = studyUID;
				studyDaoParams.put(queryArgumentFields[UID_PATTERN],
						userInputValues[UID_PATTERN]);
				showUID = true;
			} else {

				// Exact match on study UID
				userInputSelected[UID] = true;
				userInputSelected[UID_PATTERN] = false;
				userInputValues[UID] = studyUID;
				studyDaoParams.put(queryArgumentFields[UID],
						userInputValues[UID]);
				showUID = false;
			}
		} else {

			showUID = true;
			userInputSelected[UID] = false;
			userInputSelected[UID_PATTERN] = false;
		}

		// DATES
		Date startDate;
		Date endDate;

		if (!startDateStr.equals("")) { // Start date specified

			userInputValues[BEGDATE] = startDateStr;
			startDate = DateValidator.getDate(startDateStr);
			// a date that does not parse binds no value, so it names no parameter either
			userInputSelected[BEGDATE] = startDate != null;

			Timestamp startts = null;
			if (startDate != null)
				startts = new Timestamp(startDate.getTime());

			if (startDate != null)
				studyDaoParams.put(queryArgumentFields[BEGDATE],
						startts);
		} else {

			userInputSelected[BEGDATE] = false;
		}

		if (!endDateStr.equals("")) { // End date specified

			userInputValues[ENDDATE] = endDateStr;

			endDate = DateValidator.getDate(endDateStr);
			userInputSelected[ENDDATE] = endDate != null;

			Timestamp endts = null;
			if (endDate != null)
				endts = new Timestamp(endDate.getTime());

			if (endDate != null)
				studyDaoParams.put(queryArgumentFields[ENDDATE],
						endts);

		} else {
			userInputSelected[ENDDATE] = false;
		}

		// Construct base query string
		StringBuffer conditionalBuffer = new StringBuffer("FROM Study AS s ");

		// Iterate over all the user inputs, constructing the where clause
		// identifying each user input and whether it is being used as well
		boolean isFirstConditional = false;
		for (int i = 0; i < userInputSelected.length; i++) {

			// If this field and corresponding value was entered by the user..
			if (userInputSelected[i]) {

				if (!isFirstConditional) {

					isFirstConditional = true;
					conditionalBuffer
					.append("WHERE "
							+ userInputFields[i]
									+ userInputOperators[i]
											+ queryArgumentFields[i]);

				} else {

					conditionalBuffer
					.append(" AND "
							+ userInputFields[i]
									+ userInputOperators[i]
											+ queryArgumentFields[i]);
				}
			}
		}

		// Complete query string. This string is the HQL equivalent of the
		// SQL statement that will be executed in the database to return the
		// result set
		conditionalClause = conditionalBuffer.toString();

	} // end constructConditional clause

	private void constructOrderingClause() {

		// Construct the ordering (ORDER BY) part of the query
		orderingClause = new String("ORDER BY " + sortField + sortDirection);

	} // end constructOrderingClause method

	// Debug method
	private void dumpStudyDaoParams() {

		// The following is for debugging
		StringBuffer paramInfoBuffer = new StringBuffer(
				"DUMPING STUDY DAO PARAMS:\n");
		Set studyDaoSet = studyDaoParams.keySet();
		Iterator studyDaoIterator = studyDaoSet.iterator();
		while (studyDaoIterator.hasNext()) {
			String key = (String) studyDaoIterator.next();
			Object value = studyDaoParams.get(key);
			paramInfoBuffer.append("\nParam key = " + key + ", value = "
					+ value.toString());
		}
		logger.info(paramInfoBuffer.toString());

	}

	public String toString() {

		StringBuffer sb = new StringBuffer("conditional clause: "
				+ conditionalClause + ", ordering clause: " + orderingClause);

		return sb.toString();

	} // end toString()
}
