/*
 * Carries the display state for one page of study query results: paging counters, a results
 * message, an error message and six column widths. Most members are plain getters and setters.
 * calculateColumnWidths reads the four show flags from a QueryConstructor and picks one fixed set
 * of widths, plus a message naming the exact values that were searched for. QueryConstructor
 * clears a show flag when the user gives an exact value for that field, so the message spells out
 * the values of the columns that are left out. Every width stays 0 until calculateColumnWidths
 * runs.
 */
package imageserver.archive.webapp.domain;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds paging, message and column width settings for displaying query results.
 *
 */
public class DisplayArguments {

    /** Logger for this class and super classes. */
    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Empty until calculateColumnWidths sets it, and set back to empty when all four show flags
     * agree.
     */
    private String resultsFoundMessage = new String();
    /**
     * Null means there is no error to show; setErrorMessage is the only place that changes it.
     */
    private String errorMessage = null;
    private Integer numberOfPages = new Integer(0);
    /**
     * Starts at 0 here, while QueryArguments starts its page number at 1; callers pass the real
     * page in through setPageNumber.
     */
    private Integer pageNumber = new Integer("0");
    /**
     * Start and end indexes are only stored here; nothing in this class derives them from
     * pageNumber or numberOfStudies, so callers must keep the paging values consistent with one
     * another.
     */
    private Integer pageStartIndex = new Integer(0);
    private Integer pageEndIndex = new Integer(0);
    private Integer numberOfStudies = new Integer(0);

    // Column widths
    private Integer patientIDColumnWidth = new Integer(0);
    /**
     * Like patientIDColumnWidth, each of these stays 0 until calculateColumnWidths assigns a full
     * set for the current flag combination.
     */
    private Integer patientNameColumnWidth = new Integer(0);
    private Integer studyDateColumnWidth = new Integer(0);
    private Integer studyDescriptionColumnWidth = new Integer(0);
    private Integer modalityColumnWidth = new Integer(0);
    private Integer studyUIDColumnWidth = new Integer(0);

    public void setErrorMessage(String msg) {

        errorMessage = msg;
    }

    public String getErrorMessage() {

        return errorMessage;
    }

    public void setResultsFoundMessage(String msg) {

        resultsFoundMessage = msg;
    }

    public String getResultsFoundMessage() {

        return resultsFoundMessage;
    }

    public void setNumberOfStudies(Integer num) {

        numberOfStudies = num;
    }

    public Integer getNumberOfStudies() {

        return numberOfStudies;
    }

    public void setNumberOfPages(Integer num) {

        numberOfPages = num;
    }

    public Integer getNumberOfPages() {

        return numberOfPages;
    }

