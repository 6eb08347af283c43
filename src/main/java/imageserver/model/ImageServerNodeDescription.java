package imageserver.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import imageserver.model.ImageServerFindDescription.Scope;

/**
 * This class represents a standalone image archive
 * - PACS or network drive
 */
public class ImageServerNodeDescription implements Serializable {
	private static final long serialVersionUID = 6340438263863202874L;

	/**
	 * All available query parameters in one place!
	 */
	public static enum QueryParameters {
		PATIENT_MRN,
		PATIENT_NAME,
		PATIENT_SEX,
		STUDY_DATE, 
		STUDY_UID,
		SERIES_UID,
		MODALITY,
		STUDY_BEGIN_DATE, 
		STUDY_END_DATE,
		BODY_PART,
		SCOPE;
		
		
		// ensures that this is actually an instance of QueryParameters constants
		public static QueryParameters getParameter( String stringName ) {
			// Enum.valueOf needs the exact constant name. An unknown name throws
			// IllegalArgumentException and null throws NullPointerException.
			return Enum.valueOf(QueryParameters.class, stringName);
		}
	}	
  /**
   * These are distinct String instances, so compare them with equals rather than ==.
   */
  public static final String IMAGE_FIND = new String("find");
  public static final String IMAGE_MOVE = new String("move");
  public static final String IMAGE_ECHO = new String("echo");
  public static final String IMAGE_STORE = new String("store");

  private String nodeName = null;
  private String displayName = null;
  private String ipAddress = null;
  private String aeTitle = null;
  private String askingAETitle = null;
  private String url = null;
  private List<ImageServerNodeCapability> capabilities = new ArrayList<ImageServerNodeCapability>();
  private List<String> requiredQueryParams = new ArrayList<String>();
  private List<String> supportedQueryParams = new ArrayList<String>();
  private HashSet<NodeAwareness> nodeawareness = new HashSet<NodeAwareness>();
  int port = 0;
  private int concurrency;
  private String retry;
  private String cluster;
  private Scope supportedMoveScope;

  private boolean writeProtected = false;
  
  /**
   * constructor for DICOM nodes
   * node name and display name will be the same
   * @param name
   * @param ipAddress
   * @param port
   * @param aeTitle
   * @param askingAETitle
   * @param url
   */
  public ImageServerNodeDescription(String name, String ipAddress, int port, String aeTitle, String askingAETitle, String url){
	  // Display name is set to the node name.
	  this(name,name,ipAddress,port,aeTitle,askingAETitle,url);
  }

  /**
   * Generic constructor
   * @param name
   * @param displayName
   * @param ipAddress
   * @param port
   * @param aeTitle
   * @param askingAETitle
   * @param url
   */
  public ImageServerNodeDescription(String name, String displayName, String ipAddress, int port, String aeTitle, String askingAETitle, String url) {
    this.nodeName = name;
    this.displayName = displayName;
    this.ipAddress = ipAddress;
    this.port = port;
    this.aeTitle = aeTitle;
    this.askingAETitle = askingAETitle;
    this.url = url;
    this.concurrency = 1;
    this.retry = "";
  }


  /**
   * Leaves concurrency at 0 and retry null. The other constructors set 1 and an empty string.
   */
  public ImageServerNodeDescription(String name) {
	    this.nodeName = name;
  }
  
  public String getName() {
    return nodeName;
  }

  public String getIPAddress() {
    return ipAddress;
  }

  public String getAETitle() {
    return aeTitle;
  }

public String getAskingAETitle() {
	  return askingAETitle;
}

  public String getURL() {
    return url;
  }
  
  /**
   * display name for UI
   * @return
   */
  public String getDisplayName(){
	  return displayName;
  }

  /**
   * Return all capabilities with the given name
   * @param name
   * @return
   */
  public List<ImageServerNodeCapability> getCapability(String name){
    // Returns a new list, empty when nothing matches. Names are compared case-sensitively.
    ArrayList<ImageServerNodeCapability> caps = new ArrayList<ImageServerNodeCapability>();
    for(ImageServerNodeCapability cap : capabilities){
      if(cap.getName().equals(name))
        caps.add(cap);
    }
    return caps;
  }
  
  /**
   * Return a list of all the nodes in a given cluster this node is aware of
   * @param clusterName - the given cluster
   * @return
   */
  public List<String> getAwareNodes(String clusterName){
	  ArrayList<String> result = new ArrayList<String>();
	  for(NodeAwareness nwa : nodeawareness){
		  // The cluster name comparison here is case-sensitive.
		  if(nwa.getCluster().equals(clusterName)){
			  result.add(nwa.getNode());
		  }
	  }
	  return result;
  }

  public int getPort() {
    return port;
  }

  /**
   * Returns the live list, so changes made by the caller alter this node. The same holds for both
   * query parameter getters.
   */
  public List<ImageServerNodeCapability> getCapabilities() {
    return capabilities;
  }
  
