package imageserver.client.node;

import imageserver.archive.ImageServerArchive;
import imageserver.router.ImageServerCommandResult;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.SAXParser;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import utility.xml.SAXParserPool;

/**
 * This class, which acts as the receiving side in the communication between 
 * storage nodes, handles receiving requests to send images, receiving the imagea
 * from the other storage node, and also initiating requests to the other node
 * that it wants to send images to. This class can run as its own service. 
 * <BR>
 * The form of the requests to this class are handled in an XML-ish format - there 
 * are two general types of commands that are sent or created through this class.
 * These commands manage the queries and actions between the imageserver storage
 * nodes. 
 * </BR>
 * 
 */

public class NIOServer implements Runnable {
	
	/**
	 * The Hashtable of ChannelActions. These objects contain information about 
	 * actions that are needed to be executed once a selection key is ready for 
	 * writing/reading. 
	 */
	private Hashtable<SocketChannel,AbstractChannelAction> actions = 
		new Hashtable<SocketChannel,AbstractChannelAction>();
	/**
	 * This Hashtable handles the results from the receiving side of the transmission. 
	 */
	private Hashtable<SocketChannel,ImageServerCommandResult> results = 
		new Hashtable<SocketChannel,ImageServerCommandResult>();

	private Hashtable<SocketChannel,SocketChannel> openRouterChannels = 
		new Hashtable<SocketChannel,SocketChannel>();

	/** Headers whose end has not arrived yet, kept until the channel is readable again. */
	private Hashtable<SocketChannel,StringBuffer> partialHeaders = 
		new Hashtable<SocketChannel,StringBuffer>();
	
	private static Logger LOG = Logger.getLogger(NIOServer.class);
	private static final String DEFAULT_OUTPUT_DIR = ".";
	private String outputDir = DEFAULT_OUTPUT_DIR;
	private boolean running = false;
	private boolean verbose = false;
	private volatile ServerSocket ssocket;
	private ServerSocketChannel sschan;
	private Selector selector;
	private static int debugLevel = 1;
	private String host;
	private int port;

	private ImageServerArchive locArchive;

	private DownloadInfoListener downloadInfoListener;

	
	public NIOServer(String host, int port) {
		this.port = port;
		this.host = host;
	}
	
	/**
	 * Constructor
	 */
	public NIOServer() { }
	
	
	/**
	 * Return the ServerSocket used in this class. 
	 * @return A reference to ssocket
	 */
	public ServerSocket getSsocket() {
		return ssocket;
	}



	/**
	 * Set the ssocket field in this class.
	 * @param ssocket The socket value to be set to ssocket field.
	 */
	public void setSsocket(ServerSocket ssocket) {
		this.ssocket = ssocket;
	}

	/**
	 * The runnable interface method. start the servers listening process. 
	 */
	public void run() { 
		start(port);
	}
	
	/**
	 * The method to check if the server has already been started. 
	 * @return true if running has been set to true, and false otherwise. 
	 */
	public boolean isRunning() { return running; }
	
