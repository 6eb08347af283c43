/*
 * Carries the outcome of a router command as four strings: status, error message, final
 * destination and image, each set through its own setter.
 */
package imageserver.router;

public class ImageServerCommandResult { 
	private String errmsg;
	private String finalDest;
	private String image;
	private String status;
	/**
	 * Leaves every field null; the two-argument form fills in only the status and the error
	 * message.
	 */
	public ImageServerCommandResult() {
		setStatus(null);
		setErrMsg(null);
	}
	
	public ImageServerCommandResult(String status, String errMsg) {
		setStatus(status);
		setErrMsg(errMsg);
	}

	public String getErrMsg() {
		return errmsg;
	}

	public String getFinalDest() {
		return finalDest;
	}

	public String getImage() {
		return image;
	}

	public String getStatus() {
		return status;
	}

	public void setErrMsg(String errmsg) {
		this.errmsg = errmsg;
	}

	public void setFinalDest(String finalDest) {
		this.finalDest = finalDest;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setStatus(String value) {
		this.status = value;
	}

}
