/*
 * Sends a buffered string over a socket channel. Text is gathered with the constructor, setData or
 * appendData. execute() writes it all as default-charset bytes, looping until the buffer drains,
 * then empties the text so the action can be filled and run again.
 */
package imageserver.client.node;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

public class ChannelWriteAction extends AbstractChannelAction {
	private static Logger LOG = Logger.getLogger( ChannelWriteAction.class );
	private StringBuffer data = new StringBuffer();

	public ChannelWriteAction( SocketChannel sc ) {
		super( sc );
	}

	public ChannelWriteAction( SocketChannel sc, String datastr ) {
		super( sc );
		data.append( datastr );
	}

	public void setData( String str ) {
		data = new StringBuffer( str );
	}

	public String getData() {
		return data.toString();
	}

	public void appendData( String str ) {
		data.append( str );
	}

	public void execute() throws IOException {
		LOG.debug( "Executing WriteAction." );
		ByteBuffer buffer = ByteBuffer.wrap( data.toString().getBytes() );
		while( buffer.hasRemaining() )
			this.getChannel().write( buffer );
		LOG.debug( "Done executing writeaction." );
		data = new StringBuffer();
	}
}