	/**
	 * This method starts the main loop for the class, accepting and 
	 * preparing sending the session channels. 
	 * @param port The port to start listening for connections on. 
	 */
	public void start(int port) {
		// create channel and bind it
		LOG.info("Starting on host: " + host + " port: " + port);
		try {
			sschan = ServerSocketChannel.open();
		    	sschan.configureBlocking(false);
		   	ssocket = sschan.socket();
		   	ssocket.bind(new InetSocketAddress(host, port));
	   		selector = Selector.open();
	   		//begin listening for accepting connections from the other nodes
	    	sschan.register(selector,SelectionKey.OP_ACCEPT);
	    	
		this.running = true;
		} catch (IOException ie) {
			fail(ie,"startup failed");
		}
			
		LOG.info("Begin running . . . ");
	
		// listen to incoming connections
		int n = 0;
		int j = 0;
		try {
			while ( running ) {
			    try {
			    	n = selector.select();
			    } catch (Exception e) {
			    	if (!running) break; // stop() closed the selector
			    	fail(e,"select failed");
			    }
			    if (!running) break; // stop() woke the select and may have cleared the selector
			    
			    if (verbose) LOG.debug("select n="+n);
			    if (n==0) {
			    	if (10 < j++)
			    		fail(null,"loop detected");
			    } else {
			    	j=0;
			    }
			    Set selectedKeys = selector.selectedKeys();
			    Iterator it = selectedKeys.iterator();
			    
			    while (it.hasNext()) {
			        SelectionKey key = (SelectionKey) it.next();
			        it.remove();
			        int readyOps = key.readyOps();
			        if (verbose) LOG.debug("kro="+readyOps);
			        if ((readyOps & SelectionKey.OP_READ)
			            == SelectionKey.OP_READ) {
			          doRead(key);
		        }
			        if ((readyOps & SelectionKey.OP_WRITE)
			                == SelectionKey.OP_WRITE) {
			              doWrite(key);
			        }
			        if ((readyOps & SelectionKey.OP_ACCEPT)
			                == SelectionKey.OP_ACCEPT) {
			              try {
							doAccept(key);
						} catch (SocketException e) {
							LOG.error("",e);
						} catch (ClosedChannelException e) {
							LOG.error("",e);
						}	    			    		
			        }   
			    }
			
			}
		} catch (ClosedSelectorException cs) {
			LOG.debug("Caught closed selector exception " , cs);
			
		}
		
		LOG.info("Done running . . . ");
	}
	 	/**
	     * Stop the server. 
	     */
	    public void stop() {
	    	this.running = false;
	    	try {
				selector.close();
			} catch (IOException e1) {
				LOG.error("",e1);
			}
			selector = null;
			try {
				ssocket.close();
			} catch (IOException e) {
				LOG.error("",e);
			}
			ssocket = null;
	        try {
				sschan.close();
			} catch (IOException e) {
				LOG.error("",e);
			}
			sschan = null;
	    }




	/**
     * Set the output directory.
     * @param outDir The String for the new output directory. 
     */
	public void setOutputDir(String outDir) {
		this.outputDir = outDir;
	}
    
	/**
	 * Gets the output directory in this class
	 * @return Returns the String value for the output directory. 
	 */
    public String getOutputDir() {
    	return this.outputDir;
    }
   
    /**
     * Get the local archive for this class. Archive object is needed for 
     * queries and executing information to/from this client node. 
     * @return Returns the Archive object used by this client. 
     */
    public ImageServerArchive getLocArchive() {
		return this.locArchive;
	}


	
	/**
	 * Set the archive variable for this client class so that it can be 
	 * used for queries and actions by the methods in this class. 
	 * @param archive The Archive
	 */
	public void setLocArchive(ImageServerArchive archive) {
		this.locArchive = archive;
	}
	


	/**
	 * Add the results to the hashtable. 
	 * @param channel SocketChannel where the client originates. 
	 * @param result ImageServerCommandResult object providing information about 
	 * the success or failure of the requested action on the client. 
	 */
	protected void addResults(SocketChannel channel, ImageServerCommandResult result) {
		results.put(channel, result);
	}

	
	/**
	 * Method to associate two connections as one. 
	 * @param client SocketChannel Originating on the client. 
	 * @param server SocketChannel Originating on the server. 
	 */
	protected void associateChannelPair(SocketChannel client, SocketChannel server) {
		openRouterChannels.put(client, server);
	}
	
	
	/**
	 * Get the selector used by this class. 
	 * @return Returns the reference to the Selector objet. 
	 */
	protected Selector getSelector() {
		return selector;
	}
	
	public DownloadInfoListener getDownloadInfoListener() {
		return downloadInfoListener;
	}

	public void setDownloadInfoListener(DownloadInfoListener dlist) {
		downloadInfoListener = dlist;
	}


	/**
	 * Method to get the initial accept and register the new channel for 
	 * reading and writing.
	 *
	 * @param sk The originating SelectionKey. 
	 * @throws SocketException Exception that is thrown by non-connections
	 * @throws ClosedChannelException  Method thrown when a request is 
	 * made for a connection that was closed. 
	 */
	private void doAccept(SelectionKey sk) 
	throws SocketException, ClosedChannelException {
		ServerSocketChannel sc = (ServerSocketChannel)sk.channel();
		if (verbose) LOG.debug("accept");
		SocketChannel usc = null;
		
		try { 
			usc = sc.accept();
			usc.configureBlocking(false);
			usc.register(selector, SelectionKey.OP_READ|SelectionKey.OP_WRITE);
		} catch (IOException re) {
			// one client's failure leaves the server running for the others
			LOG.error("registration error", re);
		}
		
	}
	
