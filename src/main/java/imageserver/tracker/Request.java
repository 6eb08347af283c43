/*
 * Plain bean for a request's columns and its target node names. Setters copy values in unchecked,
 * and there is no setter or add method for targets: callers fill the list that getTargets returns.
 */
package imageserver.tracker;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * One master request (a row of MasterRequest) with the target nodes it was opened for.
 */
public class Request {

	/**
	 * A primitive int, so an unset id reads as 0, not null.
	 */
	private int id;
	private String userID;
	private String fromNode;
	private String description;
	private String status;
	private Timestamp createdTstamp;
	private Timestamp updatedTstamp;
	/**
	 * Starts empty and is never replaced, so getTargets never returns null.
	 */
	private List<String> targets = new ArrayList<String>();

	public Request() {}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getUserID() {
		return userID;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
	public String getFromNode() {
		return fromNode;
	}
	public void setFromNode(String fromNode) {
		this.fromNode = fromNode;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public Timestamp getCreatedTstamp() {
		return createdTstamp;
	}
	public void setCreatedTstamp(Timestamp createdTstamp) {
		this.createdTstamp = createdTstamp;
	}
	public void setUpdatedTstamp(Timestamp updatedTstamp) {
		this.updatedTstamp = updatedTstamp;
	}
	public List<String> getTargets() {
		return targets;
	}

	/**
	 * Leaves out description and timestamps; targets print through List.toString, such as [NODE_A,
	 * NODE_B].
	 */
	public String toString() {
		return "Request[id=" + id + ", fromNode=" + fromNode + ", userID=" + userID + ", status=" + status
				+ ", targets=" + targets + "]";
	}
}
