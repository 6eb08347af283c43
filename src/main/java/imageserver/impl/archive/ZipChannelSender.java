/*
 * Streams files as a zip archive over a socket channel. open connects, writes the image header and
 * then wraps the channel in a ZipOutputStream, after which addZipEntry can be called once per
 * file. shutdownOutput half-closes the socket and passes the channel to SocketHelper.checkSuccess
 * for the receiver's reply before close. Before open, sch and zipout are null.
 */
package imageserver.impl.archive;

import imageserver.client.node.ImageHeader;
import imageserver.impl.socket.SocketHelper;
import imageserver.model.ImageServerMoveDescription;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * Handles zip streaming operations
 *
 */
public class ZipChannelSender {
	private Logger LOG = 	Logger.getLogger(ZipChannelSender.class);

	private SocketChannel sch = null;
	private String address = null;
	private int port = -1;
	private ImageHeader header;
	private ZipOutputStream zipout = null;
	
	public	 ZipChannelSender(ImageHeader header, String address, int port) {
		this.header = header;
		this.address = address;
		this.port = port;
	}

	public void open() throws IOException {
		
		sch = SocketHelper.getSocketChannel(address, port);
		SocketHelper.writeHeader(header, sch);
		
		zipout = new ZipOutputStream(Channels.newOutputStream(sch));
		
		// For any compression other than ZIP, the level is set to the value of STORED, 0, so
		// entries are written without compression.
		if( header.getCompression() != ImageServerMoveDescription.Compression.ZIP ) {
			zipout.setLevel(ZipOutputStream.STORED);
		}
	}
	
	public void close() throws IOException {
		if( sch != null && sch.isConnected())
				sch.close();
	}
	
	public void shutdownOutput() throws IOException {
		sch.socket().shutdownOutput();
		
		SocketHelper.checkSuccess(LOG, sch);
	}
	
	public void shutdownAndClose() throws IOException {
		shutdownOutput();
		close();
	}
	
	public void addZipEntry(File file, String vp) throws IOException {
		byte[] buffer = new byte[8192];

		ZipEntry zipAdd = new ZipEntry(vp);	
		zipAdd.setTime(file.lastModified());
		zipout.putNextEntry(zipAdd);
		FileInputStream in = new FileInputStream( file);

		// Read the file and write it to the ZipOutputStream
		
		while (true) {
		    // Copies in 8192-byte chunks until read returns no bytes. The entry carries the file's
		    // modification time.
		    int nRead = in.read(buffer, 0, buffer.length);
		    if (nRead <= 0)
		        break;
		    zipout.write(buffer, 0, nRead);
		}
		
		in.close();
	    zipout.closeEntry();
	}
	
	public ZipOutputStream getZipOut () {
		return zipout;
	}
	
	public SocketChannel getChannel() {
		return sch;
	}
}