	/**
	 * Receive a read notification. 
	 * <BR>
	 * <STRONG>Note:</STRONG>This is the main method for reading from the input channels. 
	 * also note that this is used with header objects. 
	 * </BR>
	 * 
	 * @param sk The SelectionKey that is passed along from the Select() statement. 
	 */
	private void doRead(SelectionKey sk) {
		SocketChannel sc = (SocketChannel)sk.channel();
		Header header = readHeader(sc);
		if (header instanceof ImageHeader) {
			ChannelReadAction readAction = new ChannelReadAction((ImageHeader)header, sc, this);
			readAction.execute();
		} else if (header instanceof TextHeader) {
			receiveText((TextHeader)header, sk);			
		}
	}
	
	/**
	 * Execute the pending action queued for the socket channel, if any, 
	 * and remove it afterwards. 
	 * @param sk The SelectionKey that is passed along from the Select() statement. 
	 */
	private void doWrite(SelectionKey sk) {
		if (verbose) LOG.debug("write ready");
		SocketChannel sc = (SocketChannel) sk.channel();
		if (actions.containsKey(sc)) {
			AbstractChannelAction action = actions.get(sc);
			if (action != null) {
				try {
					action.execute();
				} catch (IOException e) {
					e.printStackTrace();
				}
				actions.remove(sc);
			}
		}
	}
	
	
	/**
	 * Method to read the header from the socket channel. 
	 * @param sc The originating socket channel.
	 * @return The header that was read in the proper handled form, which is 
	 * predetermined based on buffer indicators. 
	 */
	private Header readHeader(SocketChannel sc) {
		int len = 0;
		int bytesread = 0;
		StringBuffer headersb = partialHeaders.containsKey(sc) ? partialHeaders.remove(sc) : new StringBuffer();
		ByteBuffer hbyte = ByteBuffer.allocate(1);		
		
		Charset charset = Charset.forName("us-ascii");
	    CharsetDecoder decoder = charset.newDecoder();
	    boolean gotheader = true;
	    Header header = null;

	    try {
			while (headersb.indexOf(Header.getEndtag()) == -1) {
				//failsafe at a fixed maximum header length
			    if ((len = sc.read(hbyte)) != -1 && bytesread < 102400) {
			    	hbyte.flip();
			    	if (len > 0) { //appending the byte to the stringbuilder
			    		bytesread++;
			    		String charstr = decoder.decode(hbyte).toString();
						headersb.append(charstr);
						hbyte.flip();
			    	} else { //nothing more yet: keep the part read and return to the selector
			    		partialHeaders.put(sc, headersb);
			    		return null;
			    	}
			    } else {
			    	//failsafe exit conditon
			    	if (sc.isConnected()) sc.close();
			    	gotheader = false;
			    	break;
			    }
			}
	    

			if (gotheader) {
				//create the header object
				header = createHeader(headersb.toString());
			}
	    } catch (IOException e) {
	    	LOG.error("Trouble reading header", e);
	    }
		return header;
	}
	
	
	/** 
	 * Method to create the header this is accordinng to the type of the data - 
	 * either image data or text. 
	 * @param hstr The String built from the header coming from passed in socket. 
	 * @return The concrete handled Header object based on a string of text. 
	 */
	private Header createHeader(String hstr) {
		HeaderStringHandler hsh = new HeaderStringHandler();
		SAXParser parser = SAXParserPool.getSAXParser();
		StringReader sr = new StringReader(hstr);
		InputSource is = new InputSource(sr);
		try {
			parser.parse(is, hsh);
		} catch (Exception e) {				
			LOG.error("",e);
		} finally {
			//put the SAX parser back in the pool
			SAXParserPool.releaseSAXParser(parser);
		}
		return hsh.getHeader();
	}
	
	
	/**
	 * Method to decode and handle the proper text command. 
	 * @param header The header of the channel communication analyzed for text type properties. 
	 * @param sk The SelectionKey used for the current operation. 
	 */
	private void receiveText(TextHeader header, SelectionKey sk) {
		LOG.debug("Treating data as text.");
		ByteBuffer data = ByteBuffer.allocate(8192);
		SocketChannel sc = (SocketChannel)sk.channel();
		//read the text and handle it if some data was returned
		int len;
		Charset charset = Charset.forName("us-ascii");
		CharsetDecoder decoder = charset.newDecoder();
		CharBuffer charBuffer;

		try {
			if ((len = sc.read(data)) != -1 && len > 0) {
				
				data.flip();
				String textCommand = null;
				try {
					charBuffer = decoder.decode(data);
					textCommand = charBuffer.toString();				
				
					LOG.debug("received text: " + textCommand);
					if (textCommand.contains("<find ")) {
						ChannelFindAction find = new ChannelFindAction(textCommand, sc, this.getLocArchive());
						actions.put(sc, find);
					} else if (textCommand.contains("<move_result ")) {
						procMoveResult(textCommand, sk);
					} else if (textCommand.contains("<move ")) {
						ChannelMoveAction moveAction = new ChannelMoveAction(textCommand, sc, this);
						//move send may take a while, so thread this so the input stream 
						//doesn't just automatically block. 
						Thread moveThread = new Thread(moveAction);
						moveThread.start();
					}
				} catch (CharacterCodingException e2) {
					LOG.error("",e2);
				}
				
			} //end if
		} catch (IOException e1) {
			LOG.error("",e1);
			len = -1;
		}
		//If a -1 is indicated as the value out of the channel's read, then close it, which will be a forced action. 
		if (len < 0) {
			close(sc);
		}
	}


	
	/**
	 * Private method to process the resulting move transaction. 
	 * @param xml The String (xml) for what is hopefully a move result object. 
	 * @param sk The SelectionKey used for the current operation. 
	 */
	private void procMoveResult(final String xml, final SelectionKey sk) {
		LOG.debug("Processing move result");
		try {
			SocketCommandHandler sfp = new SocketCommandHandler();
			SAXParser parser = SAXParserPool.getSAXParser();
			StringReader sr = new StringReader(URLDecoder.decode(xml, "UTF-8"));
			InputSource is = new InputSource(sr);
	

			parser.parse(is, sfp);
			SAXParserPool.releaseSAXParser(parser);
			sr.close();
			ImageServerCommandResult res = sfp.getCommandResult();
			//update the status for the request on the first socket from the client. 
			//the first socket is attached to the second (attachment)
			SocketChannel rc = (SocketChannel) sk.attachment();
			
			if (openRouterChannels.containsKey(sk.channel())) {
				openRouterChannels.remove(sk.channel());
				//check for failure status and set the success / failed for this move command. 
				if ("ERR".equals(res.getStatus())) {
					if (results.containsKey(rc)){
						results.remove(rc);
					} 
					results.put((SocketChannel) sk.attachment(), res);
				}
				//do the followup result for the first channel
				 res = results.get(rc);
				 
				 
				 
				//This means that no more items in the list that connected to the first node , with the first node / socket as the key. 
				if (!openRouterChannels.containsValue(rc)) {
					results.remove(rc);
					StringBuffer sb = new StringBuffer("<socket_move_result result=\"" + res.getStatus() + "\"");
					if (!res.getStatus().equalsIgnoreCase("SUC")) {
						sb.append(" errMsg=\"" + res.getErrMsg() + "\"");

					}
					sb.append("></socket_move_result>");
					AbstractChannelAction action = new ChannelWriteAction(rc, sb.toString());
					actions.put(rc, action);
				}
			}
		} catch (Exception exc) {
			LOG.error("Error processing XML result from receiving node: " + xml, exc);
		}
	}
	
	
	/**
	 * Receive a close access from the channel. 
	 * @param sc The originating SocketChannel to be closed for the connnection. 
	 */
	private void close(SocketChannel sc) {
	
			try {
				sc.close();
			} catch (IOException ce) {
				fail(ce,"close failed");
			}
	}
	
