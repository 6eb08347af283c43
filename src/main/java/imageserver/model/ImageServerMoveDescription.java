/*
 * Describes one move: a source node, a username, implementation names, a compression, target
 * nodes, target image keys that each carry a scope string, and named parameters. It renders all of
 * this as XML under an element name the caller chooses, either move or request. The adders skip
 * entries already present, and the image adder and remover keep the image list and its scope map
 * in step. clone gives the copy its own four collections, so the copy can be edited without
 * touching the source.
 */
package imageserver.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class ImageServerMoveDescription implements Cloneable{
    
    /**
     * An unset compression is reported as ZIP, but an unparsable string sets NONE.
     */
    public enum Compression {NONE, ZIP}
    
    private ArrayList<String> targetNodes = new ArrayList<String>();
    private ArrayList<String> targetImages = new ArrayList<String>();
    private HashMap<String,String> targetImageScope = new HashMap<String,String>();
    private String fromNode = null;
    private Hashtable<String, String> params = new Hashtable<String, String>();
    private String username;
    private String implementation;
    private String targetImplementation;
    private Compression compression;

    public ImageServerMoveDescription(String fromNode) {
        this.fromNode = fromNode;
    }
    public ArrayList<String> getTargetNodes() {
        return targetNodes;
    }

    public ArrayList<String> getTargetImages() {
        return targetImages;
    }

    public String getFromNode() {
        return fromNode;
    }

    public String getParameter(String name) {
        return this.params.get(name);
    }

    public void addTargetNode(String x) {
        // Repeats are skipped using equals, so each node name appears once and keeps its first
        // position.
        if (!this.targetNodes.contains(x))
            this.targetNodes.add(x); 
    }

    public void addTargetImage(String x) {
        // The default scope is stored as the string "STUDY", the enum constant's name.
        addTargetImage(x, ImageServerFindDescription.Scope.STUDY.toString());
    }

    public void addTargetImage(String key, String scope) {
        // For a repeated key the first scope wins: adding "1.2" as SERIES and then as STUDY keeps
        // SERIES. The find description does the opposite and keeps the last scope.
        if (!this.targetImages.contains(key)){
            this.targetImages.add(key);
            this.targetImageScope.put(key, scope);
        }
        
    }

    public void removeTargetNode(String x) {
        this.targetNodes.remove(x);
    }

    public void removeTargetImage(String x) {
        this.targetImages.remove(x);
        this.targetImageScope.remove(x);
    }
    
    public void setFromNode(String x) {
        this.fromNode = x; 
    }
    
    public void addParameter(String name, String value) {
        if (this.params.containsKey(name)) {
            this.params.remove(name);
        }
        this.params.put(name, value);
    }
    
    public void setUsername(String username) {
        this.username = username;
    }
    
    public void setCompression(Compression x) {
        this.compression = x;
    }
    
    public Compression getCompression() {
        return (this.compression == null ? Compression.ZIP : this.compression);
    }
    
    public String getUsername() {
        return username;
    }

    /**
     * Return the XML representation of this object for Request Format.
     * 
     * @return string containing the XML
     */
    public String toXMLReqString() {
        return toXML("request");
    }

    /**
     * Return the XML representation of this object.
     * 
     * @return string containing the XML
     */
    public String toXML() {
        return toXML("move");
    }
    
    public String toXML(String element) {

        // A null targetImplementation is written as empty, and compression goes through
        // getCompression, so an unset value appears as ZIP.
        StringBuffer sb = new StringBuffer("<" + element + " fromPACSNode=\"" + fromNode + "\" userid=\"" + username + "\"" + 
                " implementation=\"" + implementation + "\"" + " targetImplementation=\"" + (targetImplementation==null?"":targetImplementation) + "\"" +
                " compression=\"" + getCompression().toString() + "\"" + ">\n");

        // Children are written in a fixed order: target nodes in list order, then images with
        // their stored scopes, then parameters in the Hashtable's key order, which is not
        // insertion order.
        int n = targetNodes.size();
        for (int loop=0; loop < n; loop ++) {
            sb.append("  <targetNode toPACSNode=\"" + targetNodes.get(loop) + "\"/>\n");
        }

        n = targetImages.size();
        for (int loop=0; loop < n; loop ++) {
            String key = targetImages.get(loop);
            String scope = targetImageScope.get(key);
            sb.append("  <image key=\"").append(key).append("\"");
            sb.append(" scope=\"").append(scope).append("\"");
            sb.append("/>\n");
        }
        for (String pname : params.keySet()) {
            String pval = params.get(pname);
            sb.append("  <param name=\"").append(pname).append("\" value=\"").append(pval).append("\"/>\n");
        }
        sb.append("</" + element + ">\n");
        return sb.toString();
    }

    public Object clone() throws CloneNotSupportedException{
        // super.clone copies the fields shallowly, so each collection is then cloned to give the
        // copy its own containers. Without that, the copy and the source would share the same
        // lists and maps. The String elements are shared but cannot be changed.
        ImageServerMoveDescription copy = (ImageServerMoveDescription)super.clone();
        
        copy.params = (Hashtable<String, String>) params.clone();
        copy.targetImages = (ArrayList<String>) targetImages.clone();
        copy.targetNodes = (ArrayList<String>) targetNodes.clone();
        copy.targetImageScope = (HashMap<String, String>) targetImageScope.clone();
        return copy;
    }
    /**
     * @return the params
     */
    public Hashtable<String, String> getParameters() {
        // Returns the live table; ImageServerFindMoveDescription.setMoveDescriptionAsFind keeps
        // this same object.
        return params;
    }

    /**
     * @return the implementation
     */
    public String getImplementation() {
        return implementation;
    }

    /**
     * @param implementation the implementation to set
     */
    public void setImplementation(String implementation) {
        this.implementation = implementation;
    }
    /**
     * @param moveTargetImpl
     */
    public void setTargetImplementation(String moveTargetImpl) {
        this.targetImplementation = moveTargetImpl;
    }
    public String getTargetImplementation(){
        return this.targetImplementation;
    }
    /**
     * Return the scope associated with the given key
     * 
     * @param key
     */
    public String getImageKeyScope(String key) {
        // Returns null for a key that was never added or has been removed.
        return targetImageScope.get(key);
    }
    public void setCompression(String value) {
        // valueOf needs the exact name, so "zip" or null lead to NONE, not to the ZIP default.
        try {
            this.compression = Compression.valueOf(value);
        } catch (Exception e) {
            this.compression = Compression.NONE;
        }
    }
}
