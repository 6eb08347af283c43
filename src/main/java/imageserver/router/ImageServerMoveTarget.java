package imageserver.router;

import imageserver.model.ImageServerMoveDescription;
import imageserver.model.ImageServerNodeDescription;

/**
 * This class is the abstract base class for all image server target move
 * implementations. It has a single method that must be implemented, confirm. 
 */
public abstract class ImageServerMoveTarget {

	/**
	 * The target-side implementation name is passed in separately rather than read from desc.
	 */
	public abstract String confirm(ImageServerMoveDescription desc, ImageServerNodeDescription targetNode, String targetImplementation);

}