	/** 
	 * Method that is instrumented to pick up exceptions and log and output information about them before taking 
	 * certain actions instrumented in this. 
	 * @param e The exception that has been caught. 
	 * @param s The String to be output. 
	 */
	private void fail(Exception e, String s) {
		if (e != null) { 
			LOG.error(e);
		}
		if (s != null) { 
			LOG.debug(s);
		}
		System.exit(1);
	}

	/**
	 * Utility Method to help with parameters for startup. 
	 * @param s The String representing the parameter. 
	 * @param defaultValue The default value if a non String or incorrect String is passed in.
	 * @return The new integer value either from the parameter or a default/failure indicator. 
	 */
	private static int toInt(String s, int defaultValue) {
		int i;
		try {
			i = new Integer(s).intValue();
		} catch (NumberFormatException exc) {
			i = defaultValue;
		}
		return i;
    }
	
	public class SocketCommandHandler extends DefaultHandler {
		private ImageServerCommandResult mresult = new ImageServerCommandResult();

		/**
		 * Retrieves the result and error message attributes of a move_result
		 * element into the command result.
		 */
		public void startElement(String uri, String localName, String qName, Attributes atts) 
		throws SAXException 
		{
			if (localName.compareTo("move_result") == 0) {				
				mresult.setStatus(atts.getValue("result"));
				mresult.setErrMsg(atts.getValue("errmsg"));
			}
		}

