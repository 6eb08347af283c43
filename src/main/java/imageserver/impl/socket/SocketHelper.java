/*
 * Sends files to a node over TCP, one connection per file, and checks the node's reply. pushFile
 * takes a file or a directory; directories are walked recursively and every file found goes
 * through copyFile. copyFile opens a channel, writes the header XML, streams the file bytes,
 * half-closes the output and then requires a success reply through checkSuccess. All methods are
 * static and blocking, and failures surface as IOException or RuntimeException.
 */
package imageserver.impl.socket;

import imageserver.client.node.Header;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.apache.log4j.Logger;

public class SocketHelper {

    private static Logger LOG = Logger.getLogger(SocketHelper.class);

    public static void pushFile(Header header, String address, int port, String filePath, Logger LOG) throws IOException {
            File file = new File(filePath);

            LOG.debug("Moving filePath: " + file.getAbsolutePath());

            if (file.isDirectory()) {
                copyDirs(header, address, port, file, LOG);
            } else {
                copyFile(header, address, port, file, LOG);
            }
        
    }

    /**
     * Recurses depth-first. Each file found is sent over its own connection with the same header,
     * and the first failure stops the walk.
     */
    public static void copyDirs(Header header, String address, int port, File file, Logger LOG) throws IOException {

        File[] files = file.listFiles();

        for (int i = 0; i < files.length; i++) {

            File childFromFile = files[i];

            if (childFromFile.isDirectory()) {
                copyDirs(header, address, port, childFromFile, LOG);
            } else {
                copyFile(header, address, port, childFromFile, LOG);
            }
        }

    }

    /**
     * Returns a connected channel still in blocking mode, since connect blocks until the
     * connection is made or fails.
     */
    public static SocketChannel getSocketChannel(String address, int port) throws IOException {
        SocketChannel sch;

        sch = SocketChannel.open();
        sch.connect(new InetSocketAddress(address, port));

        return sch;
    }

    /**
     * Copies the file to the address/port specified, preceded by the header.
     */
    public static void copyFile(Header header, String address, int port, File file, Logger LOG)
            throws IOException {

        // A missing file fails with an unchecked exception before any connection is opened.
        if (!file.exists()) {
            throw new RuntimeException("File not found: " + file.getAbsolutePath());
        }

        SocketChannel sch = null;

        try {

            sch = getSocketChannel(address, port);

            LOG.debug("Move Connected: " + sch.isConnected());
            LOG.debug("Attempting to write to channel");
            
            writeHeader(header, sch);

            // Read the file for sending across channel
            RandomAccessFile inputFile = new RandomAccessFile(file, "r");

            FileChannel fileChannel = inputFile.getChannel();
            long fileSize = fileChannel.size();
            // 20 MiB, that is 20,971,520 bytes.
            long maxSize = 1024 * 1024 * 20;
            
            //We limit max file size for mapping into memory.  
            if(fileSize < maxSize) {
                // Files under the limit are mapped whole and written until the mapping is drained.
                MappedByteBuffer mbb = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());

                while (mbb.remaining() > 0) {
                    sch.write(mbb);
                }
            }
            //Larger files are transferred in chunks.
            else {
                long written = 0;
                // Each transfer moves at most 58 KiB, that is 59,392 bytes.
                long bufferSize = 1024 * 58;
                
                // transferTo may move fewer bytes than asked, so the offset advances by the count
                // actually sent. For a 30,000,000-byte file, the first pass sends up to 59,392
                // bytes and the next starts at that offset.
                while((written += fileChannel.transferTo(written, bufferSize, sch)) < fileSize) {
                    
                }
            }
            
            //At this point, we should have sent all content out to the remote channel
            sch.socket().shutdownOutput();

            // The output was half-closed just before, so the node sees end of stream and can reply
            // on the same connection.
            checkSuccess(LOG, sch);

            fileChannel.close();
            LOG.debug("Wrote " + fileSize + " bytes.");
        } finally {
            // Closing in finally means a failed send or a rejected reply still releases the
            // connection.
            if (sch != null && sch.isConnected()) {
                sch.close();
            }
        }
    }

    public static void checkSuccess(Logger LOG, SocketChannel sch) throws IOException, CharacterCodingException {
        // Check if success
        LOG.debug("file written.  now reading result");
        // Only one read of up to 8 KiB is made, so the verdict rests on whatever arrives first.
        ByteBuffer data = ByteBuffer.allocate(8 * 1024);
        long len = -1;
        len = sch.read(data);

        data.flip();

        if (len > 0) {
            String datastr = null;
            Charset charset = Charset.forName("us-ascii");
            CharsetDecoder decoder = charset.newDecoder();
            CharBuffer charBuffer = decoder.decode(data);
            datastr = charBuffer.toString();
            LOG.debug("Result string: " + datastr);

            // Any reply containing SUC counts as success; any other reply is raised together with
            // its text.
            if (!datastr.contains("SUC")) {
                throw new RuntimeException("Client returned ERR message: " + datastr);
            }
        } else {
            // End of stream, or a read of zero bytes, counts as no response.
            throw new IOException("No response from socket client");
        }
    }

    /**
     * Loops until the whole header is written, since a write may send only part of the buffer; the
     * header is encoded in the platform default charset.
     */
    public static void writeHeader(Header header, SocketChannel sch) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(header.toXML().getBytes());

        while (buffer.hasRemaining()) {
            sch.write(buffer);
        }
        
        buffer.clear();
    }

}
