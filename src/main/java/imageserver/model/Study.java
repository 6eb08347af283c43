/*
 * Holds one imaging study with its Patient, a set of Series, attached AssociatedData and a string
 * parameter map that can carry a PACS name, a preformatted date and time, and a patient id.
 * getStudyDate fills the date lazily from the formatted date and time parameters when none is set,
 * and compareTo reads the date through it, so sorting studies can fill in their dates. The XML
 * output is toXMLStart, then the series (each rendered by Series with the same scope), then
 * associated data, then a closing tag, built either as a String or written to a stream. Two static
 * date formatters are shared by all instances and locked on each use.
 */
package imageserver.model;

import imageserver.util.TimestampCreator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import utility.java.DateHelper;

/**
 * Model Object for Study.
 */
public class Study implements Serializable, Comparable, AssociatedDataLinkable {
	/**
	 * Used by toXMLEnd and by the stream form of toXML, which writes a newline before it; the
	 * String form of toXML appends its own closing text.
	 */
	private static final String END_STUDY = "</study>";
	private static final String CLOSED_ANGLE = " />";
	private static final String NEWLINE = "\n";
	private static final String OPEN_ANGLE = " >";
	private static Logger LOG = Logger.getLogger(Study.class);
    private static final long serialVersionUID = 2462909274914664398L;
    /**
     * Keys for the params map. PARAM_PACS fills the pacs attribute, the two formatted keys supply
     * studyDate and studyTime when the date field is null, and PARAM_PATIENTID labels the patient
     * id in toString.
     */
    public static final String PARAM_PACS = "pacs";
    public static final String PARAM_STUDY_DATE_FORMATTED = "studyDateFormatted";
    public static final String PARAM_STUDY_TIME_FORMATTED = "studyTimeFormatted";
    public static final String PARAM_PATIENTID = "patientID";
    public static final String PARAM_STUDY_KEY = "studyKey";
   
    /**
     * Pattern for getPrettyDate: month-day-year, then 24-hour time with seconds.
     */
    private static final String PRETTY_DATE_FORMAT = "MM-dd-yyyy HH:mm:ss";

    private Integer id;
    private String studyUID;
    private String studyID;
    private java.util.Date studyDate;
    private String accessionNumber;
    private String referringPhysician;
    private String description;
    private String modsInStudy;

    /**
     * Counts are stored as given; nothing here derives them from the series set, and
     * getArchiveTallyFormatted shows "?" for a null count.
     */
    private Integer numberOfSeries;
    private Integer numberOfInstances;
    private java.util.Date createdTime;
    private java.util.Date updatedTime;
    private String filePath;
    private String institution;
    /**
     * Null until addSeries or setSeries runs; getSeries returns this same set or null.
     */
    private Set<Series> series;
    private List<AssociatedData> associatedData;
    private Patient patient;
    private Map<String,String> params;
    /**
     * These formatters are static and shared by every Study instance and thread, so each use
     * locks its formatter.
     */
    private static DateFormat formattedDate = new SimpleDateFormat("yyyyMMdd");
    /**
     * SimpleDateFormat keeps a mutable Calendar and is not thread-safe, which is why
     * getFormattedDate and getFormattedTime format only while holding the formatter's lock.
     */
    private static DateFormat formattedTime = new SimpleDateFormat("HHmmss");
    /**
     * Free text placed in the archiveTally attribute ahead of this host's own entry.
     */
    private String archiveTally;
    
    public Study(){}

    /**
     * Copies the arguments into fields; id, institution, patient, series, associated data, params
     * and archiveTally stay null.
     */
    public Study(Date studyDate,
                 String studyUID,
                 String studyID,
                 String accessionNumber,
                 String referringPhysician,
                 String description,
                 String modsInStudy,
                 Integer numberOfSeries,
                 Integer numberOfInstances,
                 Date createdTime,
                 Date updateTime,
                 String filePath)
    {
        this.studyUID = studyUID;
        this.studyID = studyID;
        this.studyDate = studyDate;
        this.accessionNumber = accessionNumber;
        this.referringPhysician = referringPhysician;
        this.description = description;
        this.modsInStudy = modsInStudy;
        this.numberOfSeries = numberOfSeries;
        this.numberOfInstances = numberOfInstances;
        this.createdTime = createdTime;
        this.updatedTime = updateTime;
        this.filePath = filePath;
    }
    
