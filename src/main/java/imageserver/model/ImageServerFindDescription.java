/*
 * Holds the criteria for one search: a patient ID, an optional date range and modality, a result
 * scope, the node to query, and a list of UIDs that each carry their own scope. It renders them as
 * one find XML element through toXML. Both constructors call init, which creates the UID list and
 * the UID-to-scope map and sets the defaults: STUDY scope, not synchronous, no additional data.
 * Every addRequestedUID overload ends in the three-argument one, which updates the list and the
 * map together. The string setters for scope, compression and additional data fall back to
 * defaults instead of throwing.
 */
package imageserver.model;

import imageserver.util.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description provides the values to be used to search data on local or remote nodes.
 *
 */
public class ImageServerFindDescription {
    /**
     * Unset compression is reported as NONE by getCompression, and the string setter maps unknown
     * names to NONE too.
     */
    public enum Compression {NONE, GZIP}
    
    public enum Scope {
        PATIENT, STUDY, SERIES, INSTANCE, COLLECTION;
        
        /**
         * Matches case-insensitively and falls back to STUDY, so "series" gives SERIES while null,
         * "" or "foo" give STUDY.
         */
        public static Scope getScope(String scope) {
            Scope currentScope = Scope.STUDY;
            // The null test must come first because the later equals calls would throw on a null
            // argument.
            if (scope == null || scope.equals("") || scope.equalsIgnoreCase("STUDY")) {
                currentScope = STUDY;
            } else if (scope.equalsIgnoreCase("PATIENT")) {
                currentScope = PATIENT;
            } else if (scope.equalsIgnoreCase("SERIES")) {
                currentScope = SERIES;
            } else if (scope.equalsIgnoreCase("INSTANCE")) {
                currentScope = INSTANCE;
            } else if (scope.equalsIgnoreCase("COLLECTION")) {
                currentScope = COLLECTION;
            }
            return currentScope;
        }
    };

    private String patientID = null;
    private Date startDate = null;     // may be null
    private Date endDate = null;       // may be null
    private String modality = null;    // may be null
    private ImageServerFindDescription.Scope resultScope = null;
    /**
     * Must be set before toXML is called, since toXML calls getName on it with no null check.
     */
    private ImageServerNodeDescription isnd = null;  // cannot be null
    /**
     * Keeps insertion order and accepts repeats. Because uidScope is keyed by UID, adding "1.2" as
     * SERIES and then as STUDY leaves two list entries, and both are written with scope STUDY.
     */
    private List<String> uids = null;
    private HashMap<String,ImageServerFindDescription.Scope> uidScope = null;
    private String implementation;
    private boolean synchronous;
    /**
     * Stays null until a setter runs; readers should use getCompression, which turns null into
     * NONE.
     */
    private Compression compression;
    private boolean additionalData;

    /**
     * Creates a description with no patient ID specified.
     */
    public ImageServerFindDescription() {
        // Both constructors depend on init to create the collections; without it addRequestedUID
        // would throw a NullPointerException.
        init();
    }
    
    /**
     * Create a new findDescription with the minimum required patient ID value.
     * 
     * @param patientID
     */
    public ImageServerFindDescription(String patientID) {
        this.patientID = patientID;
        init();
    }
    
    /**
     * Initializer used by the different constructors
     */
    private void init(){
        uids = new ArrayList<String>();
        uidScope = new HashMap<String, ImageServerFindDescription.Scope>();
        synchronous = false;
        resultScope = Scope.STUDY;
        additionalData = false;
    }
    
