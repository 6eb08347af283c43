/*
 * Holds one patient's demographics, optional string parameters and study set, and writes them out
 * as a patient XML element. XML output starts with toXMLStart, appends each Study's own XML at the
 * requested scope, and ends with toXMLEnd; the String and OutputStream variants produce the same
 * markup. lookupStudy finds a study by UID through a lazily built hash that addStudy keeps current
 * and getStudies discards. getPrettyPatientName and getFormattedPatientName turn the
 * caret-separated stored name into display text.
 */
package imageserver.model;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import imageserver.model.ImageServerFindDescription.Scope;

/**
 * simple persistent patient demographics
 */
@SuppressWarnings({"serial","unchecked"})
public class Patient implements Serializable, Comparable {
  // logger
  private static Logger LOG = Logger.getLogger(Patient.class);

  // Endings for the opening tag: CLOSED_ANGLE when no studies are written, OPEN_ANGLE when study
  // children and a closing tag follow.
  private static final String CLOSED_ANGLE = " />";

  private static final String NEWLINE = "\n";

  private static final String OPEN_ANGLE = " >";

  private static final long serialVersionUID = 941040472031355843L;

  // Constants
  public static final String PARAM_QUERY_STATUS = "queryStatus";

  private Integer id;

  // Patient ID (MRN)
  private String patID;

  // Patient name (lastname^firstname^middlename^suffix)
  private String patientName;

  // Only caches the last result of getPrettyPatientName; every call recomputes it from
  // patientName.
  private String prettyPatientName;

  // Date of birth
  private Date birthdate;

  // Gender
  private Character sex;

  // time created
  private Date createdTime;

  // time updated
  private Date updateTime;

  // studies of this patient
  private Set<Study> studies;

  // additional parameters
  private Map<String, String> params;

  // use this to cache studies hash in memory
  private Hashtable<String, Study> studyHash;

  /**
   * core constructor
   */
  public Patient() {
  }

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public String getPatID() {
    return patID;
  }

  public void setPatID(String patID) {
    this.patID = patID;
  }

  public Character getSex() {
    return sex;
  }

  public void setSex(Character sex) {
    this.sex = sex;
  }

  public String getPatientName() {
    return patientName;
  }
  
