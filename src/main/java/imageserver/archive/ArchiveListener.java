package imageserver.archive;

/**
 * Base of the listeners that update the archive when images arrive.
 */
public abstract class ArchiveListener {

	/**
	 * Starts listening.
	 */
	public abstract void init();

	/**
	 * Stops listening.
	 */
	public abstract void stop();
}