    /**
     * A null description gives a fixed placeholder. Otherwise the result is trimmed, e.g.
     * "HEAD^BRAIN_W&C " gives "HEAD BRAIN W&amp;C". Other XML characters such as '<' are left as
     * they are.
     */
    public String getPrettyDescription() {
    	if (description == null) {
    		return new String("No description given");
    		
    	} else {
    		// Escape ampersands and turn '_' and '^' separators into spaces
    		String text = description;
    		text = text.replace("&", "&amp;");
    		text = text.replace("_", " ");
    		
    		StringBuffer buffer = new StringBuffer();
    		for (int i = 0; i < text.length(); i++) {
    			char c = text.charAt(i);
    			if (c == '^') {
    				buffer.append(' ');
    			} else {
    				buffer.append(c);
    			}
    		}
    		// trim drops the spaces left where a separator stood at either end of the text.
    		text = buffer.toString().trim();
    	
    		return text;
 
    	}
    }
    
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getStudyUID() {
        return studyUID;
    }

    public void setStudyUID(String studyUID) {
        this.studyUID = studyUID;
    }

    public String getStudyID() {
        return studyID;
    }

    public void setStudyID(String studyID) {
        this.studyID = studyID;
    }

    /**
     * Derives the date lazily. When no date is set but both formatted parameters are,
     * TimestampCreator builds a Timestamp from them, and it is stored through setStudyDate so
     * later calls return it directly. If the helper returns null or throws, the stack trace is
     * printed, null is returned, and the derivation runs again on the next call.
     */
    public Date getStudyDate() {
    	if (studyDate == null 
    			&& this.getParameter(PARAM_STUDY_DATE_FORMATTED) != null 
    			&& this.getParameter(PARAM_STUDY_TIME_FORMATTED) != null) {
    		
    		Timestamp dicomDateTS = null;
    		// These locals shadow the field of the same name; the return below, outside this
    		// block, reads the field.
    		String studyDate = this.getParameter(PARAM_STUDY_DATE_FORMATTED);
    		String studyTime = this.getParameter(PARAM_STUDY_TIME_FORMATTED);
    		try {
    			dicomDateTS = TimestampCreator.createStudyTimestamp(studyDate, studyTime);
    			if (dicomDateTS != null) {
    				this.setStudyDate(dicomDateTS);
    			}
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		}
    	}
        return studyDate;
    }

    public void setStudyDate(Date studyDate) {
        this.studyDate = studyDate;
    }

    /**
     * Reads the field directly rather than calling getStudyDate, so a date held only in the
     * formatted parameters gives "" here until something calls getStudyDate. A null result from
     * DateHelper also gives "".
     */
    public String getPrettyDate() {
    	if(studyDate == null){
    		return "";
    	}
        String prettyDate = DateHelper.format(studyDate, PRETTY_DATE_FORMAT);
        if(prettyDate == null){
        	return "";
        }
		return prettyDate;
    }

    public String getAccessionNumber() {
        return accessionNumber;
    }

    public void setAccessionNumber(String accessionNumber) {
        this.accessionNumber = accessionNumber;
    }

     public String getInstitution() {
        return institution;
    }

    public void setInstitution(String institution) {
        this.institution = institution;
    }

    public String getReferringPhysician() {
        return referringPhysician;
    }

    public void setReferringPhysician(String referringPhysician) {
        this.referringPhysician = referringPhysician;
    }
    
    /**
     * Turns each '^' into a space and trims, so "LAST^FIRST^" gives "LAST FIRST"; a null value
     * gives "".
     */
    public String getFormattedReferringPhysician() {
    	if (referringPhysician == null) {
    		return "";
    	}
    	
    	StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < referringPhysician.length(); i++) {
			char c = referringPhysician.charAt(i);
			if (c == '^') {
				buffer.append(' ');
			} else {
				buffer.append(c);
			}
		}
		return buffer.toString().trim();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getModsInStudy() {
        return modsInStudy;
    }

