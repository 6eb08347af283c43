package imageserver.router;

import imageserver.model.ImageServerMoveDescription;
import imageserver.model.ImageServerNodeDescription;

/**
 * This class is the abstract base class for all image server move
 * implementations.
 */
public abstract class ImageServerMove  {
	
	/**
	 * Performs the move of the described images from the source node to the target node.
	 */
	public abstract String move(ImageServerMoveDescription desc, ImageServerNodeDescription sourceDesc, ImageServerNodeDescription targetNode);

	/**
	 * Any detail beyond move's String result comes from this text.
	 */
	public abstract String getErrorMessage();

}
