/*
 * Base for work done on one socket channel. Each subclass supplies execute(), and this class holds
 * the channel plus an action type that stays null until setActionType is called.
 */
package imageserver.client.node;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public abstract class AbstractChannelAction {
	public static enum ActionType { SENDFILE, READ, WRITE }
	private SocketChannel channel;
	private ActionType type;

	public AbstractChannelAction( SocketChannel sc ) {
		channel = sc;
	}

	public SocketChannel getChannel() {
		return channel;
	}

	public void setChannel(SocketChannel channel) {
		this.channel = channel;
	}

	public void setActionType( ActionType t ) {
		this.type = t;
	}

	public ActionType getActionType() {
		return this.type;
	}

	/**
	 * Acts on the channel held here; an IOException from the channel passes to the caller.
	 */
	public abstract void execute() throws IOException;
}
