package imageserver.util;

/**
 * Sends messages to image server nodes.
 */
public interface ImageServerMessaging {

	public abstract String sendMessage(String message);

	/**
	 * Should create a thread attempt to send a message.
	 */
	public abstract boolean sendAsyncMessage(String message, String ipAddress,
			String port, String servletPath, String servletParam);

}