  /**
   * Get patient name in a nicely formatted manner
   * <Last, First Middle Suffix>
   * @return
   */
  public String getPrettyPatientName(){
    // A null name gives an empty string rather than null.
    if (patientName == null) {
      prettyPatientName = "";
      return prettyPatientName;
    }
    LOG.debug("ORIGINAL patient name is " + patientName);
    // Carets become spaces before the split, so SMITH^JOHN^Q yields pieces SMITH, JOHN, Q and the
    // result SMITH, John Q.
    String tempPatientName = patientName.replaceAll("\\^", " ").trim();
    LOG.debug("tempPatientName is " + tempPatientName);
    String[] pieces = tempPatientName.split("\\s");
    LOG.debug("Number of pieces is " + pieces.length);
    
    if (pieces.length < 1) {
      prettyPatientName = "";
      return prettyPatientName;
    }  
        
    // variables to use for processing
    String initial = null;
    String subPiece = null;
    
    // start with last name
    StringBuffer sb = new StringBuffer();
    // The last name is always upper-cased; each later piece gets its first letter capitalised and
    // the rest lower-cased.
    sb.append(pieces[0].trim().toUpperCase());
    
    // if there are no more pieces
    if (pieces.length < 2) {
      // A single piece may still hold a comma-joined name, because only carets and whitespace
      // split the pieces.
      String temp = sb.toString();
      // something like SMITH
      if (temp.indexOf(",") == -1) {
        prettyPatientName = temp;
        return prettyPatientName;
      }
      // something like SMITH,JOHN ==> SMITH, John
      else {
        // String.split drops trailing empty strings, so SMITH, gives one element and returns the
        // upper-cased SMITH, unchanged.
        String[] monolith = pieces[0].split(",");
        // nothing after the comma, e.g. SMITH,
        if (monolith.length < 2 || monolith[1].length() == 0) {
          prettyPatientName = temp;
          return prettyPatientName;
        }
        sb = new StringBuffer();
        sb.append(monolith[0]);
        sb.append(", ");
        // SMITH,JOHN becomes SMITH, John. The first letter is kept as given, and the last-name
        // part comes from the original piece without upper-casing.
        sb.append(monolith[1].charAt(0));
        sb.append(monolith[1].substring(1).toLowerCase());
        prettyPatientName = sb.toString();
        return prettyPatientName;
      }
    }
    
    // ADD FIRST NAME
    // if no comma then add ", " otherwise add " "
    if (pieces[0].indexOf(",") == -1) {
      sb.append(", ");
    }
    else {
      sb.append(" ");
    }
    // take initial first name
    String piece = pieces[1].trim();
    // Doubled carets leave empty pieces, which add no letters but keep their separator: SMITH^^JR
    // becomes SMITH,  Jr with two spaces.
    if (piece.length() > 0) {
      initial = new String(piece.charAt(0) + "").toUpperCase();
      sb.append(initial);
      subPiece = new String();
      if (piece.length() > 1) {
        subPiece = piece.substring(1).toLowerCase();
        sb.append(subPiece);
      }
    }
    
    // ADD SECOND NAME
    if (pieces.length < 3) {
      prettyPatientName = sb.toString();
      return prettyPatientName;
    }
    sb.append(" ");
    piece = pieces[2].trim();
    if (piece.length() > 0) {
      initial = new String(piece.charAt(0) + "").toUpperCase();
      sb.append(initial);
      subPiece = new String();
      if (piece.length() > 1) {
        subPiece = piece.substring(1).toLowerCase();
        sb.append(subPiece);
      }
    }
    
    // ADD THIRD NAME
    if (pieces.length < 4) {
      prettyPatientName = sb.toString();
      return prettyPatientName;
    }
    sb.append(" ");
    piece = pieces[3].trim();
    if (piece.length() > 0) {
      initial = new String(piece.charAt(0) + "").toUpperCase();
      sb.append(initial);
      subPiece = new String();
      if (piece.length() > 1) {
        subPiece = piece.substring(1).toLowerCase();
        sb.append(subPiece);
      }
    }
    
    // ADD FOURTH NAME
    if (pieces.length < 5) {
      prettyPatientName = sb.toString();
      return prettyPatientName;
    }
    sb.append(" ");
    piece = pieces[4].trim();
    if (piece.length() > 0) {
      initial = new String(piece.charAt(0) + "").toUpperCase();
      sb.append(initial);
      subPiece = new String();
      if (piece.length() > 1) {
        subPiece = piece.substring(1).toLowerCase();
        sb.append(subPiece);
      }
    }
    
    // ADD FIFTH NAME
    if (pieces.length < 6) {
      prettyPatientName = sb.toString();
      return prettyPatientName;
    }
    sb.append(" ");
    piece = pieces[5].trim();
    if (piece.length() > 0) {
      initial = new String(piece.charAt(0) + "").toUpperCase();
      sb.append(initial);
      subPiece = new String();
      if (piece.length() > 1) {
        subPiece = piece.substring(1).toLowerCase();
        sb.append(subPiece);
      }
    }
       
    prettyPatientName = sb.toString();
    return prettyPatientName;
  }
  
  public void setPatientName(String patientName) {
    this.patientName = patientName;
  }