    public void setModsInStudy(String modsInStudy) {
        this.modsInStudy = modsInStudy;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public Date getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(Date updatedTime) {
        this.updatedTime = updatedTime;
    }

    public Integer getNumberOfInstances() {
        return numberOfInstances;
    }

    public void setNumberOfInstances(Integer numberOfInstances) {
        this.numberOfInstances = numberOfInstances;
    }

    public Integer getNumberOfSeries() {
        return numberOfSeries;
    }

    public void setNumberOfSeries(Integer numberOfSeries) {
        this.numberOfSeries = numberOfSeries;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Patient getPatient() {
        return patient;
    }

    public void setPatient(Patient p) {
        this.patient = p;
    }

    public Set<Series> getSeries() {
        return series;
    }

	public void setSeries(Set<Series> series) {
        this.series = series;
    }
	
	public String getArchiveTally() {
		return this.archiveTally;
	}
	
	public void setArchiveTally(String tally) {
		this.archiveTally = tally;
	}

    /**
     * For Associated Data support
     *
     * @return list of {@link AssociatedData } with this object
     */
	@Override
    public List<AssociatedData> getAssociatedData() {
        return associatedData;
    }

    /**
     * For Associated Data support
     *
     * @param data {@link AssociatedData } to associated with this object
     */
    @Override
    public void setAssociatedData(List<AssociatedData> data) {
        this.associatedData = data;
    }

    /**
     * Creates the map on first use; a repeated name replaces the earlier value.
     */
    public void addParameter(String name, String value) {
        if (params == null) {
           params = new HashMap<String, String>();
        }
        params.put(name, value);
    }

    /**
     * Returns null both when no map exists yet and when the name is missing.
     */
    public String getParameter(String paramName) {
        if (params == null) {
           return null;
        }
        return params.get(paramName);
    }
    
   public Map<String, String> getParameters() {
        return this.params;
    }

    public void setParameters(Map<String, String> params) {
        this.params = params;
    }

    /**
     * Compares two Study objects for ordering: descending by study date, then descending by study UID.
     * A field is only compared when it is set on both sides.
     *
     * @param o
     *          the Object to be compared.
     *
     * @return a 0 indicates no difference, a negative value indicates that this object sorts before
     *   <code>o</code>, a positive value indicates that this object sorts after <code>o</code>.
     */
    @Override
    public int compareTo(Object o){
        // o must be a Study; any other type makes this cast throw ClassCastException.
        Study s = (Study)o;

        int diff = 0;
        // The operands are reversed (s against this), so dates sort in descending order: when this
        // study has the later date the result is negative and it comes first. Calling getStudyDate
        // here may set the date on either object from its parameters.
        if (s.getStudyDate()!=null && this.getStudyDate()!=null){
            diff = s.getStudyDate().compareTo(this.getStudyDate());
        }
        if (diff != 0){
            return diff;
        }

        // UIDs are compared as strings, also in descending order. If either side has no date and
        // no UID, diff stays 0, so two such studies compare as equal.
        if(s.getStudyUID()!=null && this.getStudyUID()!=null){
           diff = s.getStudyUID().compareTo(this.getStudyUID());
        }
        if (diff != 0){
            return diff;
        }

        return diff;
    }

    @Override
    public String toString(){
    	System.err.println(this.getPatient());
        StringBuffer sb = new StringBuffer();
        // studydate shows the formatted parameter when present. Otherwise it shows the Date from
        // getStudyDate, which cannot derive one in that case because the formatted date parameter
        // is absent.
        sb.append("Study[")
          .append("key=" + this.getStudyUID())
          .append(" " + PARAM_PACS + "=" + getParameter(PARAM_PACS))
          .append(" " + "studydate" + "=")
          .append(getParameter(PARAM_STUDY_DATE_FORMATTED) == null ? getStudyDate() : getParameter(PARAM_STUDY_DATE_FORMATTED))
          .append(" studytime=" + getParameter(PARAM_STUDY_TIME_FORMATTED))
          .append(" modality=" + this.getModsInStudy())
          .append(" description=" + this.getDescription())
          .append(" accession=" + this.getAccessionNumber())
          .append(" filePath=" + this.getFilePath())
          .append(" " + PARAM_PATIENTID + "=" + (getPatient()==null?null : getPatient().getPatID()))
          .append(" instances=" + this.getNumberOfInstances())
          .append(" numSeries=" + this.getNumberOfSeries())
          .append("]");
        return sb.toString();
    }

    /**
     * STUDY scope leaves out series and instances but keeps associated data.
     */
    public String toXML(){
        return toXML(ImageServerFindDescription.Scope.STUDY);
    }

    
    public void toXML(OutputStream os) throws IOException{
      toXML(ImageServerFindDescription.Scope.STUDY, os);
    }

    /**
     * When the date is set, formats it as yyyyMMdd (four-digit year, two-digit month, two-digit
     * day). Otherwise it falls back to the raw formatted parameter, which may be null. It reads
     * the field, not getStudyDate, so no derivation happens here.
     */
    private String getFormattedDate() {
    	if (studyDate==null) {
    		return (getParameter(PARAM_STUDY_DATE_FORMATTED));
    	}
    	
    	// Lock needed because the formatter is static and shared across threads.
    	synchronized (formattedDate) {
    		return formattedDate.format(studyDate);
    	}
    }

    /**
     * Works like getFormattedDate, using the HHmmss pattern and the time parameter as the
     * fallback.
     */
    private String getFormattedTime() {
    	if (studyDate==null) {
    		return (getParameter(PARAM_STUDY_TIME_FORMATTED));
    	}
    	synchronized (formattedTime) {
    		return formattedTime.format(studyDate);
    	}
    }
    
    /**
     * Builds only the opening tag, ending in " >". Most text attributes are XML-escaped,
     * description is URL-encoded in UTF-8, and the studyID attribute carries the id field, not
     * studyID. A null value becomes an empty attribute; archiveTally is never empty because
     * getArchiveTallyFormatted always adds this host's entry.
     */
    public String toXMLStart(){
    	return "  <study" +
                " studyInstanceUID=\"" + (getStudyUID()==null? "" : escapeXml(getStudyUID())) + "\"" +
                " studyDate=\"" + (getFormattedDate()==null? "" : escapeXml(getFormattedDate())) + "\"" +
                " studyTime=\"" + (getFormattedTime()==null? "" : escapeXml(getFormattedTime())) + "\"" +
                " modality=\"" + (getModsInStudy()==null? "" : escapeXml(getModsInStudy())) + "\"" +
                " description=\"" + (getDescription()==null? "" : encode(getDescription())) + "\"" +
                " studyID=\"" + (getId()==null? "" : getId()) + "\"" +
                " filePath=\"" + (getFilePath()==null? "" : escapeXml(getFilePath())) + "\"" +
                " pacs=\"" + (getParameter(PARAM_PACS)==null? "" : escapeXml(getParameter(PARAM_PACS))) + "\"" +
                " accession=\"" + (getAccessionNumber()==null? "" : escapeXml(getAccessionNumber())) + "\"" +
                " institution=\"" + (getInstitution()==null? "" : escapeXml(getInstitution())) + "\"" +
                " numOfSeries=\"" + (getNumberOfSeries()==null? "" : getNumberOfSeries()) + "\"" +
                " numOfInstances=\"" + (getNumberOfInstances()==null? "" : getNumberOfInstances()) + "\"" +
                " archiveTally=\"" + escapeXml(getArchiveTallyFormatted()) + "\"" + 
                OPEN_ANGLE;
    }
    
    /**
     * Appends this host's entry to any existing tally. A tally "a(2,5)", host name h, 3 series and
     * 10 instances give "a(2,5),h(3,10)"; with no tally the result is just "h(3,10)", and a null
     * count shows as "?".
     */
    public String getArchiveTallyFormatted() {
    	return (getArchiveTally()==null?"":getArchiveTally() + ",") + getLocalIP() 
    		+ "(" + (getNumberOfSeries()==null?"?": getNumberOfSeries()) 
    		+ "," + (getNumberOfInstances()==null?"?" : getNumberOfInstances()) + ")";
    }
    
    /**
     * Returns the local host name from InetAddress; if the lookup throws UnknownHostException, the
     * trace is printed and "localhost" is returned.
     */
    private String getLocalIP() {
    	
    	try{
    		InetAddress addr = InetAddress.getLocalHost();
    		return addr.getHostName();
    		
    	}catch(UnknownHostException e){
    		e.printStackTrace();
    	}
    	
    	
    	return "localhost";
    }
    
    public String toXMLEnd(){
    	return END_STUDY;
    }
    
    /**
     * Series are included for SERIES or INSTANCE scope, and each is rendered with the same scope,
     * so instances appear only under INSTANCE. Associated data is included at every scope. Any
     * exception is caught and the closing text is still added to whatever was built, so the result
     * ends with a closing study tag either way.
     */
    public String toXML(ImageServerFindDescription.Scope scope){
    	String result = toXMLStart();
    	
    	try {
	        if ((scope==ImageServerFindDescription.Scope.SERIES || scope==ImageServerFindDescription.Scope.INSTANCE)
	         && series != null && series.size()>0){
	            for (Series s : series){
	            	result += NEWLINE;
	            	result += s.toXML(scope);
	            }
	        }
	
	        if (null != getAssociatedData()
	         && getAssociatedData().size()>0) {
	            for (AssociatedData ad : getAssociatedData()){
	            	result += NEWLINE;
	                result += ad.toXML();
	            }
	        }
	        
	        // This closing text has its own newline and two-space indent, matching the "  <study"
	        // opening.
	        result += "\n  </study>";
	        
    	} catch (Exception he) {
    		he.printStackTrace();
    		result += "\n  </study>";
    	}
        return result;
    }
	    /**
	     * Writes the same parts as toXML(scope), with bytes from getBytes() in the platform
	     * default charset. An exception while writing children is caught and only the closing tag
	     * follows what was already written. An IOException from the first write, or from the write
	     * in the catch branch, propagates.
	     */
	    public void toXML(ImageServerFindDescription.Scope scope, OutputStream out) throws IOException{
    		out.write(toXMLStart().getBytes());
	    	
    		try{
    			if ((scope==ImageServerFindDescription.Scope.SERIES || scope==ImageServerFindDescription.Scope.INSTANCE)
			         && series != null && series.size()>0){
			            for (Series s : series){
			                out.write(NEWLINE.getBytes());
			                s.toXML(scope, out);
			            }
    			}
    			
    			if (null != getAssociatedData()
			          && getAssociatedData().size()>0) {
			            for (AssociatedData ad : getAssociatedData()){
			                out.write(NEWLINE.getBytes());
			                out.write(ad.toXML().getBytes());
			            }
    			}
    			
    			out.write(NEWLINE.getBytes());
    			out.write(toXMLEnd().getBytes());
    			
    		} catch (Exception he) {
    			he.printStackTrace();
    			out.write(toXMLEnd().getBytes());
    		}
    	}
     
	
    /**
     * Same as in Series but logs failure through log4j; UTF-8 must be supported, so the catch
     * branch is not expected to run. Null input gives null.
     */
    private static String encode(String text) {
		if (text == null) {
			return null;
		}
		try {
			
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LOG.error(e);
		}
		return null;
	}

    /**
     * Replaces the five XML special characters with entities; text must be non-null, which each
     * caller checks first.
     */
    private static String escapeXml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

	/**
	 * Creates the set on first use. Whether a series counts as already present depends on
	 * Series.equals, which looks only at IUID, description and number.
	 */
	public void addSeries(Series curSeries) {
        if (series == null)
        {
            series = new HashSet<Series>();
        }
        series.add(curSeries);
		
	}

	@Override
	public synchronized void addAssociatedData(AssociatedData data){
		if (associatedData == null)
			associatedData = new ArrayList<AssociatedData>();
		
		associatedData.add(data);
		
	}
	public void load() {
	}
}
