package imageserver.router;

import imageserver.model.ImageServerFindDescription;
import imageserver.model.ImageServerNodeDescription;

import java.io.OutputStream;

/**
 * This class is the abstract base class for all image server find
 * implementations. It has a single method that must be implemented, find. 
 */
public abstract class ImageServerFind  {
	
	/**
	 * Writes the results for the described query against the given node to out, and returns
	 * nothing.
	 */
	public abstract void find(OutputStream out, ImageServerFindDescription desc, ImageServerNodeDescription node);
}