    public String getPatientID() {
        return patientID;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getModality() {
        return modality;
    }
    /**
     * Returns the live list, so changes made by a caller show up in later toXML output.
     */
    public List<String> getRequestedUIDs() {
        return uids;
    }
    
    public Map<String,ImageServerFindDescription.Scope> getRequestedUIDAndScope(){
        return uidScope;
    }

    public ImageServerNodeDescription getNodeDescription() {
        return isnd;
    }

    /**
     * Patient ID setter allowing null value.
     * 
     * @param pID
     */
    public void setPatientID(String pID) {
        this.patientID = pID;
    }

    public void setStartDate(Date sDate) {
        this.startDate = sDate;
    }

    public void setEndDate(Date eDate) {
        this.endDate = eDate;
    }

    public void setModality(String mod) {
        this.modality = mod;
    }

    public void setNodeDescription(ImageServerNodeDescription x) {
        this.isnd = x;
    }

    public void addRequestedUID(String uid) {
        addRequestedUID(uid, Scope.STUDY);
    }
    
    /**
     * The scope text goes through Scope.getScope, so misspelled or empty text silently becomes
     * STUDY.
     */
    public void addRequestedUID(String uid, String scope) {
        addRequestedUID(uid, Scope.getScope(scope));
    }

    public void addRequestedUID(String uid, ImageServerFindDescription.Scope sc) {
        // A null UID is dropped, so neither the list nor the map ever holds a null key.
        if (uid != null){
            uids.add(uid);
            uidScope.put(uid, sc);
        }
    }
    
    /**
     * Returns null for a UID that was never added.
     */
    public Scope getUIDScope(String uid){
        return uidScope.get(uid);
    }
    
    /**
     * Return the XML representation of this object.
     * 
     * @return string containing the XML
     */
    public String toXML() {
        // Modality is written only when non-empty. Dates are written only when non-null and are
        // formatted by DateTimeFormatter.toDateString.
        String xmlString = "<find patientID=\"" + this.patientID + "\"";
        if (modality != null && ! modality.equals("") ){
            xmlString += " modality=\"" + modality + "\"";
        }
        if (startDate!= null) {
        	xmlString += " startDate=\"" + DateTimeFormatter.toDateString(startDate) + "\"";
        }
        if (endDate != null) {
        	xmlString += " endDate=\"" + DateTimeFormatter.toDateString(endDate) + "\"";
        }
        xmlString += " node=\"" + getNodeDescription().getName() + "\"";
        xmlString += " scope=\"" + resultScope + "\"";
        xmlString += " compression=\"" + this.getCompression() + "\"";
        xmlString += " additionalData=\"" + isAdditionalData() + "\"";
        
        if (uids.size() > 0) {
        	xmlString += " >";
        	for (String uid : uids){
        		// The key is written trimmed, but the scope lookup uses the untrimmed uid because
        		// that is the map key; a null implementation is written as an empty string.
        		xmlString += " \n <image key=\"" + uid.trim() + "\" implementation=\"" + (this.implementation==null?"":this.implementation) + "\"" + 
                " scope=\"" + this.getUIDScope(uid) + "\"" + " />";
        	}
       		xmlString += "\n</find>\n";
        } else {
        	xmlString += "/>\n";
        }
    	
        return xmlString;
    }
    
    public String getImplementation() {
        return implementation;
    }

    public void setImplementation(String implementation) {
        this.implementation = implementation;
    }

    public void setSynchronous(boolean b) {
        this.synchronous = b; 
    }

    public boolean isSynchronous() {
        return this.synchronous;
    }
    
    public Scope getResultScope() {
        return resultScope;
    }
    
    public void setResultScope(ImageServerFindDescription.Scope scope) {
        this.resultScope = scope;
    }

    public void setCompression(Compression c) {
        this.compression = c;
    }
    
    /**
     * Enum.valueOf needs the exact constant name. A null argument or an unknown name such as
     * "gzip" throws, and the catch maps both to NONE.
     */
    public void setCompression(String comp) {
        try {
            this.compression = Compression.valueOf(comp);
        } catch (Exception e) {
            this.compression = Compression.NONE;
        }
    }
    
    public Compression getCompression() {
        return (this.compression == null ? Compression.NONE : this.compression);
    }

    /**
     * Sets the result scope from its name; unrecognized or missing values default to STUDY.
     *
     * @param scope
     */
    public void setResultScope(String scope) {
        // Each test runs on its own, and only a case-insensitive match of a constant name replaces
        // the STUDY default, so null and unknown text both give STUDY.
        Scope parsedScope = Scope.STUDY;
        if (scope != null && scope.equalsIgnoreCase(Scope.PATIENT.toString())) {
            parsedScope = Scope.PATIENT;
        }
        if (scope != null && scope.equalsIgnoreCase(Scope.SERIES.toString())) {
            parsedScope = Scope.SERIES;
        }
        if (scope != null && scope.equalsIgnoreCase(Scope.INSTANCE.toString())) {
            parsedScope = Scope.INSTANCE;
        }
        if (scope != null && scope.equalsIgnoreCase(Scope.COLLECTION.toString())) {
            parsedScope = Scope.COLLECTION;
        }
        setResultScope(parsedScope);
    }

    /**
     * @return the additionalData
     */
    public boolean isAdditionalData() {
        return additionalData;
    }

    /**
     * @param additionalData the additionalData to set
     */
    public void setAdditionalData(boolean additionalData) {
        this.additionalData = additionalData;
    }
    
    /**
     * Use with care : default to false if value is not recognized
     * @param value
     */
    public void setAdditionalData(String value) {
        // Only "true" or "y", in any case, turn the flag on; "yes", "1", null and "" all leave it
        // false.
        if (value == null || value.equals("")) {
            additionalData = false;
        } else {            
            if (value.equalsIgnoreCase("TRUE") || value.equalsIgnoreCase("Y")) {
                this.additionalData = true;
            } else {
                this.additionalData = false;
            }
        }
    }
    

}