  /**
   * get a patient name without ^ but rather a space
   */
  public String getFormattedPatientName() {
    // Unlike getPrettyPatientName this keeps the original case and only swaps carets for spaces:
    // DOE^JANE^^ becomes DOE JANE after trimming.
    if (patientName == null) {
      return ("");
    }
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < patientName.length(); i++) {
      char c = patientName.charAt(i);
      if (c == '^') {
        buffer.append(' ');
      } else {
        buffer.append(c);
      }
    }
    // eliminate trailing white space
    return buffer.toString().trim();
  }

  public Date getBirthdate() {
    return birthdate;
  }

  public void setBirthdate(Date date) {
    birthdate = date;
  }

  public Date getCreatedTime() {
    return createdTime;
  }

  public void setCreatedTime(Date createdTime) {
    this.createdTime = createdTime;
  }

  public void addParameter(String name, String value) {
    // The map is created on first use, so it stays null until a parameter is added or
    // setParameters is called.
    if (params == null) {
      params = new HashMap<String, String>();
    }
    params.put(name, value);
  }

  public String getParameter(String paramName) {
    if (params == null) {
      return (null);
    }
    return params.get(paramName);
  }

  // Returns the live map, or null when no parameter has been set.
  public Map<String, String> getParameters() {
    return params;
  }

  public void setParameters(Map<String, String> params) {
    this.params = params;
  }

  public Date getUpdateTime() {
    return updateTime;
  }

  public void setUpdateTime(Date updateTime) {
    this.updateTime = updateTime;
  }

  public Set<Study> getStudies() {
    // The caller receives the live set and may change it, so the UID cache is dropped; the next
    // lookupStudy rebuilds it from the set.
    studyHash = null;
    return studies;
  }

  public void addStudy(Study s) {
    if (studies == null) {
      studies = new HashSet<Study>();
    }
    studies.add(s);
    // The cache is updated only if it already exists; otherwise the next lookupStudy builds it
    // from the set, which already holds the new study.
    if (studyHash != null) {
      studyHash.put(s.getStudyUID(), s);
    }
  }

  public String toString() {
    return "Patient@" + hashCode() + "[mrn:" + patID + ",name:" + patientName + ",gender:" + sex + ",birth:" + birthdate + ",id:" + id + "]";
  }

  /**
   * String representation - the preferred format for objects is XML
   */
  public String toXML() {
    return (toXML(Scope.PATIENT));
  }

  /**
   * stream representation - the preferred format for objects is XML
   */
  public void toXML(OutputStream out) throws IOException {
    toXML(Scope.PATIENT, out);
  }

  /**
   * XML with its children...
   */
  public String toXML(Scope scope) {
    StringBuffer result = new StringBuffer();
    result.append(toXMLStart());

    // Studies are nested only for STUDY, SERIES or INSTANCE scope and only when at least one
    // exists; in every other case the element self-closes with no closing tag.
    if (studies != null && studies.size() > 0 && (scope == Scope.STUDY || scope == Scope.SERIES || scope == Scope.INSTANCE)) {
      result.append(OPEN_ANGLE);
      for (Iterator<Study> i = studies.iterator(); i.hasNext();) {
        result.append(NEWLINE);
        result.append(i.next().toXML(scope));
      }
      result.append(NEWLINE).append(toXMLEnd());
    } else {
      result.append(CLOSED_ANGLE);
    }
    return (result.toString());
  }

  /**
   * Stream interface XML with children
   */
  public void toXML(Scope scope, OutputStream out) throws IOException {
    // Writes the same markup as toXML(Scope) directly to the stream, encoding each fragment with
    // the platform default charset through getBytes().
    out.write(toXMLStart().getBytes());
    if (studies != null && studies.size() > 0 && (scope == Scope.STUDY || scope == Scope.SERIES || scope == Scope.INSTANCE)) {
      out.write(OPEN_ANGLE.getBytes());
      for (Iterator<Study> i = studies.iterator(); i.hasNext();) {
        out.write(NEWLINE.getBytes());
        i.next().toXML(scope, out);
      }
      out.write(NEWLINE.getBytes());
      out.write(toXMLEnd().getBytes());
    } else {
      out.write(CLOSED_ANGLE.getBytes());
    }
  }

  /**
   * Efficiently find and return a study within a patient Lazily create hash in
   * memory
   */
  public Study lookupStudy(String studyUID) {
    // With no studies there is no cache to build, so the lookup returns null.
    if (studies == null) {
      return (null);
    }
    if (studyHash == null) {
      // Hashtable rejects null keys, so every study needs a non-null UID here; with duplicate
      // UIDs, the last study in iteration order wins.
      studyHash = new Hashtable<String, Study>();
      for (Iterator<Study> i = studies.iterator(); i.hasNext();) {
        Study s = i.next();
        studyHash.put(s.getStudyUID(), s);
      }
    }
    return studyHash.get(studyUID);
  }

  /*
   * no-op
   */
  public void load() {
  }

  public String toXMLStart() {
    StringBuffer result = new StringBuffer();
    // Leaves the tag open with no closing bracket, so the caller appends either CLOSED_ANGLE or
    // OPEN_ANGLE followed by the children.
    result.append("<patient ").append("name=\"").append(escapeXmlAttribute(getPatientName())).append("\"").append(" gender=\"").append(escapeXmlAttribute(getSex())).append("\"")
        .append(" birthDate=\"").append(escapeXmlAttribute(getBirthdate())).append("\"").append(" patientID=\"").append(escapeXmlAttribute(getPatID())).append("\"");
    return result.toString();
  }

  // Accepts any object through String.valueOf, so Character and Date values are escaped from their
  // toString form; O'Neil & "Co" becomes O&apos;Neil &amp; &quot;Co&quot;.
  public static String escapeXmlAttribute(Object value) {
    if (value == null) {
      return "";
    }
    String s = String.valueOf(value);
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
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

  public String toXMLEnd() {
    return "</patient>";
  }

  /**
   * default comparison of patients...based solely on patient id
   * 
   */
  public int compareTo(Object o) {
    // Compares the argument's ID against this one, which sorts in descending ID order: for this A
    // and other B, B.compareTo(A) is positive.
    Patient p = (Patient) o;
    // A missing ID on either side counts as equal, so such patients keep no defined order among
    // themselves.
    if (getPatID() == null || p == null || p.getPatID() == null) {
      return 0;
    }
    int diff = p.getPatID().compareTo(getPatID());
    if (diff != 0) {
      return diff;
    }
    return 0;
  }

}
