/*
 * Builds a Patient with its Study and Series objects from a webfetch C-FIND XML reply as SAX
 * events arrive. startElement switches between patient, study and series modes through the
 * getting* flags and copies attributes into fields or straight into the current Study or Series.
 * characters() collects description text for the open study or series, and endElement adds each
 * finished series to the current study's set and each finished study to studyHash. endDocument
 * then sets the patient ID, name and parameters, so getPatient() and getStudyHash() are complete
 * only after the parse has ended. A queryStatus other than "SUC" only sets the failure flag, which
 * is logged but does not stop the parse.
 */
package imageserver.impl.mii.uclaWebFetch;

import imageserver.impl.utilities.CFindUtilities;
import imageserver.model.Patient;
import imageserver.model.Series;
import imageserver.model.Study;
import imageserver.util.TimestampCreator;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FindQueryHandler
        extends DefaultHandler {

    /**
     * Parameter keys under which the formatted study date and the patient's name parts are stored.
     */
    private static final String DICOM_DATE = "dicom_date";
    private static final String FIRST_NAME = "firstName";
    private static final String LAST_NAME = "lastName";
    /**
     * Only controls the debug logging in endDocument.
     */
    private boolean verbose = false;
    private Logger LOG = Logger.getLogger(FindQueryHandler.class);
    private String lastName = null; // patient/name/@last
    private String firstName = null; // patient/name/@first
    private String patientID = null; // patient/uid/@value
    /**
     * Stored on the patient as the "pacs" parameter in endDocument.
     */
    private String pacsType = null;	// patient/PACS/@name
    private String queryStatus = null; //this patient's query status
    private String studyUID = null; // patient/study/uid/@value
    private String studyAccession = null; // patient/study/accession/@value
    private String studyPACs = null;       // patient/study/PACS/@name
    private String studyModality = null; // patient/study/modality/@value
    private String studyDescription = null; // patient/study text
    /**
     * Reset after each study ends, so descriptions do not run on from one study to the next.
     */
    private StringBuffer studyDescriptionBuffer = null;
    private String month = null; // patient/study/date/@month
    private String day = null; // patient/study/date/@day
    private String year = null; // patient/study/date/@year
    private String hour = null; // patient/study/time/@hour
    private String minute = null; // patient/study/time/@min
    private String second = null; // patient/study/time/@sec
    private Study studyObject = null; // this instance variable is re-initialized for each new study.
    // patient/study/series/uid/@value
    private String seriesUID = null;
    // patient/study/series/PACS/@value, param:seriesPacs
    private String seriesPACs = null;
    // patient/study/series text
    private String seriesDescription = null;
    private String seriesBodyPart = null;
    private StringBuffer seriesDescriptionBuffer = null;
    /**
     * A new set is made at each study start and handed to that study when the study ends.
     */
    private Set<Series> serieses = null;
    private Series seriesObject = null;
    /**
     * Parsing modes: an opening patient, study or series element turns on its own flag and turns
     * off the other two.
     */
    boolean gettingSeries = false;
    boolean gettingStudy = false;
    boolean gettingPatient = false;
    /**
     * Set by the closing patient tag or by the first element inside a study; after that, a new
     * patient element skips the mode switch.
     */
    boolean finishedPatient = false;
    boolean finishedStudy = false;
    boolean finishedSeries = false;
    /**
     * True when the queryStatus element is missing its status or its status is anything other than
     * "SUC".
     */
    boolean failure = false;
    /**
     * Keyed by the study UID read for each study; a later study with the same UID replaces the
     * earlier one.
     */
    private Hashtable<String, Study> studyHash = new Hashtable<String, Study>(); // Study uid - > Study

    public FindQueryHandler()
            throws Exception {
    }

    /**
     * Null until a queryStatus element is read.
     */
    public String getQueryStatus() {
        return queryStatus;
    }

    public Hashtable<String, Study> getStudyHash() {
        return studyHash;
    }

    private Patient patientObject;

    /**
     * Null until a study element appears or endDocument runs with a patient ID.
     */
    public Patient getPatient() {
        return patientObject;
    }

    public void setVerbose(boolean v) {
        verbose = v;
    }

    @Override
    public void startElement(String uri, String localname, String qname, Attributes attr)
            throws SAXException {

        /*
         xml/cfind/result/queryStatus/@status
         xml/cfind/result/patient
         |---uid/@value
         |---name/@last
         |---name/@first
         |---PACS/@name
         |---study
             |---uid/@value
             |---accession/@value
             |---date/@month, @year, @day
             |---time/@hour, @min, @sec
             |---modality/@value
             |---PACS/@name
             |---series
                 |---uid/@value
                 |---bodyPart/@value
                 |---PACS/@value
         */
        if (localname.equals("queryStatus")) {
            // A queryStatus element without a status attribute counts as a failure, because null
            // is not "SUC".
            queryStatus = attr.getValue("status");
            if (queryStatus != null) {
                setQueryStatus(queryStatus);
            }
            if (!"SUC".equals(queryStatus)) {
                failure = true;
            }
            // The queryStatus element never reaches the mode branches below.
            return;
        }

        if (localname.equals("patient")) {
            // only the first patient record is read
            if (finishedPatient) {
                return;
            }

            gettingPatient = true;
            gettingStudy = false;
            gettingSeries = false;
        }

        if (localname.equals("study")) {
            // Each study is attached to the patient as soon as it starts; the Patient is created
            // here if needed, so studies can appear before endDocument sets the patient fields.
            studyObject = new Study();

            if (patientObject == null) {
                patientObject = new Patient();
            }
            patientObject.addStudy(studyObject);

            serieses = new HashSet<Series>();

            gettingPatient = false;
            gettingStudy = true;
            gettingSeries = false;
            // The study and series elements carry no attributes of their own; their data comes
            // from child elements.
            return;
        }

        if (localname.equals("series")) {
            seriesObject = new Series();
            gettingPatient = false;
            gettingStudy = false;
            gettingSeries = true;
            return;
        }

        // In between PATIENT and STUDY records, get patient info.
        if (gettingPatient) {

            // A patient uid element without a value attribute aborts the parse with a
            // SAXException.
            if (localname.equals("uid")) {
                patientID = attr.getValue("value");
                if (patientID == null) {
                    throw new SAXException("null patientID.");
                }
            }
            if (localname.equals("name")) {
                // Missing name parts become empty strings, so the patient name is built as
                // "last,first" without the text "null".
                lastName = (attr.getValue("last") == null) ? new String() : attr.getValue("last");
                firstName = (attr.getValue("first") == null) ? new String() : attr.getValue("first");
            }

            if (localname.equals("PACS")) {
                pacsType = attr.getValue("name");
            }
        }

        // In between STUDY AND SERIES records, get study info.
        if (gettingStudy) {
            // Reaching any element inside a study closes off patient-level reading.
            finishedPatient = true;

            if (localname.equals("uid")) {
                studyUID = attr.getValue("value");
                studyObject.setStudyUID(studyUID);
            }
            if (localname.equals("accession")) {
                studyAccession = attr.getValue("value");
                studyObject.setAccessionNumber(studyAccession);
            }

            if (localname.equals("PACS")) {
                studyPACs = attr.getValue("name");
                studyObject.addParameter("pacs", studyPACs);
            }
            if (localname.equals("modality")) {
                studyModality = attr.getValue("value");
                studyObject.setModsInStudy(studyModality);
            }

            // One-digit parts get a leading zero; a missing month or day becomes "01" and a
            // missing year "1900".
            if (localname.equals("date")) {
                month = attr.getValue("month");
                if (month != null) {
                    month = (month.length() < 2) ? "0" + month : month;
                } else {
                    month = new String("01");
                }

                year = attr.getValue("year");
                if (year == null) {
                    year = new String("1900");
                }

                day = attr.getValue("day");
                if (day != null) {
                    day = (day.length() < 2) ? "0" + day : day;
                } else {
                    day = new String("01");
                }
            }

            // Same padding for the time: for example, hour "9", no min and sec "5" give "09", "00"
            // and "05".
            if (localname.equals("time")) {
                hour = attr.getValue("hour");
                if (hour != null) {
                    hour = (hour.length() < 2) ? "0" + hour : hour;
                } else {
                    hour = new String("00");
                }

                minute = attr.getValue("min");
                if (minute != null) {
                    minute = (minute.length() < 2) ? "0" + minute : minute;
                } else {
                    minute = new String("00");
                }

                second = attr.getValue("sec");
                if (second != null) {
                    second = (second.length() < 2) ? "0" + second : second;
                } else {
                    second = new String("00");
                }
            }
        }

        // In between SERIES records, get series info.
        if (gettingSeries) {
            finishedStudy = true;

            // Series attributes are set on the Series object at once; it is added to the study's
            // set only when the series element closes.
            if (localname.equals("uid")) {
                seriesUID = attr.getValue("value");
                seriesObject.setSeriesIUID(seriesUID);
            }

            if (localname.equals("PACS")) {
                seriesPACs = attr.getValue("value");
                seriesObject.addParameter("seriesPacs", seriesPACs);
            }

            if (localname.equals("bodyPart")) {
                seriesBodyPart = attr.getValue("value");
                seriesObject.setBodyPart(seriesBodyPart);
            }
        }
    }

    // descriptions are collected from the text content of the study and series elements.
    @Override
    public void characters(char[] ch,
            int start,
            int length)
            throws SAXException {

        // All text is collected, including the whitespace between child elements, and it is
        // trimmed when the element closes.
        String phrase = new String(ch, start, length);
        if (gettingStudy) {
            if (studyDescriptionBuffer == null) {
                studyDescriptionBuffer = new StringBuffer();
            }
            studyDescriptionBuffer.append(phrase);
            return;
        } else if (gettingSeries) {
            if (seriesDescriptionBuffer == null) {
                seriesDescriptionBuffer = new StringBuffer();
            }
            seriesDescriptionBuffer.append(phrase);
            return;
        }
    }

    @Override
    public void endElement(String uri, String localname, String qname)
            throws SAXException {

        if (localname.equals("patient")) {
            finishedPatient = true;
            gettingPatient = false;
        }

        // The date and time fields are not reset between studies, so a study without its own date
        // or time element reuses the previous study's values, or the text "null" for the first
        // study.
        if (localname.equals("study")) {
            finishedStudy = true;
            gettingStudy = false;

            // With the time example above, studyTime is "090005", and studyDate is the year,
            // two-digit month and two-digit day run together.
            String studyDate = new String(year + month + day);
            String studyTime = new String(hour + minute + second);

            studyObject.addParameter("studyDateFormatted", studyDate);
            studyObject.addParameter("studyTimeFormatted", studyTime);

            Timestamp dicomDateTS = null;
            // If the timestamp cannot be built, the error is logged and the study date stays null.
            try {
                dicomDateTS = TimestampCreator.createStudyTimestamp(studyDate, studyTime);
            } catch (Exception ex) {
                LOG.error("", ex);
            }

            studyObject.setStudyDate(dicomDateTS);

            // Stored as "year-month-day hour:minute:second", built from the same padded parts.
            studyObject.addParameter(DICOM_DATE,
                    year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second);
            // The request key combines the patient ID read so far with the study's UID.
            String key = CFindUtilities.createRequestKey(patientID, studyObject.getStudyUID());
            studyObject.addParameter("studyKey", key);
            studyDescription = (studyDescriptionBuffer != null) ? studyDescriptionBuffer.toString().trim() : new String();
            studyDescriptionBuffer = null;
            studyObject.setDescription(studyDescription);

            // Hands the set gathered since this study started to the study.
            studyObject.setSeries(serieses);
            // save study object to instance hash.
            studyHash.put(studyUID, studyObject);
        }

        if (localname.equals("series")) {
            finishedSeries = true;
            gettingSeries = false;
            // Trimmed series text, or an empty string when the series held no text.
            seriesDescription = (seriesDescriptionBuffer != null) ? seriesDescriptionBuffer.toString().trim() : new String();
            seriesDescriptionBuffer = null;
            seriesObject.setDescription(seriesDescription);
            serieses.add(seriesObject);
        }
    }

    @Override
    public void endDocument()
            throws SAXException {

        // Without a patient uid, no patient fields are set; a Patient created by study elements
        // still has no ID.
        if (patientID == null) {
            LOG.error("PatientID is NULL?!? Probably means no results found in result parse.");
            return;
        } else if (pacsType == null) {
            LOG.error("Patient " + patientID + " has NULL pacsType.");
        }

        LOG.info("Patient " + patientID + " has pacs type: " + pacsType);

        if (patientObject == null) {
            patientObject = new Patient();
        }

        patientObject.setPatID(patientID);
        patientObject.addParameter("queryStatus", queryStatus);
        patientObject.addParameter("pacs", pacsType);
        patientObject.addParameter(LAST_NAME, lastName);
        patientObject.addParameter(FIRST_NAME, firstName);

        // The patient name is stored as "last,first".
        patientObject.setPatientName(lastName + "," + firstName);

        if (verbose) {
            int totalStudyCount = studyHash.size() - 2;
            LOG.debug("endDocument(): Patient " + patientID + " " + "total study count: "
                    + totalStudyCount + " "
                    + pacsType + " " + "queryStatus=" + queryStatus + ", " + "failure=" + failure);
            LOG.debug(patientObject + " " + patientObject.getParameters());
        }
        // Drops the references to the last study and series so that the handler holds only the
        // finished results.
        studyObject = null;
        serieses = null;
        seriesObject = null;
    }

    private void setQueryStatus(String qs) {
        queryStatus = qs;
    }
}