		/**
		 * Returns the command result built from the parsed move result.
		 * @return ImageServerCommandResult containing the move result
		 */
		public ImageServerCommandResult getCommandResult() 
		{
			return mresult;
		}

		/**
		 * External entities and DTDs referenced by the document are not loaded.
		 */
		public InputSource resolveEntity(String publicId, String systemId)
		throws IOException, SAXException
		{
			return new InputSource(new StringReader(""));
		}
	}	
	
	
	/**
	 * A handler that interprets the Header command string that is received by the client 
	 * from the server. 
	 */
	protected class HeaderStringHandler extends DefaultHandler {
		
		private Header header = null;
		private ImageHeader ih = null;
				
		
		
		/** 
		 * Retrieves the attributes stored in an ImageObject XML describing
		 * the image stored on the server.
		 */
		public void startElement(String uri, String localName, String qName, Attributes atts) 
			throws SAXException 
		{
			if (localName.compareTo("header")==0) {
				if (atts.getIndex("datatype")!=-1) {
					if (atts.getValue("datatype").equals(Header.Type.IMAGE.toString())){
						ih = new ImageHeader();
						header = ih;
					} else if (atts.getValue("datatype").equals(Header.Type.TEXT.toString())) {
						header = new TextHeader();
					}
				}
				if (atts.getValue("compression") != null) ih.setCompression(atts.getValue("compression"));
				if (atts.getValue("studyUID")!= null) ih.setStudyUID(atts.getValue("studyUID"));
				if (atts.getValue("imageKey")!= null) ih.setImageKey(atts.getValue("imageKey"));
				if (atts.getValue("archiveTally")!= null) ih.setArchiveTally(atts.getValue("archiveTally"));
				if (atts.getValue("fileLength")!=null) {
				try {
					ih.setFileLength(new Long(atts.getValue("fileLength")));
				} catch (Exception n) { ih.setFileLength(-1L); }
				} 
				if (atts.getValue("scope")!= null) ih.setScope(atts.getValue("scope"));							
			} 
		}

		/**
		 * Returns a Header object from the private variable that is being built.
		 * @return Header containing the header properties determined in this handler
		 * class. 
		 */
		public Header getHeader() 
		{
			return header;
		}

		/**
		 * External entities and DTDs referenced by the header are not loaded.
		 */
		public InputSource resolveEntity(String publicId, String systemId)
			throws IOException, SAXException
		{
			return new InputSource(new StringReader(""));
		}
		
	}	
	
	/**
	 * Runner method
	 * @param args The argument to pass in.
	 */
	public static void main(String[] args) {
		int port = 5050;
		String host = "localhost";
		String outDir = null; 
		int i =0;
		for (i=0;i < args.length;++i) { 
			if (args[i].startsWith("-p")) 
				port = toInt(args[i].substring(2), 5050);
			else if (args[i].startsWith("-h"))
				host = args[i].substring(2);
			else if (args[i].startsWith("-d"))
				debugLevel = toInt(args[i].substring(2), 2);
			else if (args[i].startsWith("-b"))
				outDir = args[i].substring(2);
		}
		outDir = (outDir == null ? DEFAULT_OUTPUT_DIR : outDir);
		
		System.out.println("host: " + host + " debug level:" + debugLevel + " Listening on port:" + port + " baseDir: " + outDir);
		NIOServer server = new NIOServer(host, port);
		server.setOutputDir(outDir);
		server.run();
		System.out.println("Server awake.  sleep for now. ");
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			LOG.error("",e);
		}
		System.out.println("Stopping server");
		server.stop();
		System.out.println("Server stopped supposedly.");
	}
}
