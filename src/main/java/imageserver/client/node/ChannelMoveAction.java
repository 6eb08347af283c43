/*
 * Carries out a MOVE command received on a socket; execute() does nothing, and the work runs in
 * run(). MoveCommandHandler parses the URL-encoded XML request into a SocketMoveObject holding the
 * move description, destination host and port, and a zip flag. A request that fails to parse is
 * answered at once with an error. processMove registers one result with the server, then for each
 * image key that looks like a UID it looks up a collection or study in the local archive and sends
 * it with ZipMoveHelper. Each returned transfer channel is registered with the server's selector,
 * with the requesting channel as its attachment and pair.
 */
package imageserver.client.node;

import imageserver.archive.TransactionManagedArchive;
import imageserver.impl.archive.ZipMoveHelper;
import imageserver.model.ImageCollection;
import imageserver.model.ImageServerFindDescription;
import imageserver.model.ImageServerMoveDescription;
import imageserver.model.Study;
import imageserver.router.ImageServerCommandResult;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.List;

import javax.xml.parsers.SAXParser;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import utility.xml.SAXParserPool;

public class ChannelMoveAction extends AbstractChannelAction implements Runnable {
	private static Logger LOG = Logger.getLogger( ChannelMoveAction.class );
	private String textCommand;
	/**
	 * Supplies the local archive, the selector, and the result and channel-pair bookkeeping used
	 * during the move.
	 */
	private NIOServer server;

	public ChannelMoveAction( String textCommand, SocketChannel sc, NIOServer server ) {
		super( sc );
		this.textCommand = textCommand;
		this.server = server;
	}

	@Override
	public void execute() throws IOException {
		// Do nothing.
	}

	@Override
	public void run() {
		SocketMoveObject smo = createMoveObject( textCommand );
		// Null when the XML failed to parse or contained no move element.
		if( smo == null ) {
			answerError( "Bad move command." );
			return;
		}
		processMove( smo );
	}

	// Answers the sender with an error, so it does not wait for ever.
	private void answerError( String errMsg ) {
		try {
			// errMsg goes into the attribute as is; each caller passes fixed text without quotes.
			new ChannelWriteAction( getChannel(), "<socket_move_result result=\"ERR\" errMsg=\"" + errMsg + "\"></socket_move_result>" ).execute();
		} catch( IOException e ) {
			LOG.error( "", e );
		}
	}

	private SocketMoveObject createMoveObject( String xmlString ) {
		SocketMoveObject smo = null;


		try {
			MoveCommandHandler handler = new MoveCommandHandler();

			SAXParser parser = SAXParserPool.getSAXParser();
			// The command is URL-decoded as UTF-8 before parsing, as in the find action.
			StringReader sr = new StringReader( URLDecoder.decode(xmlString,"UTF-8") );
			InputSource is = new InputSource( sr );

			parser.parse( is, handler );

			smo = handler.getMoveObject();

			SAXParserPool.releaseSAXParser( parser );
			sr.close();
		} catch( Exception exc ){
			LOG.error( "Error processing XML request to tracker: " + xmlString, exc );
		}

		return smo;
	}

	private void processMove( SocketMoveObject move ) {
		ImageServerCommandResult result = new ImageServerCommandResult();
		// The status starts as success. Any failing image sets it to ERR, and nothing resets it,
		// so later images report ERR too.
		result.setStatus( "SUC" );	// default to success, we'll edit later for the errors..
		// Stored before any transfer channel is registered, so a fast reply finds it; we still
		// need the channel open to write the status back to the tracker server.
		this.server.addResults( this.getChannel(), result );

			// With no target images nothing is sent, and only the SUC result registered above
			// remains.
			List<String> images = move.getMoveDescription().getTargetImages();
			if( images.size() > 0 ) {
				for( String image : images ) {
					// Pick out the images:
					if( isUID( image ) ) {

						try {
							((TransactionManagedArchive)this.server.getLocArchive()).beginTransaction();
							String scopestr = move.getMoveDescription().getImageKeyScope( image );
							// The scope string recorded for this key by the image element chooses
							// between a collection and a study move.
							ImageServerFindDescription.Scope scope = ImageServerFindDescription.Scope.getScope( scopestr );
							LOG.info( "Move scope: " + scope + " key: " + image );
							String toHost = move.getToHost();
							// The port is -1 when the targetNode port attribute was missing or not
							// a number.
							int toPort = move.getToPort();
							SocketChannel xferChannel = null;
							if( scope == ImageServerFindDescription.Scope.COLLECTION ) {
								List<ImageCollection> collections = this.server.getLocArchive().getImageCollection( image );
								if( collections != null && collections.size() != 0 ) {
									// Only the first collection found for the key is sent.
									xferChannel = ZipMoveHelper.sendCollection( toHost, toPort, collections.get( 0 ) );
								} else {
									result.setStatus( "ERR" );
									result.setErrMsg( "Collection not found." );
								}
							} else {
								Study study = new Study();
								study.setStudyUID( image );
								// The study is looked up by UID at INSTANCE scope, so
								// ZipMoveHelper receives instance-level results for the images it
								// sends.
								List<Study> studies = this.server.getLocArchive().findStudy( study, null, null, ImageServerFindDescription.Scope.INSTANCE );
								if( studies != null && studies.size() != 0 ) {
									xferChannel = ZipMoveHelper.sendImages( move.getMoveDescription(), toHost, toPort, image, studies );
								} else {
									result.setStatus( "ERR" );
									result.setErrMsg( "Study not found." );
								}
							}

							// A null transfer channel means the lookup found nothing. The error is
							// written straight back on the requesting channel, which is then
							// registered for reads and paired with itself.
							if( xferChannel == null ) { // this image failed
								StringBuffer sb = new StringBuffer( "<socket_move_result result=\"" + result.getStatus() + "\"" );
								sb.append( " errMsg=\"" + result.getErrMsg() + "\"" );
								sb.append( "></socket_move_result>" );

								ByteBuffer buffer = ByteBuffer.wrap( sb.toString().getBytes() );
								while( buffer.hasRemaining() )
									this.getChannel().write( buffer );

								// register needs the channel in non-blocking mode; otherwise it
								// throws IllegalBlockingModeException, and the catch below reports
								// the move as failed.
								this.getChannel().register(this.server.getSelector(), SelectionKey.OP_READ, this.getChannel()  );
								server.associateChannelPair( this.getChannel(), this.getChannel() );
							} else {
								if( xferChannel != null ) {
									// Set before register, which would otherwise throw
									// IllegalBlockingModeException.
									xferChannel.configureBlocking( false );
									// The attachment is the requesting channel, not the transfer
									// channel, so a read on the transfer channel leads back to the
									// client that asked.
									xferChannel.register( this.server.getSelector(), SelectionKey.OP_READ, this.getChannel() );
									server.associateChannelPair( xferChannel, this.getChannel() );
									// Closing only the output side ends the stream for the
									// receiver while this channel stays open to read its reply.
									xferChannel.socket().shutdownOutput();
								}
							}
						}
						catch( Exception ex ) {
							// A failure for one image sends an error reply and the loop goes on to
							// the next image.
							LOG.error( "can't send", ex );
							result.setStatus( "ERR" );
							result.setErrMsg( "Failed to move study." );
							answerError( result.getErrMsg() );
						}
						finally {
							((TransactionManagedArchive)this.server.getLocArchive()).rollbackTransaction();
						}
					}
				}
				LOG.debug( "Exiting process move" );
			}

	}

