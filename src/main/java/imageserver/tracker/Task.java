/*
 * Records one image going to one destination node for a request id. ISTracker's logMoveImages
 * builds one Task per target and image pair with the four-argument constructor. Audits then read
 * toNode and status to group each image's status under its target.
 */
package imageserver.tracker;

public class Task {

    /**
     * Integer rather than int, so it stays null until set.
     */
    private Integer id;
    private int rId;
	private String imageKey;
	private String fromNode;
	private String toNode;
	private String status;
    
    public Task() {}
    
    public int getRId() {
        return rId;
    }
    
    public void setRId(int rid) {
        this.rId = rid;
    }
	
	public Task(String imgkey) {
		setImageKey(imgkey);
	}

	public Task(int rid, String img, String fnode, String tnode) {
		setRId(rid);
		setFromNode(fnode);
		setImageKey(img);
		setToNode(tnode);
	}
	
	public String getImageKey() {
		return imageKey;
	}
	public void setImageKey(String imgkey) {
		imageKey = imgkey;
	}
	public String getStatus() {
		return status;
	}
    public String getFromNode() {
        return fromNode;
    }
    public void setFromNode(String fnode) {
        this.fromNode = fnode;
    }
    public String getToNode() {
        return toNode;
    }
    public void setToNode(String tonode) {
        this.toNode = tonode;
    }
	public void setStatus(String status) {
		this.status = status;
	}
    public Integer getId() {
        return id;
    }
    public void setId(Integer id) {
        this.id = id;
    }
    /**
     * Always returns null.
     */
    public String toXML() {
        return null;
    }

}
