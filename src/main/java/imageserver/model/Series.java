/*
 * Holds one imaging series with its owning Study, a set of ImageInstance children, attached
 * AssociatedData and a free-form string parameter map. toXMLStart, the child elements and toXMLEnd
 * are joined into a series element, either built as one String or written straight to an
 * OutputStream. The scope argument decides whether instances are included, while associated data
 * is emitted whenever the list is non-null and non-empty. The instance set, data list and
 * parameter map start null and are created on first add. Ordering and equality both rest on
 * compareTo, which compares IUID, description and number only when both sides have a value, so
 * hashCode returns a constant.
 */
package imageserver.model;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Series implements Serializable, Comparable, AssociatedDataLinkable {

    /**
     * Starts with a newline and four spaces so the closing tag lines up with the "    <series"
     * opening written by toXMLStart.
     */
    private static final String END_SERIES = "\n    </series>";
    private static final String CLOSED_ANGLE = " />";
    private static final String NEWLINE = "\n";
    private static final String OPEN_ANGLE = " >";

    private static final long serialVersionUID = -3370265573398814695L;
    public static final String PARAM_PACS = "seriesPacs";
    
    /**
     * Values a caller may pass to setImageType; the setter stores any string without checking it
     * against these.
     */
    public static final String IMAGE_TYPE_DICOM = "DICOM";
    public static final String IMAGE_TYPE_ANALYZE = "ANALYZE";

    private Integer id;
    private String seriesIUID;
    private String seriesNumber;
    private String modality;
    private String imageType;
    /**
     * Stored as given; nothing in this class keeps it in step with the size of imageInstances.
     */
    private Integer numInstances;
    private Date createdTime;
    private Date updatedTime;
    private String filePath;
    private Study study;
    /**
     * Null until addInstance or setImageInstances runs; both toXML methods check for null and
     * empty before iterating.
     */
    private Set<ImageInstance> imageInstances;
    private List<AssociatedData> associatedData;
    /**
     * Null until the first addParameter; getParameters returns this same map (or null), so a
     * caller's changes to it show here.
     */
    private Map<String,String> params;
    private String bodyPart;
    private String sequenceName;
    private String contrast;
    private String scanningSequence;
    private String mrAcquisitionType;
    private String description;

    
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public String getModality() {
        return modality;
    }

    public void setModality(String modality) {
        this.modality = modality;
    }

    public Integer getNumInstances() {
        return numInstances;
    }

    public void setNumInstances(Integer numInstances) {
        this.numInstances = numInstances;
    }

    public String getSeriesIUID() {
        return seriesIUID;
    }

    public void setSeriesIUID(String seriesIUID) {
        this.seriesIUID = seriesIUID;
    }

    public String getSeriesNumber() {
        return seriesNumber;
    }

    public void setSeriesNumber(String seriesNumber) {
        this.seriesNumber = seriesNumber;
    }

    public Date getUpdateTime() {
        return updatedTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updatedTime = updateTime;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    

    public String getBodyPart() {
        return bodyPart;
    }
    
    public void setBodyPart(String seriesBodyPart) {
        this.bodyPart = seriesBodyPart;
    }
    public String getContrast() {
        return contrast;
    }
    
    public void setContrast(String contrast) {
        this.contrast = contrast;
    }
    
    public String getMrAcquisitionType() {
        return mrAcquisitionType;
    }
    
    public void setMrAcquisitionType(String mrAcquisitionType) {
        this.mrAcquisitionType = mrAcquisitionType;
    }
    
    public String getScanningSequence() {
        return scanningSequence;
    }
    
    public void setScanningSequence(String scanningSequence) {
        this.scanningSequence = scanningSequence;
    }
    
    public String getSequenceName() {
        return sequenceName;
    }
   
    public void setSequenceName(String sequenceName) {
        this.sequenceName = sequenceName;
    }
    
  
    public String getImageType() {
        return imageType;
    }

    public void setImageType(String imageType) {
        this.imageType = imageType;
    }

    public Study getStudy() {
        return study;
    }

    public void setStudy(Study s) {
        this.study = s;
    }

    public Set<ImageInstance> getImageInstances() {
        return imageInstances;
    }

    public void setImageInstances(Set<ImageInstance> imageInstances) {
        this.imageInstances = imageInstances;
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
     * Creates the map on first use; a repeated name replaces the earlier value, because
     * HashMap.put overwrites.
     */
    public void addParameter(String name, String value) {
        if (params == null) {
           params = new HashMap<String, String>();
        }
        params.put(name, value);
    }

    /**
     * Returns null both when no parameter was ever added and when the name is absent, so a caller
     * cannot tell the two cases apart.
     */
    public String getParameter(String paramName) {
        if (params == null) {
           return null;
        }
        return params.get(paramName);
    }

   public Map<String,String> getParameters() {
        return this.params;
    }

    public void setParameters(Map<String, String> params) {
        this.params = params;
    }

    /**
     * Creates the set lazily. Because it is a HashSet, an instance equal to one already held (as
     * judged by ImageInstance's equals and hashCode) is not stored twice, and toXML visits
     * instances in hash order, not in the order they were added.
     */
    public void addInstance(ImageInstance curInstance)
    {
        if (imageInstances == null)
        {
            imageInstances = new HashSet<ImageInstance>();
        }
        imageInstances.add(curInstance);
    }

    /**
     * Defaults to SERIES scope, which leaves out image instances but still includes associated
     * data.
     */
    public String toXML(){
        return toXML(ImageServerFindDescription.Scope.SERIES);
    }

    /**
     * Builds only the opening tag, ending in " >", so it must be followed by any children and then
     * toXMLEnd. filePath, modality, iuid, seriesNo and imageType are XML-escaped, while
     * description, bodyPart, sequenceName, contrast, scanningSeq and mrAcquisitionType are
     * URL-encoded in UTF-8; for example a description "T1 AX & FS" becomes "T1+AX+%26+FS". A null
     * field becomes an empty attribute.
     */
    public String toXMLStart(){
        String result = "    <series filePath=\"" + (getFilePath()==null? "" : escapeXml(getFilePath()));
        result += "\" modality=\"" + (getModality()==null? "" : escapeXml(getModality()));
        result += "\" iuid=\"" + (getSeriesIUID()==null? "" : escapeXml(getSeriesIUID()));
        result += "\" seriesNo=\"" + (getSeriesNumber()==null? "" : escapeXml(getSeriesNumber()));
        // Dates go in through Date.toString and the numbers through their string form, neither one
        // escaped.
        result += "\" createdTime=\"" + (getCreatedTime()==null? "" : getCreatedTime());
        result += "\" id=\"" + (getId()==null? "" : getId());
        result += "\" description=\"" + (getDescription()==null? "" : encode(getDescription()));
        result += "\" bodyPart=\"" + (getBodyPart()==null? "" : encode(getBodyPart()));
        result += "\" sequenceName=\"" + (getSequenceName()==null? "" : encode(getSequenceName()));
        result += "\" contrast=\"" + (getContrast()==null? "" : encode(getContrast()));
        result += "\" scanningSeq=\"" + (getScanningSequence()==null? "" : encode(getScanningSequence()));
        result += "\" mrAcquisitionType=\"" + (getMrAcquisitionType()==null? "" : encode(getMrAcquisitionType()));
        result += "\" numInstances=\"" + (getNumInstances()==null? "" : getNumInstances());
        result += "\" updatedTime=\"" + (getUpdateTime()==null? "" : getUpdateTime());
        result += "\" imageType=\"" + (getImageType()==null? "" : escapeXml(getImageType()));
        result += "\" >";

        return result;
    }

    /**
     * The closing tag carries its own leading newline, so callers append it directly after the
     * last child.
     */
    public String toXMLEnd(){
      return END_SERIES;
    }

    /**
     * Each child element follows a newline; instances get six spaces of indent, associated data
     * none. With INSTANCE scope, a series holding two instances and one associated data item gives
     * the start tag, two instance lines, one data line and the closing tag.
     */
    public String toXML(ImageServerFindDescription.Scope scope){
        String result = toXMLStart();
        
        // Only INSTANCE scope emits instances; SERIES or any other scope skips them even when the
        // set has entries.
        if (scope==ImageServerFindDescription.Scope.INSTANCE
            && (imageInstances != null && imageInstances.size()>0)){
            for (ImageInstance i : imageInstances){
                result += NEWLINE + "      ";
                result += i.toXML();
            }
            
        }
        
        // Associated data is appended for every scope, after any instances.
        if (null != getAssociatedData()
         	   && getAssociatedData().size()>0) {
         	   for (AssociatedData ad : getAssociatedData()){
         		  result += NEWLINE; 
         	       result += ad.toXML();
         	   }
        }
        
        result += toXMLEnd();
        return result;
    }
    
    
    /**
     * Writes the same content as toXML(scope) piece by piece rather than building one String, and
     * lets each ImageInstance write itself into out. Text becomes bytes through getBytes(), which
     * uses the platform default charset. An IOException from out propagates at once, so the
     * element may be left partly written.
     */
    public void toXML(ImageServerFindDescription.Scope scope, OutputStream out) throws IOException {
        out.write(toXMLStart().getBytes());
        
        if (scope==ImageServerFindDescription.Scope.INSTANCE
         	 && (imageInstances != null && imageInstances.size()>0)) {
         	for (ImageInstance i : imageInstances){
         		out.write(NEWLINE.getBytes());
         		out.write("      ".getBytes());
         	    i.toXML(out);
         	}
         }
        
        if (null != getAssociatedData()
         	   && getAssociatedData().size()>0) {
         	   for (AssociatedData ad : getAssociatedData()){
         		out.write(NEWLINE.getBytes()); 
         		out.write(ad.toXML().getBytes());
         	   }
        }
        
             	
             	// The closing tag goes last, after all children have been written.
             	out.write(toXMLEnd().getBytes());
    }
    

    @Override
    public String toString(){
    	// Debug form listing the same fields as toXMLStart, with no escaping or encoding; unset
    	// values print as null.
    	return "Series[filePath=" + getFilePath() + ",modality=" + getModality() + ",iuid=" + getSeriesIUID() + ",seriesNo=" + getSeriesNumber() + ",createdTime=" + getCreatedTime() + ",id=" + getId() + "," 
                  	  + "description=" + getDescription() 
                  	  +",bodyPart=" + getBodyPart() 
                  	  +",sequenceName=" + getSequenceName() +",contrast=" + getContrast() +",scanningSeq=" + getScanningSequence() +",mrAcquisitionType=" + getMrAcquisitionType()
                  	  + ",numInstances=" + getNumInstances() + ",updatedTime=" + getUpdateTime() + ",imageType=" + getImageType() +  "]";
    }


    /**
     * Compares two Series objects for ordering by series IUID, then description, then series number;
     * a field is only compared when it is non-empty on both sides.
     *
     * @param o
     *          the Object to be compared.
     *
     * @return a 0 indicates no difference, a positive value indicates that this instance is greater
     *       than <code>o</code>, a negative value indicates that this instance is less than
     *       <code>o</code>.
     */
    @Override
    public int compareTo(Object o){
        // o must be a Series; any other type makes this cast throw ClassCastException.
        Series ser = (Series)o;

        int diff = 0;

        // Example: if this IUID is "1.2" and the other's is "", this step is skipped, diff stays 0
        // and the descriptions decide the order.
        if (this.getSeriesIUID()!=null && !this.getSeriesIUID().equals("") && ser.getSeriesIUID()!=null && !ser.getSeriesIUID().equals("")){
            diff = this.getSeriesIUID().compareTo(ser.getSeriesIUID());
        }
        if (diff != 0){
            return diff;
        }

        if (this.getDescription()!=null && !this.getDescription().equals("") && ser.getDescription() !=null && !ser.getDescription().equals("")){
            diff = this.getDescription().compareTo(ser.getDescription());
        }
        if (diff != 0){
            return diff;
        }

        // Series numbers are compared as strings, so "10" sorts before "9".
        if(this.getSeriesNumber()!=null && !this.getSeriesNumber().equals("") && ser.getSeriesNumber() !=null && !ser.getSeriesNumber().equals("")){
           diff = this.getSeriesNumber().compareTo(ser.getSeriesNumber());
        }
        if (diff != 0){
            return diff;
        }

        // Reached only with diff 0: every field pair compared equal or was skipped, so two series
        // with no IUID, description or number compare as equal.
        return diff;
    }

    /**
     * Determines if the Series object "equals" another object passed into this ojbect.
     *
     * @param o
     *          the Object to be compared.
     *
     * @return a boolean that indicates whether this instance "equals" <code>o</code> based on the
     *       comparison rules.
     */
    @Override
    public boolean equals(Object o){
        // Apart from null, equality is exactly compareTo returning 0, so it follows the same rule
        // of skipping empty fields; an argument that is not a Series reaches the cast in
        // compareTo.
        if (o == null){
            return false;
        }

        return (this.compareTo(o) == 0);
    }

    /**
     * Return the hashCode.
     *
     * @return the hashCode.
     */
    @Override
    public int hashCode(){
        // equals skips a field that is empty on either side, so a series with no IUID equals one
        // with the same description and any IUID. No field can take part in the hash without
        // giving such equal series different hashes, so every series hashes alike.
        return 17;
    }
    
    /**
     * URL-encodes with UTF-8, which every Java platform must support, so the catch branch is not
     * expected to run; if it did, null would be returned. Null input gives null.
     */
    private static String encode(String text) {
    		if (text == null) {
    			return null;
    		}
    		try {
    			
    			return URLEncoder.encode(text, "UTF-8");
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		}
    		return null;
    	}

    /**
     * Replaces the five XML special characters with entities, so a"b<c becomes a&quot;b&lt;c. text
     * must be non-null; each caller checks for null before calling.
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

	public void load() {
	}

	@Override
	public synchronized void addAssociatedData(AssociatedData ad){
		if (associatedData == null)
			associatedData = new ArrayList<AssociatedData>();
		associatedData.add(ad);
	}
}
