/*
 * Holds the search fields from the query page as strings, plus two dates, paging values and a
 * session ID. QueryConstructor reads the string getters and treats an empty string as a field left
 * blank. Strings start empty rather than null, and several setters turn null back into an empty
 * string to keep that rule.
 */
package imageserver.archive.webapp.domain;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class contains query arguments obtained from the query page.
 */
public class QueryArguments {

	/** Logger for this class and super classes. */
	protected final Log logger = LogFactory.getLog(getClass());

	private String lastUrl = new String();

	private String patientId = new String();
	private String patientName = new String();
	private String studyUid = new String();

	/**
	 * Set only through the two-argument constructor because there are no setters, so the
	 * no-argument form leaves both dates null.
	 */
	private Date startDate = null;
	private Date endDate = null;

	private String startDateStr = new String();
	private String endDateStr = new String();

	private String modality = new String();
	private String resultsPerPage = new String();
	/**
	 * Defaults to 10 while resultsPerPage is still empty; the two are brought into step only by
	 * setResultsPerPage.
	 */
	private Integer iresultsPerPage = new Integer(10);
	private Integer pageNumber = new Integer(1);

	// Current session ID
	private String sessionID = new String();

	public QueryArguments(Date startdate, Date enddate) {

		this.startDate = startdate;
		this.endDate = enddate;

	}

	public QueryArguments() {

	}

	public void setPageNumber(Integer num) {

		pageNumber = num;
	}

	public Integer getPageNumber() {

		return pageNumber;
	}

	public void setLastUrl(String url) {

		lastUrl = url;
	}

	public String getLastUrl() {

		return lastUrl;
	}

	public void setPatientId(String pid) {

		patientId = pid;
	}

	public String getPatientId() {

		return patientId;
	}

	public void setPatientName(String pn) {

		patientName = pn;
	}

	public String getPatientName() {

		return patientName;
	}

	/**
	 * Null becomes an empty string, so QueryConstructor's equals("") check reads it as not
	 * entered.
	 */
	public void setStudyUid(String uid) {

		if (uid == null)
			studyUid = new String();
		else
			studyUid = uid;
	}

	public String getStudyUid() {

		return studyUid;
	}

	public Date getStartDate() {

		return startDate;
	}

	public Date getEndDate() {

		return endDate;
	}

	public void setStartDateStr(String start) {

		if (start == null)
			startDateStr = new String();
		else
			startDateStr = start;
	}

	public String getStartDateStr() {

		return startDateStr;
	}

	public void setEndDateStr(String end) {

		if (end == null)
			endDateStr = new String();
		else
			endDateStr = end;
	}

	public String getEndDateStr() {

		return endDateStr;
	}

	public void setModality(String mod) {

		if (mod == null)
			modality = new String();
		else
			modality = mod;
	}

	public String getModality() {

		return modality;
	}

	/**
	 * Stores the text first and then parses it, so "25" gives 25. A non-numeric or null value
	 * throws NumberFormatException, by which point resultsPerPage already holds the new text while
	 * iresultsPerPage keeps its old value.
	 */
	public void setResultsPerPage(String num) {

		resultsPerPage = num;
		iresultsPerPage = new Integer(resultsPerPage);
	}

	public String getResultsPerPage() {
		return resultsPerPage;
	}

	public Integer getIResultsPerPage() {

		return iresultsPerPage;
	}

	public void setSessionID(String id) {

		sessionID = id;
	}

	public String getSessionID() {

		return sessionID;
	}

	/**
	 * Leaves out the study UID, the session ID and the Date objects, and shows the date strings
	 * instead.
	 */
	public String toString() {

		return new String("PatientID: " + patientId + ", Patient Name: "
				+ patientName + ", Modality: " + modality + ", Start: "
				+ startDateStr + ", End: " + endDateStr
				+ ", results per page: " + iresultsPerPage);
	}

}