  /**
   * Get the query parameters required for queries to this node
   * @return
   */
  public List<String> getRequiredQueryParams(){
	  return requiredQueryParams;
  }
  
  /**
   * Get the (optional) query parameters supported for queries to this node
   * @return
   */
  public List<String> getSupportedQueryParams(){
	  return supportedQueryParams;
  }
  
  public void setName(String x) {
    nodeName = x;
  }

  public void setDisplayName(String x) {
	  displayName = x;
  }
  
  public void setIPAddress(String x) {
    ipAddress = x;
  }

  public void setAETitle(String x) {
    aeTitle = x;
  }

  public void setAskingAETitle(String x) {
    askingAETitle = x;
  }

  public void setURL(String x) {
    url = x;
  }

  public void addCapability(ImageServerNodeCapability capability) {
    capabilities.add(capability);
  }


  public void setPort(int x) {
    port = x;
  }

  /**
   * Add a node of a cluster of which this node is aware
   * @param clusterName
   * @param nodeName
   */
  public void setNodeAware(String clusterName, String nodeName){
	  // NodeAwareness does not override equals or hashCode, so adding the same cluster and node
	  // twice keeps both entries.
	  nodeawareness.add(new NodeAwareness(clusterName, nodeName));
  }

  public  String toXMLString() {
	  return toXMLString("pacsNode");
  }

  public  String toXMLString(String element) {
	  StringBuffer sb = new StringBuffer("<"+element+" name=\""+nodeName+"\" cluster=\""+(cluster==null?"":cluster)
			  +"\" displayName=\""+(displayName==null?"":displayName)+"\" ipAddress=\""+ipAddress+"\" port=\""+ port+"\" aeTitle=\""
				+(aeTitle==null?"":aeTitle)+"\" askingAETitle=\""+(askingAETitle==null?"":askingAETitle)
				+"\" url=\""+(url==null?"":url)+"\" concurrency=\""+concurrency+"\" retry=\""+retry+"\"");
	  
	  sb.append(" supportedQueryParams=\"");
	  // Each parameter is followed by a comma, e.g. MODALITY and STUDY_DATE give
	  // "MODALITY,STUDY_DATE,". An empty list gives an empty attribute.
	  if(supportedQueryParams.size()>0){
		  for(String p : supportedQueryParams ){
			  sb.append(p).append(",");
		  }
	  }
	  sb.append("\"");

	  sb.append(" requiredQueryParams=\"");
	  if(requiredQueryParams.size()>0){
		  for(String p : requiredQueryParams ){
			  sb.append(p).append(",");
		  }
	  }
	  sb.append("\"");

	  // Writes STUDY when no scope was set, because the getter supplies that default.
	  sb.append(" supportedMoveScope=\"").append(getSupportedMoveScope().toString());
	  sb.append("\"");

	  sb.append(" writeProtected=\"").append(isWriteProtected());
	  sb.append("\"");
	  
	  sb.append(">\n");
	  for(NodeAwareness nwa : nodeawareness){
		  sb.append("  <nodeAware cluster=\""+nwa.getCluster()+"\" node=\""+nwa.getNode()+"\" />\n");
	  }
	  for(ImageServerNodeCapability cap : capabilities ){
		  sb.append(cap.toXML()+"\n");
	  }
	  sb.append("</"+element+">");
	  return sb.toString();
  }

  /**
   * Set the number of concurrently executing instances to use for this node
   * @param c
   */
  public void setConcurrency(int c){
	  this.concurrency = c;
  }
  
  /**
   * Set the retry pattern to use for this node
   * @param retry
   */
  public void setRetryPattern(String retry){
	  this.retry = retry;
  }
  
  /**
   * Return the # of concurrent executions to be used for this node
   * @return
   */
  public int getConcurrency(){
	  return concurrency;
  }

  /**
   * Return the retry pattern to be used for this node
   * @return
   */
  public String getRetry(){
	  return retry;
  }
  
  /**
   * 
   * @param currentCluster
   */
  public void setCluster(String currentCluster) {
	cluster = currentCluster;
  }

  /**
   * Get the primary cluster that this PACS is a part of
   * @return
   */
  public String getCluster(){
	  return cluster;
  }

  /**
   * Class for encapsulating node awareness
   */
  public class NodeAwareness implements Serializable {
	private String cluster;
    private String node;
    
    
    
    /**
     * @param cluster
     * @param node
     */
    public NodeAwareness(String cluster, String node) {
		super();
		this.cluster = cluster;
		this.node = node;
	}

	public String getCluster() {
		return cluster;
	}

	public void setCluster(String cluster) {
		this.cluster = cluster;
	}

	public String getNode() {
	  return node;
    }

	public void setNode(String node) {
      this.node = node;
    }
    
