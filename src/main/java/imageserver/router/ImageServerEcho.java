/*
 * Declares an echo check on a described node, plus its message.
 */
package imageserver.router;

import imageserver.model.ImageServerEchoDescription;

public interface ImageServerEcho {
	public boolean echo(ImageServerEchoDescription echoDesc) throws Exception;
	public String getEchoMessage();
}
