/*
 * Extends the command result with a list of the studies found, which starts empty.
 */
package imageserver.router;

import imageserver.model.Study;

import java.util.ArrayList;
import java.util.List;

public class ImageServerFindResult extends ImageServerCommandResult {
	private List<Study> studies = new ArrayList<Study>();
	public ImageServerFindResult() {
		
	}
	
	/**
	 * Stores the given list itself, replacing the initial empty one.
	 */
	public void setStudies(List<Study> list) {
		this.studies = list;
	}
	
	public List<Study> getStudies() {
		return studies;
	}
}
