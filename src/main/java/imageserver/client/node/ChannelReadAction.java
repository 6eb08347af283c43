package imageserver.client.node;

import imageserver.model.ImageServerFindDescription;
import imageserver.model.Patient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

public class ChannelReadAction extends AbstractChannelAction {
	private static final String TEXT_HEADER = new TextHeader().toXML();
	private ImageHeader header;
	private NIOServer server;
	private static Logger LOG = Logger.getLogger( ChannelReadAction.class );

	public ChannelReadAction( ImageHeader header, SocketChannel sc, NIOServer server ) {
		super( sc );
		this.header = header;
		this.server = server;
	}

	public void execute() {
		receiveImageFile( header, this.getChannel() );
	}

	private void receiveImageFile( ImageHeader header, SocketChannel sc ) {
		LOG.debug( "Got Image: " + header.getImageKey() + " file length: " + header.getFileLength() + " receiving. . . " );
		DownloadInfo dl = new DownloadInfo();
		dl.setImageKey( header.getImageKey() );
		dl.setTotalBytes( header.getFileLength() );
		dl.setStartTime( System.currentTimeMillis() );
		server.getDownloadInfoListener().addDownloadInfo( dl );

		ByteBuffer data = ByteBuffer.allocate( 8192 ); // 8k transfer
		String res = "ERR";
		String errmsg = null;
		double begin = 0.0, end = 0.0;
		begin = System.nanoTime();
		final CountDownLatch latch = new CountDownLatch( 1 );
		final Exception[] failure = new Exception[1]; // the worker's failure, answered as ERR below
		PipedOutputStream pos = new PipedOutputStream();
		try {
			final PipedInputStream pis = new PipedInputStream( pos );

			// Unzip and update the archive in a separate thread while this one
			// feeds the received bytes into the pipe.
			new Thread( new Runnable() {
				public void run() {
					ZipInputStream zis = new ZipInputStream( pis );
					try {
						updateArchive( header, dl, zis );
						pis.close();
					} catch( Exception e ) {
						LOG.error( "", e );
						failure[0] = e;
					} finally {
						LOG.debug( "Update complete." );
						latch.countDown();
					}
				}
			} ).start();

			while( sc.read( data ) != -1 ) {
				data.flip();
				byte[] bytes = new byte[data.remaining()];
				data.get( bytes, 0, bytes.length );
				pos.write( bytes );
				pos.flush();//don't know if we need to call this.
				data.compact(); // Prepare buffer for writing.
			}
			//need to ensure we've written everything to pos
			// so flush and close it.
			pos.close();
			data.position(data.limit()); // mark the buffer as fully consumed.
			do {
				try{
					latch.await();
				} catch( InterruptedException ie ) {
					LOG.error( "", ie );
				}
			} while( latch.getCount() > 0 );
			if( failure[0] != null ) throw failure[0];
			res = "SUC";
		} catch( Exception e ) {
			LOG.error( "Read error", e );
			res = "ERR";
			errmsg = e.getMessage();
		}

		end = System.nanoTime();
		double elapsed = (end - begin)/1000000000.0;
		LOG.debug( "Write time: " + elapsed + " sec" );

		respondToServerAndShutdown( sc, res, errmsg );
	}

	private void respondToServerAndShutdown( SocketChannel sc, String res, String errmsg ) {
		StringBuffer sb = new StringBuffer( TEXT_HEADER );
		sb.append( "<move_result result=\"" );
		sb.append( res + "\"" );
		if( errmsg != null ) sb.append( " errmsg=\"" + Patient.escapeXmlAttribute( errmsg ) + "\"" );
		sb.append( "/>" );
		LOG.debug( "Done moving file. Writing back MOVE result: " + sb.toString() );

		ByteBuffer buffer = ByteBuffer.wrap( sb.toString().getBytes() );
		try {
			sc.write( buffer );
			sc.socket().shutdownOutput();
		} catch( IOException e ) {
			LOG.error( "", e );
		}
	}

	private void updateArchive( ImageHeader header, DownloadInfo dl, ZipInputStream zis ) throws Exception {
		ZipEntry ze = null;
		File outDir = new File( server.getOutputDir() );
		File imgfile = null;
		String zeName = null;	// these will be used to determine what files we need to update archive with.
		String collectionFile = null;
		while( (ze = zis.getNextEntry()) != null ) {
			zeName = ze.getName();
			if( zeName.contains( "-collection.xml" ) )
				collectionFile = zeName;

			imgfile = new File( outDir, zeName );
			// Refuse entries that would land outside the output directory.
			if( !imgfile.getCanonicalPath().startsWith( outDir.getCanonicalPath() + File.separator ) )
				throw new IOException( "Invalid zip entry: " + zeName );
			// Make sure the parent directory exists.
			(new File( imgfile.getParent() )).mkdirs();

			byte[] buffer = new byte[1024];
			int length = 0;
			FileOutputStream fos = null;

			try {
				try {
					fos = new FileOutputStream( imgfile );
				} catch( Exception e ) {
					//						 assume already there so create a unique filename
					File newfile = new File( imgfile.getAbsolutePath() + System.currentTimeMillis() );
					fos = new FileOutputStream( newfile );
				}
				while( ( length = zis.read(buffer) ) >= 0 ) {
					fos.write( buffer, 0, length );
				}

				fos.close();
				fos = null;
			} finally {
				if( fos != null ) {
					try {
						fos.close();
					} catch( IOException e ) {
						// nothing to be done
					}
					fos = null; 
					imgfile = null; // let them be gc'd
					buffer = null;
					System.gc();
				}
			}
			// Increment by how many bytes we received in a write (or read)
			dl.incrementBytes( imgfile.length() );
		}

		dl.setEndTime( System.currentTimeMillis() );
		dl.setComplete();

		LOG.debug( "Download scope: " + header.getScope() );
		if( header.getScope() == ImageServerFindDescription.Scope.COLLECTION ) {
			LOG.debug( "Collection file: " + collectionFile );
			if( collectionFile == null ) {
				LOG.error( "Collection file is null!" );
			} else {
				File newFile = new File( outDir, collectionFile ).getParentFile();
				server.getLocArchive().updateArbitrary( newFile.getAbsolutePath() );
			}
		} else {
			if( zeName != null ) {
				String imgDir = null;
				// take the entry path up to its second separator (or its only folder) as entry point for updateArchive()
				if( zeName.indexOf( '/' ) != -1 ) {
					int firstIdx = zeName.indexOf( '/' );
					firstIdx++;
					imgDir = zeName.substring( 0, Math.max( zeName.indexOf( '/', firstIdx ), firstIdx - 1 ) );
				} else if( zeName.indexOf( '\\' ) != -1 ) {
					int firstIdx = zeName.indexOf( '\\' );
					firstIdx++;
					imgDir = zeName.substring( 0, Math.max( zeName.indexOf( '\\', firstIdx ), firstIdx - 1 ) );
				}
				if( imgDir != null ) {
					File newFile = new File( outDir, imgDir );
					server.getLocArchive().updateArbitrary( newFile.getAbsolutePath() );
				}
			}
		}
	}
}