	/**
	 * Any '.' anywhere in the key counts as a UID.
	 */
	private boolean isUID( String img ) {
		if( img.indexOf( '.' ) > -1 )
			return true;

		return false;
	}

	/**
	 * <code>DefaultHandler</code> for parsing the request.xml file of an incoming MOVE socket command.
	 */
	public class MoveCommandHandler extends DefaultHandler {
		/**
		 * Both stay null until a move element is seen; targetNode and image elements before it are
		 * ignored.
		 */
		private ImageServerMoveDescription ismd = null;
		private SocketMoveObject smo = null;

		// Never resolve external entities from the request.
		@Override
		public InputSource resolveEntity( String publicId, String systemId ) throws IOException, SAXException {
			return new InputSource( new StringReader( "" ) );
		}

		public void startElement( String uri, String localName, 
				String qName, Attributes atts ) 
		throws SAXException{
			if (localName.equals("move")) {
				ismd = new ImageServerMoveDescription( atts.getValue("fromPACSNode") );
                                ismd.setCompression( atts.getValue("compression") );
				smo = new SocketMoveObject( ismd );
				// Boolean.parseBoolean is true only for the text "true" in any letter case; null
				// or anything else leaves the zip flag false.
				Boolean comp = Boolean.parseBoolean( atts.getValue("") );
				if( comp )
					smo.setZipFlag( true );
			} else if (localName.compareTo("targetNode") == 0) {
				// Each targetNode overwrites host and port, so the last one in the request is the
				// destination for every image.
				if (ismd != null) {
					ismd.addTargetNode( atts.getValue("toPACSNode") );
					int port = getSafeInt( atts.getValue( "port" ) );
					String address = atts.getValue( "address" );
					smo.setToHost( address );
					smo.setToPort( port );
				}
			} else if (localName.compareTo("image") == 0) {
				if (ismd != null) {
					// Stores the key with its scope string, which processMove later reads back
					// through getImageKeyScope.
					ismd.addTargetImage( atts.getValue( "key" ), atts.getValue( "scope" ) );
				}

			}
		}

		public SocketMoveObject getMoveObject() {
			return this.smo;
		}

		/**
		 * Returns -1 for null or non-numeric text; for example "104" gives 104 and "abc" gives -1.
		 */
		private Integer getSafeInt( String idstring ) {
			int i = -1;

			try {
				i = Integer.valueOf( idstring ); 
			} catch( Exception ex ) {
				// Do nothing.  The value stays -1 if parsing failed.
			}

			return i;
		}
	}

	/**
	 * Holds the parsed move description with the destination host and port; the zip flag starts
	 * false.
	 */
	class SocketMoveObject {
		private ImageServerMoveDescription ismd;
		private String toHost;
		private int toPort;
		private boolean zip;

		public SocketMoveObject( ImageServerMoveDescription desc ) {
			this.setMoveDescription( desc );
			zip = false; // set default to NOT zip study.
		}

		public SocketMoveObject( ImageServerMoveDescription desc, String host, int port ) {
			this( desc );
			this.setToHost( host );
			this.setToPort( port );
		}

		public void setMoveDescription( ImageServerMoveDescription desc ) {
			this.ismd = desc;
		}

		public void setToHost( String host ) {
			this.toHost = host;
		}

		public void setToPort( int port ) {
			this.toPort = port;
		}

		public ImageServerMoveDescription getMoveDescription() {
			return this.ismd;
		}

		public String getToHost() {
			return this.toHost;
		}

		public int getToPort() {
			return this.toPort;
		}

		public void setZipFlag( boolean zip ) {
			this.zip = zip;
		}

		public boolean compress() {
			return zip;
		}
	}
}