    /**
     * Logs the incoming value at debug level, then stores it without any check, so null or a
     * negative page is kept as given.
     */
    public void setPageNumber(Integer num) {

        logger.debug("SETTING PAGE NUMBER! " + num);
        pageNumber = num;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public void setPageStartIndex(Integer num) {

        pageStartIndex = num;
    }

    public Integer getPageStartIndex() {

        return pageStartIndex;
    }

    public void setPageEndIndex(Integer num) {

        pageEndIndex = num;
    }

    public Integer getPageEndIndex() {

        return pageEndIndex;
    }

    public Integer getPatientIDColumnWidth() {

        return patientIDColumnWidth;
    }

    public Integer getPatientNameColumnWidth() {

        return patientNameColumnWidth;
    }

    public Integer getStudyDateColumnWidth() {

        return studyDateColumnWidth;
    }

    public Integer getStudyDescriptionColumnWidth() {

        return studyDescriptionColumnWidth;
    }

    public Integer getModalityColumnWidth() {

        return modalityColumnWidth;
    }

    public Integer getStudyUIDColumnWidth() {

        return studyUIDColumnWidth;
    } 
    
    /**
     * Chooses one of fifteen width sets from the four show flags of qc (patient ID, patient name,
     * modality, study UID) and sets resultsFoundMessage to match. The sixteen flag combinations
     * are split across the if blocks so that exactly one block matches; the first block takes both
     * the all-true and the all-false case. Message values come from qc.getUserInputValue, which
     * QueryConstructor fills only for exact matches, so each named value is the exact input that
     * hid its column.
     */
    public void calculateColumnWidths(QueryConstructor qc) {

   	 // Patient ID, Patient Name, Modality and Study UID
       patientIDColumnWidth = 0;
       // All six widths are zeroed before the branch tests, and the branch that matches then
       // writes all six again.
       patientNameColumnWidth = 0;
       studyDateColumnWidth = 0;
       studyDescriptionColumnWidth = 0;
       modalityColumnWidth = 0;
       studyUIDColumnWidth = 0;

       // Either every column is shown (no exact values entered) or every column is hidden (all
       // four exact). Example: a query with only a start date leaves all flags true and lands here
       // with widths 6, 15, 12, 18, 5, 39 and an empty message, because dates never change a show
       // flag.
       if ((qc.getShowPatientId() 
               && qc.getShowPatientName()
               && qc.getShowModality()
               && qc.getShowUID())
           || 
           (!qc.getShowPatientId() 
               && !qc.getShowPatientName()
               && !qc.getShowModality()
               && !qc.getShowUID())) {

           patientIDColumnWidth = 6;
           patientNameColumnWidth = 15;
           studyDateColumnWidth = 12;
           studyDescriptionColumnWidth = 18;
           modalityColumnWidth = 5;
           studyUIDColumnWidth = 39;
           resultsFoundMessage = new String();
       }

       // Only the study UID was entered exactly, so its column gets width 0 and the others widen;
       // these widths total 95, the same as the first block.
       if (qc.getShowPatientId() 
               && qc.getShowPatientName()
               && qc.getShowModality()
               && !qc.getShowUID()) {

           patientIDColumnWidth = 8;
           patientNameColumnWidth = 25;
           studyDateColumnWidth = 23;
           studyDescriptionColumnWidth = 34;
           modalityColumnWidth = 5;
           studyUIDColumnWidth = 0;
           // Example: an exact UID of 1.2.3 gives "Results for study instance UID 1.2.3".
           resultsFoundMessage = new String("Results for study instance UID "
                   + qc.getUserInputValue(QueryConstructor.UID));
       }
       // An exact modality was entered, so the modality column gets width 0 and the message names
       // that modality.
       if (qc.getShowPatientId() 
               && qc.getShowPatientName()
               && !qc.getShowModality()
               && qc.getShowUID()) {

           patientIDColumnWidth = 6;
           patientNameColumnWidth = 17;
           studyDateColumnWidth = 14;
           studyDescriptionColumnWidth = 19;
           modalityColumnWidth = 0;
           studyUIDColumnWidth = 39;
           resultsFoundMessage = new String("Results for modality "
                   + qc.getUserInputValue(QueryConstructor.MODALITY));
       }

       // Modality and UID were both exact; the description column takes 47, and the message names
       // the modality and then the UID.
       if (qc.getShowPatientId() 
               && qc.getShowPatientName()
               && !qc.getShowModality()
               && !qc.getShowUID()) {

           patientIDColumnWidth = 8;
           patientNameColumnWidth = 23;
           studyDateColumnWidth = 17;
           studyDescriptionColumnWidth = 47;
           modalityColumnWidth = 0;
           studyUIDColumnWidth = 0;
           resultsFoundMessage = new String("Results for modality "
                   + qc.getUserInputValue(QueryConstructor.MODALITY)
                   + ", study UID "
                   + qc.getUserInputValue(QueryConstructor.UID));
       }

       // Only the patient name was exact. Example: the name Smith gives "Results for patient
       // Smith" with widths 8, 0, 19, 26, 5, 39.
       if (qc.getShowPatientId() 
               && !qc.getShowPatientName()
               && qc.getShowModality()
               && qc.getShowUID()) {

           patientIDColumnWidth = 8;
           patientNameColumnWidth = 0;
           studyDateColumnWidth = 19;
           studyDescriptionColumnWidth = 26;
           modalityColumnWidth = 5;
           studyUIDColumnWidth = 39;
           resultsFoundMessage = new String("Results for patient "
                   + qc.getUserInputValue(QueryConstructor.PATIENT_NAME));
       }

       // Exact patient name and study UID; the message joins the two values with ", study UID ".
       if (qc.getShowPatientId() 
               && !qc.getShowPatientName()
               && qc.getShowModality()
               && !qc.getShowUID()) {

           patientIDColumnWidth = 8;
           patientNameColumnWidth = 0;
           studyDateColumnWidth = 18;
           studyDescriptionColumnWidth = 28;
           modalityColumnWidth = 5;
           studyUIDColumnWidth = 39;
           resultsFoundMessage = new String("Results for patient "
                   + qc.getUserInputValue(QueryConstructor.PATIENT_NAME)
                   + ", study UID "
                   + qc.getUserInputValue(QueryConstructor.UID));
       }

       // Exact patient name and modality, so the name and modality columns both get width 0.
       if (qc.getShowPatientId() 
               && !qc.getShowPatientName()
               && !qc.getShowModality()
               && qc.getShowUID()) {

           patientIDColumnWidth = 8;
           patientNameColumnWidth = 0;
           studyDateColumnWidth = 21;
           studyDescriptionColumnWidth = 29;
           modalityColumnWidth = 0;
           studyUIDColumnWidth = 39;
           resultsFoundMessage = new String("Results for patient "
                   + qc.getUserInputValue(QueryConstructor.PATIENT_NAME)
                   + ", modality "
                   + qc.getUserInputValue(QueryConstructor.MODALITY));
       }

       // Name, modality and UID were all exact, leaving only patient ID, date and description;
       // description takes 67.
       if (qc.getShowPatientId() 
               && !qc.getShowPatientName()
               && !qc.getShowModality()
               && !qc.getShowUID()) {

           patientIDColumnWidth = 8;
           patientNameColumnWidth = 0;
           studyDateColumnWidth = 20;
           studyDescriptionColumnWidth = 67;
           modalityColumnWidth = 0;
           studyUIDColumnWidth = 0;
           resultsFoundMessage = new String("Results for patient "
                   + qc.getUserInputValue(QueryConstructor.PATIENT_NAME)
                   + ", modality "
                   + qc.getUserInputValue(QueryConstructor.MODALITY)
                   + ", study UID "
                   + qc.getUserInputValue(QueryConstructor.UID));
       }

       // Only the patient ID was exact; the message reads "Results for patient " followed by the
       // ID value rather than a name.
       if (!qc.getShowPatientId() 
               && qc.getShowPatientName()
               && qc.getShowModality()
               && qc.getShowUID()) {

           patientIDColumnWidth = 0;
           patientNameColumnWidth = 15;
           studyDateColumnWidth = 15;
           studyDescriptionColumnWidth = 21;
           modalityColumnWidth = 5;
           studyUIDColumnWidth = 39;
           resultsFoundMessage = new String("Results for patient "
                   + qc.getUserInputValue(QueryConstructor.PATIENT_ID));
       }

       // Exact patient ID and study UID; the name column keeps 20 and the description takes 45.
       if (!qc.getShowPatientId() 
               && qc.getShowPatientName()
               && qc.getShowModality()
               && !qc.getShowUID()) {

           patientIDColumnWidth = 0;
           patientNameColumnWidth = 20;
           studyDateColumnWidth = 25;
           studyDescriptionColumnWidth = 45;
           modalityColumnWidth = 5;
           studyUIDColumnWidth = 0;
           resultsFoundMessage = new String("Results for patient "
                   + qc.getUserInputValue(QueryConstructor.PATIENT_ID)
                   + ", study UID "
                   + qc.getUserInputValue(QueryConstructor.UID));
       }

       // Exact patient ID, modality and UID, so the patient name column (20) is the only identity
       // column left.
       if (!qc.getShowPatientId() 
               && qc.getShowPatientName()
               && !qc.getShowModality()
               && !qc.getShowUID()) {

           patientIDColumnWidth = 0;
           patientNameColumnWidth = 20;
           studyDateColumnWidth = 25;
           studyDescriptionColumnWidth = 50;
           modalityColumnWidth = 0;
           studyUIDColumnWidth = 0;
           resultsFoundMessage = new String("Results for patient "
                   + qc.getUserInputValue(QueryConstructor.PATIENT_ID)
                   + ", modality "
                   + qc.getUserInputValue(QueryConstructor.MODALITY)
                   + ", study UID "
                   + qc.getUserInputValue(QueryConstructor.UID));
       }

      // Only the modality column is still shown, because patient ID, name and UID were all exact;
      // the message puts the ID and the name side by side, separated by a space.
      if (!qc.getShowPatientId() 
              && !qc.getShowPatientName()
              && qc.getShowModality()
              && !qc.getShowUID()) {

           patientIDColumnWidth = 0;
           patientNameColumnWidth = 0;
           studyDateColumnWidth = 20;
           studyDescriptionColumnWidth = 73;
           modalityColumnWidth = 5;
           studyUIDColumnWidth = 0;
           resultsFoundMessage = new String("Results for patient "
                   + qc.getUserInputValue(QueryConstructor.PATIENT_ID)
                   + " "
                   + qc.getUserInputValue(QueryConstructor.PATIENT_NAME)
                   + ", study UID "
                   + qc.getUserInputValue(QueryConstructor.UID));
       }

       // Patient ID and name were exact while modality and UID are still shown. This message alone
       // begins with "Results of" rather than "Results for", which matters to anything that
       // matches the text.
       if (!qc.getShowPatientId() 
               && !qc.getShowPatientName()
               && qc.getShowModality()
               && qc.getShowUID()) {

           patientIDColumnWidth = 0;
           patientNameColumnWidth = 0;
           studyDateColumnWidth = 19;
           studyDescriptionColumnWidth = 35;
           modalityColumnWidth = 5;
           studyUIDColumnWidth = 39;
           resultsFoundMessage = new String("Results of patient "
                   + qc.getUserInputValue(QueryConstructor.PATIENT_ID)
                   + " "
                   + qc.getUserInputValue(QueryConstructor.PATIENT_NAME));
       }

       // Exact patient ID and modality; the name and UID columns stay visible at 15 and 39.
       if (!qc.getShowPatientId() 
               && qc.getShowPatientName()
               && !qc.getShowModality()
               && qc.getShowUID()) {

           patientIDColumnWidth = 0;
           patientNameColumnWidth = 15;
           studyDateColumnWidth = 15;
           studyDescriptionColumnWidth = 26;
           modalityColumnWidth = 0;
           studyUIDColumnWidth = 39;
           resultsFoundMessage = new String("Results for patient "
                   + qc.getUserInputValue(QueryConstructor.PATIENT_ID)
                   + ", modality "
                   + qc.getUserInputValue(QueryConstructor.MODALITY));
       }

       // Exact ID, name and modality; only the UID column remains beside date and description.
       if (!qc.getShowPatientId() 
               && !qc.getShowPatientName()
               && !qc.getShowModality()
               && qc.getShowUID()) {

           patientIDColumnWidth = 0;
           patientNameColumnWidth = 0;
           studyDateColumnWidth = 19;
           studyDescriptionColumnWidth = 40;
           modalityColumnWidth = 0;
           studyUIDColumnWidth = 39;
           resultsFoundMessage = new String("Results for patient "
                   + qc.getUserInputValue(QueryConstructor.PATIENT_ID)
                   + " "
                   + qc.getUserInputValue(QueryConstructor.PATIENT_NAME)
                   + ", modality "
                   + qc.getUserInputValue(QueryConstructor.MODALITY));
       }

       StringBuffer sb = new StringBuffer();
       sb.append("Column widths are: \n"
                        + "                   patient ID:   "
                        + patientIDColumnWidth
                        + "\n"
                        + "                   patient Name: "
                        + patientNameColumnWidth
                        + "\n"
                        + "                   study Date:   "
                        + studyDateColumnWidth
                        + "\n"
                        + "                   description:  "
                        + studyDescriptionColumnWidth
                        + "\n"
                        + "                   modality:     "
                        + modalityColumnWidth
                        + "\n"
                        + "                   study UID:    "
                        + studyUIDColumnWidth);

   }

    /**
     * Reports only the paging position, not the widths or the messages.
     */
    public String toString() {

        return new String("DISPLAY ARGUMENTS: " +
                "pageNumber=" + pageNumber +
                ", numberOfPages=" + numberOfPages);
    }

} // end DisplayArguments class
