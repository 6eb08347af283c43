/*
 * Combines the criteria of a find with those of a move. The find side holds the patient, dates,
 * modality, requested UIDs, result scope and node description. The move side holds the source
 * node, target nodes and images, named parameters, username and the two implementation names.
 * toFindDescription and toMoveDescription split this into the two separate description types, and
 * setMoveDescriptionAsFind fills it from an existing move description. toXML and toXMLReqString
 * render only part of the state.
 */
package imageserver.model;

import imageserver.util.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class ImageServerFindMoveDescription {

    private String patientID = null;
    private Date startDate = null;     // may be null
    private Date endDate = null;       // may be null
    private String modality = null;    // may be null
    /**
     * addRequestedUID adds without checks, so nulls and duplicates can sit here. toFindDescription
     * later drops the nulls because the find side ignores them.
     */
    private List<String> requestedUID = new ArrayList<String>();
    private ImageServerNodeDescription isnd = null;
    /**
     * Unlike ImageServerMoveDescription, this list accepts duplicate node names.
     */
    private ArrayList<String> targetNodes = new ArrayList<String>();
    private ArrayList<String> targetImages = new ArrayList<String>();
    private String fromNode = null;
    /**
     * A Hashtable rejects null names and values, so addParameter with either null throws a
     * NullPointerException.
     */
    private Hashtable<String, String> params = new Hashtable<String, String>();
    private String username;
    private String moveImplementation;
    private String findImplementation;
    /**
     * Held as free text and parsed only in toFindDescription, where null or unknown text becomes
     * STUDY.
     */
    private String resultScope;

    public ImageServerFindMoveDescription(String patientID) {
        this.patientID = patientID;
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

    public List<String> getRequestedUID() {
        return requestedUID;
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

    public void addRequestedUID(String uid) {
        requestedUID.add(uid);
    }

    public void setNodeDescription(ImageServerNodeDescription x) {
        this.isnd = x;
    }
    
    
    
    /**
     * Returns the live list. After setMoveDescriptionAsFind, this is the same list object the move
     * description holds, so an edit through either one is visible in both.
     */
    public ArrayList<String> getTargetNodes() {
        return targetNodes;
    }

    public ArrayList<String> getTargetImages() {
        return targetImages;
    }

    public String getFromNode() {
        return fromNode;
    }

    /**
     * Returns null for a name that was never added.
     */
    public String getParameter(String name) {
        return this.params.get(name);
    }

    public void addTargetImage(String x) {
        this.targetImages.add(x);
    }

    public void addTargetNode(String x) {
        this.targetNodes.add(x); 
    }

    public void removeTargetNode(String x) {
        this.targetNodes.remove(x);
    }

    public void removeTargetImage(String x) {
        this.targetImages.remove(x);
    }
    
    public void setFromNode(String x) {
        this.fromNode = x; 
    }
    
    public void addParameter(String name, String value) {
        // A second call with the same name replaces the earlier value, so each name keeps one
        // value.
        if (this.params.containsKey(name)) {
            this.params.remove(name);
        }
        this.params.put(name, value);
    }
    
    public void setUsername(String username) {
        this.username = username;
    }
    
    public String getUsername() {
        return username;
    }
    
    /**
     * Return the XML representation of this object.
     * 
     * @return string containing the XML
     */
    public String toXML() {
        // The node attribute comes from fromNode, not from the node description; patientID and
        // fromNode are always written. The optional attributes that follow appear only when set.
        String xmlString = "<findMove patientID=\"" + this.patientID;
        xmlString += "\" node=\"" + fromNode + "\"";
        if (modality != null && ! modality.equals("") ){
            xmlString += " modality=\"" + modality + "\"";
        }
        if (startDate != null && ! startDate.equals("")) {
            xmlString += " startDate=\"" + DateTimeFormatter.toDateString(startDate) + "\"";
        }
        if (endDate != null && ! endDate.equals("")) {
            xmlString += " endDate=\"" + DateTimeFormatter.toDateString(endDate) + "\"";
        }
        if (username != null && ! username.equals("")) {
            xmlString += " username=\"" + username + "\"";
        }
        if (this.resultScope != null && !resultScope.equals("")){
            xmlString += " scope=\"" + resultScope + "\"";
        }
        // The element always has an opening and a closing tag, with one targetNode child per list
        // entry. Target images, requested UIDs and parameters are not written.
        xmlString += ">\n";
        for (String target : targetNodes) {
            xmlString += "    <targetNode toPACSNode=\"" + target + "\"/>\n";
        }
        xmlString += "</findMove>";
        return xmlString;
    }

    /**
     * Return the XML representation of this object for Request Format.
     * 
     * @return string containing the XML
     */
    public String toXMLReqString() {
        // Carries only the source node and username; every other field is left out of this form.
        return "<request fromPACSNode=\"" + fromNode + "\" userid=\"" + username + "\"></request>";
    }
    
    /**
     * Builds new collections, so later edits to the returned find description do not reach this
     * object. Each requested UID gets the default STUDY scope, and the result scope string is
     * parsed there.
     */
    public ImageServerFindDescription toFindDescription(){
        ImageServerFindDescription fd = new ImageServerFindDescription(getPatientID());
        fd.setEndDate(this.getEndDate());
        fd.setModality(this.getModality());
        fd.setNodeDescription(getNodeDescription());
        fd.setPatientID(getPatientID());
        for ( String id : requestedUID) {
            fd.addRequestedUID(id);
        }
        fd.setStartDate(getStartDate());
        fd.setResultScope(getResultScope());
        fd.setImplementation(getFindImplementation());
        return fd;
    }

    public ImageServerMoveDescription toMoveDescription(){
        // The move description's adders skip repeats, so targets [A, A, B] arrive as [A, B], and
        // each target image gets STUDY scope. Parameters are copied name by name into the new
        // object's own table.
        ImageServerMoveDescription md = new ImageServerMoveDescription(getFromNode());
        
        md.setImplementation(getMoveImplementation());
        md.setFromNode(getFromNode());
        md.setUsername(getUsername());
        for (String target : targetNodes) {
            md.addTargetNode(target);
        }
        for (String image : targetImages) {
            md.addTargetImage(image);
        }
        for (String name : params.keySet()) {
            md.addParameter(name, params.get(name));
        }
        return md;
    }

    /**
     * @return the moveImplementation
     */
    public String getMoveImplementation() {
        return moveImplementation;
    }

    /**
     * @return the findImplementation
     */
    public String getFindImplementation() {
        return findImplementation;
    }
    
    /**
     * Set some elements from MoveDescription object.
     * 
     * @param mdesc source move description where some elements are used to configure the instance.
     */
    public void setMoveDescriptionAsFind(ImageServerMoveDescription mdesc) {
        // Appends the move's target images to any requested UIDs already present. The parameter
        // table and the target-node list are taken over as the same objects rather than copies,
        // while this object's own target images are left unchanged.
        setFromNode(mdesc.getFromNode());
        for(String img : mdesc.getTargetImages()) {
            addRequestedUID(img);
        }
        this.moveImplementation = mdesc.getImplementation();
        this.params = mdesc.getParameters();
        this.targetNodes = mdesc.getTargetNodes();
    }

    /**
     * @param findImplementation the findImplementation to set
     */
    public void setFindImplementation(String findImplementation) {
        this.findImplementation = findImplementation;
    }

    public void setResultScope(String scope) {
        this.resultScope = scope;
    }
    public String getResultScope(){
        return this.resultScope;
    }
}