    public String toString(){
      return "NodeAwareness["+cluster+","+node+"]";
    }
  }

  /**
   * Override equals - equal if names are equal
   */
  public boolean equals(Object obj){
	  // Identity is the node name alone. Two descriptions with the same name but a different
	  // address, port or AE title are equal, so sets and maps keep only one of them. The name must
	  // not be null.
	  if(!(obj instanceof ImageServerNodeDescription))
		  return false;
	  
	  ImageServerNodeDescription desc = (ImageServerNodeDescription)obj;
	  if(this.getName().equals(desc.getName()))
		  return true;
	  else
		  return false;
  }
  
  /**
   * Hashes only the name to stay consistent with equals, e.g. 17 + 39 * name.hashCode().
   */
  public int hashCode(){
	  int result = 17;
	  result += (39 * this.getName().hashCode() );
	  return result;
  }
  
  /**
   * True if this node belongs to the given cluster or is aware of the given node in it
   * @param sourceCluster
   * @param nodeName
   * @return
   */
  public boolean isNodeAware(String sourceCluster, String nodeName){
	  // Belonging to the given cluster is enough, whatever the node name. Comparisons here ignore
	  // case, unlike getAwareNodes. A null current cluster does not match, but sourceCluster
	  // itself must not be null.
	  if(sourceCluster.equalsIgnoreCase(this.getCluster()))
		  return true;
	  
	  for(NodeAwareness nwa: nodeawareness){
		  if(nwa.getCluster().equalsIgnoreCase(sourceCluster) && nwa.getNode().equalsIgnoreCase(nodeName)){
			  return true;
		  }
	  }
	  return false;
  }

  /**
   * Return a string of the node description
   */
  public String toString(){
	  return "NodeDescription["+nodeName+"]";
  }
  /**
   * Add a query parameter to the list of required parameters
   * @param param
   */
  public void addRequiredQueryParam(QueryParameters param){
	  requiredQueryParams.add(param.toString());
  }
  /**
   * Add a query parameter to the list of supported parameters
   * @param param
   */
  public void addSupportedQueryParam(QueryParameters param){
	  supportedQueryParams.add(param.toString());
  }
  
  /**
   * Set supported query parameters
   * @param value
   */
  public void setSupportedQueryParams(String value){
	  if(value == null)
		  return;
	  // Tokens are upper-cased but not trimmed, so "modality" is accepted while " modality" fails.
	  // A failing token is reported on standard error and skipped, and the rest still load.
	  // StringTokenizer skips the empty token after a trailing comma, so the list written by
	  // toXMLString can be read back here.
	  StringTokenizer st = new StringTokenizer(value, ",");
	  while(st.hasMoreTokens()){
		  try{
			  QueryParameters param = QueryParameters.getParameter(st.nextToken().toUpperCase());
			  this.addSupportedQueryParam(param);
		  }catch(RuntimeException ex){
			  System.err.println("ERROR: "+ex.getMessage());
		  }
	  }
  }
  
  /**
   * Set query parameters required to do a query to this node
   * @param value
   */
  public void setRequiredQueryParams(String value){
	  if(value == null)
		  return;
	  // Same parsing as for supported parameters. A repeated name is added again, since the list
	  // keeps duplicates.
	  StringTokenizer st = new StringTokenizer(value, ",");
	  while(st.hasMoreTokens()){
		  try{
			  QueryParameters param = QueryParameters.getParameter(st.nextToken().toUpperCase());
			  this.addRequiredQueryParam(param);
		  }catch(RuntimeException ex){
			  System.err.println("ERROR: "+ex.getMessage());
		  }
	  }
  }
  
  /**
   * Set the largest move scope supported by this node
   * @param scope
   */
  public void setSupportedMoveScope(String scope){
	  setSupportedMoveScope(Scope.getScope(scope));
  }
  
  /**
   * Set the largest move scope supported by this node
   * @param scope
   */
  public void setSupportedMoveScope(Scope scope){
	  this.supportedMoveScope = scope;
  }


  /**
   * Get the largest move scope supported by this node
   * if not supported or specified, assume study level
   * @return
   */
  public Scope getSupportedMoveScope(){
	  return supportedMoveScope == null ? Scope.STUDY : supportedMoveScope;
  }
  
  /**
   * @return the writeProtected
   */
  public boolean isWriteProtected() {
    return writeProtected;
  }

  /**
   * Marks the node write protected if the value is true, yes, t or y
   * @param value
   */
  public void setWriteProtected(String value) {
	  // Only ever sets the flag. A false or unrecognised value leaves an earlier true in place.
	  if(value != null && value != ""){
		  if(value.equalsIgnoreCase("TRUE") || value.equalsIgnoreCase("YES") || value.equalsIgnoreCase("T") || value.equalsIgnoreCase("Y")) 
			  this.writeProtected = true;
	  }
  }
  
}
