/*
 * Plain record of one tracker command: its id, status, try count, error message, creation and
 * update timestamps, request id, image key and end node, each read and written through a getter
 * and setter pair, with no checks on the values.
 */
package imageserver.tracker;

import java.sql.Timestamp;

public class Command {

	   /**
	    * The Integer fields are boxed, so they stay null until set; unboxing an unset one throws
	    * NullPointerException.
	    */
	   private Integer id;
	    private String status;
	    private Integer tryNum;
	    private String errMsg;
	    private Timestamp createdTstamp;
	    private Timestamp updatedTstamp;
	    private Integer reqID;
	    private String imageKey;
	    /**
	     * FindCmd writes this as its END attribute.
	     */
	    private String endNode;
	    
	    public String getEndNode() {
	    	return endNode;
	    }



		public void setEndNode(String endNode) {
			this.endNode = endNode;
		}



		/*****  constructor(s)  *******/
	    public Command() {
	        super();
	    }


	    public Integer getId() {
	        return id;
	    }
	    public void setId(Integer id) {
	        this.id = id;
	    }
	    public String getStatus() {
	        return status;
	    }
	    public void setStatus(String s) {
	        this.status = s;
	    }
	    public String getErrMsg() {
	        return errMsg;
	    }
	    public void setErrMsg(String errMsg) {
	        this.errMsg = errMsg;
	    }
	    public String getImageKey() {
	        return imageKey;
	    }
	    public void setImageKey(String imageKey) {
	        this.imageKey = imageKey;
	    }
	    public Integer getReqID() {
	        return reqID;
	    }
	    public void setReqID(Integer reqID) {
	        this.reqID = reqID;
	    }
	    public Integer getTryNum() {
	            return tryNum;
	        }

	        public void setTryNum(Integer tryNum) {
	            this.tryNum = tryNum;
	        }
	   
	    public Timestamp getCreatedTstamp() {
	        return createdTstamp;
	    }
	    public void setCreatedTstamp(Timestamp ctstamp) {
	        this.createdTstamp = ctstamp;
	    }
	    public Timestamp getUpdatedTstamp() {
	        return updatedTstamp;
	    }
	    public void setUpdatedTstamp(Timestamp utstamp) {
	        this.updatedTstamp = utstamp;
	    }
	    
	    /**
	     * Returns null here; FindCmd overrides it to build its find element, so callers using a
	     * plain Command get null.
	     */
	    public String toXML() {
	    	return null;
	    }
	    
}
