/*
 * An interactive console client that starts a local client node with its archive and socket
 * server, reconnects with the gateway, and then reads commands from standard input until quit or
 * end of input. Each line is matched to a Command constant and dispatched by processParsedLine.
 * Find, findmove, move and echo first prompt for their details on the console thread, then send or
 * run the request on a new thread so the prompt can return. Results go into the shared fields
 * studyLookup, imageCollections, currentTickets and statuses, which later commands such as
 * current, all, status, clear and move with a numeric key read. On exit the node is removed from
 * the network and shut down.
 */
package imageserver.client;

import imageserver.archive.TransactionManagedArchive;
import imageserver.client.node.ClientNode;
import imageserver.model.ImageCollection;
import imageserver.model.ImageInstance;
import imageserver.model.ImageServerEchoDescription;
import imageserver.model.ImageServerFindDescription;
import imageserver.model.ImageServerFindMoveDescription;
import imageserver.model.ImageServerMoveDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.model.Patient;
import imageserver.model.Series;
import imageserver.model.Study;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import utility.java.DateHelper;

/**
 * Request sending, status polling, gateway reconnection, node removal, verbosity and safeParseInt
 * are inherited from BaseClient, since they are called here but not defined.
 */
public class SimulateClient extends BaseClient
{
	static Logger LOG = Logger.getLogger(SimulateClient.class);
	private PrintStream out;
	private InputStream in;
	private BufferedReader bufferedIn;
	/**
	 * Path of the client node configuration, which is loaded only when run starts.
	 */
	private String clientNodeConfig;	
	private String prompt = "Enter request type (find, move, findmove, echo, nodes, current studies, " +
			"all study info, status, update, or clear memory): \n> ";
	/**
	 * Key under which parseCommand stores the most recently recognised line in the environment
	 * table.
	 */
	static final String LAST_COMMAND = "LastCommand";
	/**
	 * Studies from the last find. The position of a study in this list is the index that
	 * printStudyLookup prints and that getMoveDescription accepts as an image key.
	 */
	private List<Study> studyLookup = new ArrayList<Study>();	
	/**
	 * Stays null until a collection-scope find assigns it.
	 */
	private List<ImageCollection> imageCollections;
	private List<Ticket> currentTickets = new ArrayList<Ticket>();
	/**
	 * Status of each tracked move, keyed by its ticket number parsed as an int. getCurrentStatuses
	 * refreshes it from currentTickets, and clearStatus empties both.
	 */
	private Hashtable<Integer, MoveStatus> statuses = new Hashtable<Integer, MoveStatus>();	
	private ClientNode clientNode = null;
	/**
	 * checkCommandType tries these formats in this order when it validates a Date argument.
	 */
	final static SimpleDateFormat[] dateFormats = {new SimpleDateFormat("yyyyMMdd"), new SimpleDateFormat("MM/dd/yyyy"), 
		new SimpleDateFormat("kkmmss"), new SimpleDateFormat("kk:mm:ss"), new SimpleDateFormat("yyyyMMdd kkmmss"),
		new SimpleDateFormat("MM/dd/yyyy kk:mm:ss")};
	
	/**
	 * The first path goes to BaseClient through setConfigFile. The node config is only stored here
	 * and is read later in run.
	 */
	public SimulateClient( String configFile, String localNodeConfig )
	{
		this.clientNodeConfig = localNodeConfig;
		setConfigFile( configFile );
		out = System.out;
		in = System.in;
		bufferedIn = new BufferedReader( new InputStreamReader( in ) );
	}
	
	/**
	 * Kind of argument that checkCommandType can validate. Each Command carries one, but
	 * processParsedLine never consults it.
	 */
	enum CommandTypes {Number, Date, Text, None};
	
	/**
	 * Matching uses only the two names. idx is stored but not used for dispatch, and two pairs of
	 * constants share an idx (102 and 106). AllStudyInfo has an empty short name, so only "all"
	 * selects it: linePattern needs at least one letter, so an empty command can never be matched.
	 */
	enum Command
	{
		Help(0, "help", "h", CommandTypes.Text), 
		Quit(100, "quit", "q", CommandTypes.None),
		Find(101, "find", "f", CommandTypes.None),
		CurrentStudies(102, "current", "c", CommandTypes.Text),
		AllStudyInfo(102, "all", "", CommandTypes.Text),
		Move(103, "move", "m", CommandTypes.Text),
		List(104, "nodes", "n", CommandTypes.Text),
		Clear(105, "clear", "cl", CommandTypes.Text),
		Status(106, "status", "s", CommandTypes.Text),
		Update(106, "update", "u", CommandTypes.Text),
		FindMove(107, "findmove", "fm", CommandTypes.Text),
		Echo(108, "echo", "e", CommandTypes.Text);
		
		int idx;
		String longCommand;
		String shortCommand;
		CommandTypes type;
		
		Command( int idx, String longCommand, String shortCommand, CommandTypes type )
		{
			this.idx = idx;
			this.longCommand = longCommand;
			this.shortCommand = shortCommand;
			this.type = type;
		}
		public int idx(){ return idx; }
		public String longCommand(){ return longCommand; }
		public String shortCommand(){ return shortCommand; }
		public CommandTypes type(){ return type; }
	}

	/**
	 * A recognised command plus the trimmed remainder of its line. It is an EnvItem so that it can
	 * be stored in the environment table.
	 */
	private class ParsedLine implements EnvItem
	{
		Command command;
		String args;
		
		ParsedLine( Command command, String args )
		{
			this.command = command;
			this.args = args;
		}
	}
	
	/**
	 * Group 1 is the first word, which must begin with a letter; group 2 is everything after it.
	 * For example, "current studies" yields "current" and " studies", so the multi-word choices in
	 * the prompt resolve through their first word.
	 */
	private static Pattern linePattern = Pattern.compile("\\s*([A-Za-z][A-Za-z0-9]*)(.*)");	
	
	/**
	 * If loading or starting the node throws IOException, running stays false and the loop is
	 * skipped, but the teardown check below still runs.
	 */
	public void run()
	{
		boolean running = false;
		Hashtable<String, EnvItem> env = new Hashtable<String, EnvItem>();
		try
		{	
			clientNode = ClientNode.loadFromFile( new File( clientNodeConfig ) );
			clientNode.startArchive();
			clientNode.startSocketServer();
			
			reconnectWithGateway();
			running = true;
		}
		catch ( IOException iox)
		{
			iox.printStackTrace(out);
		}
		
		while ( running )
		{	
			try
			{	
				printPrompt();
	
				String line = bufferedIn.readLine();
				// End of input ends the loop as quit does. Blank lines skip parsing and show the prompt again.
				running = line != null;
				if ( line != null && line.trim().length() > 0 )
				{
					// An unrecognised word gives null, which leaves running true, so the prompt is
					// shown again.
					ParsedLine lastCommand = parseCommand( line.trim(), env );
					if ( lastCommand != null )
					{
						running = processParsedLine( env, lastCommand );
					}
				}
			}
			catch ( IOException e )
			{
				LOG.error("Can't get input", e );
				running = false;
			} 
		}
		
		// Teardown runs only when a local node is registered. It deregisters the node before
		// shutting down its listener.
		if ( getLocalPACSNode() != null )
		{
			removeClientNode( getLocalPACSNode() );
			
			System.out.println("** You've been removed from the PACS network **");
			//Stop listening on port
			clientNode.shutdown();
			clientNode = null;
			System.gc();
		}
		
		LOG.debug( "Run method complete" );
	}
	
	/**
	 * Prints each command and its value from a table keyed by Command. This is a different table
	 * from the string-keyed one that run builds.
	 */
	void printEnv( Hashtable<Command, String> env )
	{
		out.println( "Environment:" );
		for (Command c : env.keySet() )
		{
			out.println( c + ":" + env.get( c ) );
		}
	}

	/**
	 * The word is compared case-insensitively with each constant's short name and then its long
	 * name, in declaration order, and the first equal one wins. For example, "FM" equals the short
	 * name of FindMove. A word that fits the pattern but matches no constant returns null without
	 * printing a message; only text the pattern rejects is reported as unknown.
	 */
	private ParsedLine parseCommand( String line, Hashtable<String, EnvItem> env ) 
	{
		ParsedLine lastCommand = null;
		Matcher matcher = linePattern.matcher(line);
		if ( matcher.matches() )
		{
			String command = matcher.group(1).trim();

			for ( Command c : Command.values() )
			{
				if ( command.toLowerCase().equals(c.shortCommand().toLowerCase()) || command.toLowerCase().equals(c.longCommand().toLowerCase()) )
				{
					// None of the handlers in processParsedLine reads this argument text; extra
					// details are prompted for on later lines.
					String arg = matcher.group(2).trim();
					lastCommand = new ParsedLine( c, arg );
					env.put(LAST_COMMAND, lastCommand);
					break;
				}
			}		
		}
		else
		{
			printUnknownCommand( line );
		}
		return lastCommand;
	}

	/**
	 * Returns false only for Quit. The request descriptions are read on this thread before each
	 * worker starts, so a worker never competes with the main loop for console input. Each worker
	 * prints the prompt again when it finishes.
	 */
	private boolean processParsedLine(final Hashtable<String, EnvItem> env, ParsedLine line ) 
	{
		boolean stillRunning = true;
		switch ( line.command )
		{
			case Quit:
				if ( isVerbose() )
				{
					out.println( "End of Session." );
				}
				stillRunning = false;
				break;
			case Echo:
				// Null when the node line is empty or input has ended.
				final ImageServerEchoDescription echo = getEchoDescription();
				
				Thread echoThread = new Thread( 
						new Runnable() {
							@Override
							public void run() {
								try
								{
									if (isVerbose())
									out.println( "Your echo request was sent." );	
									out.println( sendEchoRequest( echo ));
									
									printPrompt();
								}
								catch ( Exception e )
								{
									LOG.error( "", e );
								}			
							}				
						});
				echoThread.start();
				break;
			case Find:
				// A blank or "LOCAL" node queries the local archive; any other node gets a
				// GZIP-compressed remote request. COLLECTION scope fills imageCollections, and
				// every other scope fills studyLookup. Both lists are printed afterwards, so
				// results left from an earlier find of the other kind are printed too.
				final ImageServerFindDescription find = getFindDescription();				
				Thread findThread = new Thread( 				
					new Runnable() {
						@Override
						public void run() {
							try
							{
								String node = find.getNodeDescription().getName();
								if ( node == null || node.equals("") || node.equalsIgnoreCase("LOCAL"))
								{
									getArchive().beginTransaction();
									
									if ( find.getResultScope() == ImageServerFindDescription.Scope.COLLECTION )
									{
										ImageCollection query = new ImageCollection();
										// The collection is looked up by name, and that name is
										// the first requested key.
										if ( !find.getRequestedUIDs().isEmpty() ) query.setName( find.getRequestedUIDs().get(0) );
										imageCollections = getArchive().getImageCollection( query );
									}
									else
									{
										doLocalSearch(find);
									}
									
								}
								else
								{
									find.setCompression(imageserver.model.ImageServerFindDescription.Compression.GZIP);
									LOG.debug( "Sending find request: " + find.toXML() );
									if ( find.getResultScope() == ImageServerFindDescription.Scope.COLLECTION )
									{
										imageCollections = sendFindCollectionRequest( find );
									}
									else
									{
										studyLookup = sendFindRequest( find );
									}
								}
								printImageCollections(imageCollections, System.out);
								printStudyLookup( studyLookup, System.out );
								// The local search only reads data, so its transaction is rolled
								// back rather than committed.
								getArchive().rollbackTransaction();
								printPrompt();
							}
							catch ( Exception e )
							{
								LOG.error( "", e );
							}			
						}				
					});
				findThread.start();
				LOG.debug( "Querying server . . ." );
				break;
			case FindMove:
				final ImageServerFindMoveDescription currentFMove = getFindMoveDescription();				
				Thread findMoveThread = new Thread( 
					
					
					new Runnable() {
						@Override
						public void run() {
							try
							{
								String fnode = currentFMove.getFromNode();
								if ( fnode == null || fnode.equals("") || fnode.equalsIgnoreCase("LOCAL"))
								{	
									Study s = new Study();			
									
									if ( !(currentFMove.getPatientID() == null || currentFMove.getPatientID().equals("")) )
									{
										Patient pat = new Patient();
										pat.setPatID( currentFMove.getPatientID() );
										s.setPatient(pat);
									}
									
									if ( !(currentFMove.getModality() == null || currentFMove.getModality().equals("")) )
									{
										s.setModsInStudy( currentFMove.getModality() );
									}
									
									if ( currentFMove.getStartDate() != null && currentFMove.getStartDate().equals("") )
									{
										currentFMove.setStartDate(null);
									}
									if ( currentFMove.getEndDate() != null && currentFMove.getEndDate().equals("") )
									{
										currentFMove.setEndDate(null);
									}
								}

								// The request is sent whichever source node was entered; the block
								// above only clears empty dates on the description.
								Ticket ticket = sendFindMoveRequest( currentFMove );
			
								if ( isVerbose() )
								out.println( "Your move request was sent." );	
								printTicketInfo( ticket );
			
								// A ticket number given as the literal text "null" counts as
								// having no ticket, so the move is not tracked.
								if ( ticket.getTicketNumber() != null && !ticket.getTicketNumber().equals("null"))
								{
									currentTickets.add( ticket );
									getCurrentStatuses();
									printStatuses( true );
									printPrompt();
								}
								else
								{
									out.println("no move to track ...");
								}
							}
							catch ( Exception e )
							{
								LOG.error( "", e );
							}			
						}				
					});
				findMoveThread.start();
				break;				
			case Move:
				final ImageServerMoveDescription move = getMoveDescription();
				Thread moveThread = new Thread( 
						new Runnable() {
							@Override
							public void run() {
								try
								{
									Ticket ticket = sendMoveRequest( move );
				
									if ( isVerbose() )
									out.println( "Your move request was sent." );	
									printTicketInfo( ticket );
				
									// Tracking a move adds its ticket and then refreshes and
									// prints the statuses of every tracked ticket, not only the
									// new one.
									if ( ticket != null && ticket.getTicketNumber() != null && !ticket.getTicketNumber().equals("null"))
									{
										currentTickets.add( ticket );
										getCurrentStatuses();
										printStatuses( true );
										printPrompt();
									}
									else
									{
										out.println("no move to track ...");
									}
								}
								catch ( Exception e )
								{
									LOG.error( "", e );
								}			
							}				
						});
				moveThread.start();
				break;			
			case List:
				try
				{
					// Unlike the request commands, the node listing runs on the console thread, so
					// the prompt waits until it completes.
					List<ImageServerNodeDescription> nodes = retrieveAvailableNodes();
					printPacsNodes( nodes );
				}
				catch ( Exception e )
				{
					LOG.error( "", e );
				}
				break;
			case Update:
				try
				{
					out.print( "File path: " );
					String path = bufferedIn.readLine();
					// Elapsed time is logged in whole seconds because of integer division; for
					// example, 2500 ms is logged as 2.
					long beginTS = new Date().getTime();
					getArchive().beginTransaction();
					// The path is read from the next console line and passed unchanged to the
					// archive.
					getArchive().updateArbitrary( path );
					long endTS = new Date().getTime();
					LOG.debug( "Update time elapsed: " + (endTS-beginTS)/1000 + " seconds");
				}
				catch ( Exception e )
				{
					LOG.error( "", e );
					try 
					{
						getArchive().rollbackTransaction();
					} 
					catch (Exception ex) 
					{
						LOG.error("", ex );
					}
				}
				finally
				{
					try 
					{
						getArchive().commitTransaction();
					} 
					catch (Exception ex) 
					{
						LOG.error("", ex );
					}
				}
				break;
			case Status:
				if (isVerbose())
				out.println("Fetching current move statuses. . .");
				getCurrentStatuses();
				printStatuses( isVerbose() );
				break;
				
			case CurrentStudies:
				if (isVerbose())
				out.println( "Current found studies." );
				printStudyLookup( studyLookup, System.out );
				break;
				
			case AllStudyInfo:
				if (isVerbose())
				out.println( "All study info." );
				printAllStudyInfo( studyLookup, System.out );
				break;
				
			case Clear:
				if (isVerbose())
				out.println("Clearing studies and status");
				// Clears tracked tickets and statuses, found studies and collections, so a later
				// move can no longer use a study index from an earlier find.
				clearStatus();
				clearStudyLookup();
				clearCollections();
				break;
			default:
				out.println( "Command not recognized: " + line.command );
				break;
		}
		return stillRunning;
	}

	private void clearCollections() {
		// No collections exist until a collection find has run
		if ( imageCollections != null )
		{
			imageCollections.clear();
		}
	}

	protected void printImageCollections( List<ImageCollection> imageCollections, PrintStream out )
	{
		if ( imageCollections == null || imageCollections.size() == 0 )
		{
			out.println("No image collections found.");
		}
		else
		{
			out.println( "Image collections: " );
			for ( ImageCollection coll : imageCollections )
			{
				out.println( "COLL: " + coll.toXML() );
			}				
		}		
	}

	/**
	 * Polls every ticket in order. A ticket whose number parses to the same int as an earlier one
	 * overwrites that entry.
	 */
	private void getCurrentStatuses() 
	{
		for ( Ticket ticket : currentTickets )
		{
			MoveStatus status = getStatusUpdate(ticket);
			statuses.put( safeParseInt( ticket.getTicketNumber() ), status );
		}
	}

	private ImageServerEchoDescription getEchoDescription()
	{
		ImageServerEchoDescription desc = null; 
		try
		{	
			out.print( "Node: ");	
			String node = bufferedIn.readLine();
			if ( node != null && !node.equals("") )
			{
				desc = new ImageServerEchoDescription( node );
			}
		}
		catch ( IOException iox )
		{
			iox.printStackTrace(out);
		}
		
		return desc;
	}
	
	
	/**
	 * Prompts for the source node, then for target nodes until a blank line or end of input, then
	 * for image keys the same way, and finally for the archive type. For any scope other than
	 * COLLECTION, a key without a '.' is read as an index into studyLookup: after a find that
	 * prints "0: ...", key "0" with scope STUDY becomes that study's UID. An index outside the
	 * list skips the key through continue, and because that key is not blank, prompting goes on.
	 */
	private ImageServerMoveDescription getMoveDescription()
	{
		ImageServerMoveDescription desc = null; 
		try
		{	
			out.print( "From node: ");	
			String fromNode = bufferedIn.readLine();
			
			desc = new ImageServerMoveDescription( fromNode );
			
			String toNode = null;
			do
			{	
				out.print( "Move to node(s): ");	
				toNode = bufferedIn.readLine();
				if ( toNode != null && !toNode.equals("") )
				{
					desc.addTargetNode( toNode );
				}
			}
			while ( toNode != null && !toNode.equals("") );
			
			String key = null;
			do
			{	
				out.print( "Add image key: ");	
				key = bufferedIn.readLine();
				if ( key != null && !key.equals("") )
				{
					out.print( "UID scope (STUDY,SERIES,INSTANCE,COLLECTION): ");
					String scopestr = bufferedIn.readLine();
					ImageServerFindDescription.Scope scope = ImageServerFindDescription.Scope.getScope( scopestr ); 
					if ( scope != ImageServerFindDescription.Scope.COLLECTION && !key.contains(".") )
					{
						int studIdx = safeParseInt( key );
						Study study = studyLookup != null && studIdx >= 0 && studIdx < studyLookup.size() ? studyLookup.get( studIdx ) : null;
						if ( study != null )
						{
							key = study.getStudyUID();
						}
						else continue;
					}
					desc.addTargetImage( key, scope.toString() );
				}
			}
			while ( key != null && !key.equals("") );

			desc.setCompression("ZIP");
			
			out.print( "PACS: ");	
			String pacs = bufferedIn.readLine();
			// Only the two named values are accepted, case-insensitively. Anything else, including
			// end of input, falls back to the first.
			if ( pacs == null || !(pacs.equalsIgnoreCase("GEPACS") || (pacs.equalsIgnoreCase("MEDIASTORE"))) )
			{
				pacs = "GEPACS";
			}
			desc.addParameter( "PACS", pacs );
		}
		catch ( IOException iox )
		{
			iox.printStackTrace(out);
		}
		
		return desc;
	}
	
	/**
	 * Prompts in a fixed order: node, begin date, end date, modality, result scope and patient ID,
	 * then image keys with their scopes until a blank line. Blank dates are left unset. A blank
	 * scope leaves the description's default unchanged, and any other text that names no scope
	 * becomes STUDY; for example, "series" becomes SERIES and "xyz" becomes STUDY.
	 */
	private ImageServerFindDescription getFindDescription()
	{
		ImageServerFindDescription desc = null; 
		try
		{	
			out.print( "Node: ");	
			String node = bufferedIn.readLine();
			out.print( "Begin date: ");	
			String beginDate = bufferedIn.readLine();
			out.print( "End date: " );	
			String endDate = bufferedIn.readLine();
			out.print( "Modality: " );	
			String modality = bufferedIn.readLine();
			out.print( "Scope: " );
			String scope = bufferedIn.readLine();
			out.print( "Patient ID: " );	
			String patientId = bufferedIn.readLine();
			
			desc = new ImageServerFindDescription(patientId);
			if ( beginDate != null && !"".equals(beginDate) ) desc.setStartDate( new Date( DateHelper.getDate( beginDate ).getTime() ) );
			if ( endDate != null && !"".equals(endDate) ) desc.setEndDate( new Date( DateHelper.getDate( endDate ).getTime() ) );
			desc.setModality( modality );
			desc.setNodeDescription( new ImageServerNodeDescription( node ));			
			
			String key = null;
			do
			{	
				out.print( "Image key: ");	
				key = bufferedIn.readLine();
				if ( key != null && !key.equals("") )
				{
					out.print( "Image key scope (STUDY,SERIES,INSTANCE,COLLECTION): ");	
					String keyScope = bufferedIn.readLine();
					desc.addRequestedUID( key, keyScope );
				}
			}
			while ( key != null && !key.equals("") );				
			
			if ( scope != null && !scope.equals("") )
			{				
				ImageServerFindDescription.Scope resultScope = ImageServerFindDescription.Scope.STUDY;
				if ( scope.equalsIgnoreCase( ImageServerFindDescription.Scope.SERIES.toString() ) )
					resultScope = ImageServerFindDescription.Scope.SERIES;
				if ( scope.equalsIgnoreCase( ImageServerFindDescription.Scope.INSTANCE.toString() ) )
					resultScope = ImageServerFindDescription.Scope.INSTANCE;
				if ( scope.equalsIgnoreCase( ImageServerFindDescription.Scope.COLLECTION.toString() ) )
					resultScope = ImageServerFindDescription.Scope.COLLECTION;
				LOG.debug("Result scope: " + resultScope );	
				desc.setResultScope( resultScope.toString() );				
			}	
		}
		catch ( IOException e)
		{
			LOG.error( "", e );
		}
		
		return desc;
	}

	/**
	 * Uses the same prompts as getFindDescription, then reads target nodes instead of image keys.
	 * Its scope check has no COLLECTION case, so "collection" is sent as STUDY.
	 */
	private ImageServerFindMoveDescription getFindMoveDescription()
	{
		ImageServerFindMoveDescription fmdesc = null;
		try
		{	
			out.print( "Node: ");	
			String node = bufferedIn.readLine();
			out.print( "Begin date: ");	
			String beginDate = bufferedIn.readLine();
			out.print( "End date: " );	
			String endDate = bufferedIn.readLine();
			out.print( "Modality: " );	
			String modality = bufferedIn.readLine();
			out.print( "Scope: " );
			String scope = bufferedIn.readLine();
			out.print( "Patient ID: " );	
			String patientId = bufferedIn.readLine();
			
			fmdesc = new ImageServerFindMoveDescription(patientId);
			fmdesc.setFromNode(node);
			if ( beginDate != null && !"".equals(beginDate) ) fmdesc.setStartDate( new Date( DateHelper.getDate( beginDate ).getTime() ) );
			if ( endDate != null && !"".equals(endDate) ) fmdesc.setEndDate( new Date( DateHelper.getDate( endDate ).getTime() ) );
			fmdesc.setModality( modality );		
			
			String toNode = null;
			do
			{	
				out.print( "Move to node(s): ");	
				toNode = bufferedIn.readLine();
				if ( toNode != null && !toNode.equals("") )
				{
					fmdesc.addTargetNode( toNode );
				}
			}
			while ( toNode != null && !toNode.equals("") );
			
			if ( scope != null && !scope.equals("") )
			{				
				ImageServerFindDescription.Scope resultScope = ImageServerFindDescription.Scope.STUDY;
				if ( scope.equalsIgnoreCase( ImageServerFindDescription.Scope.SERIES.toString() ) )
					resultScope = ImageServerFindDescription.Scope.SERIES;
				if ( scope.equalsIgnoreCase( ImageServerFindDescription.Scope.INSTANCE.toString() ) )
					resultScope = ImageServerFindDescription.Scope.INSTANCE;
				LOG.debug("Using scope: " + resultScope );	
				fmdesc.setResultScope( resultScope.toString() );				
			}
		}
		catch ( IOException e )
		{
			LOG.error( "", e );
		}
		
		return fmdesc;
	}

	private void printUnknownCommand( String line )
	{
		out.println( "Unknown command: " + line );
	}	
	
	/**
	 * Number accepts only a run of digits: "42" passes and "-1" fails. Date tries each format
	 * until one parses. DateFormat.parse only needs the start of the text to match, so trailing
	 * characters do not make it fail. Text and None always pass.
	 */
	public boolean checkCommandType( String str, CommandTypes type )
	{
		boolean success = false;
		Pattern numberPattern = Pattern.compile("[0-9]+");
		switch ( type )
		{
			case Number:
				success = numberPattern.matcher(str).matches();
				break;
				
			case Date:
				Date d = null;
				for ( SimpleDateFormat f : dateFormats )
				{
					try
					{
						d = f.parse( str );
						break;
					}
					catch ( ParseException e ){ d = null; }
				}
				success = d != null;				
				break;
				
			case Text:
			case None:
				success = true;
			break;
		}
		return success;
	}
	
	public void printPrompt()
	{
		out.print( getPrompt() );
	}
	
	public String getPrompt()
	{
		return this.prompt;
	}
	
	public void setPrompt( String prompt )
	{
		this.prompt = prompt;
	}
	
	public void clearStudyLookup(){ studyLookup.clear(); }
	public void clearStatus(){ currentTickets.clear(); statuses.clear(); }

	/**
	 * A separator is printed before each ticket's block because cur is always below max inside the
	 * loop. The local list shadows the statuses field and is sorted in place. Each image shows its
	 * download info from the client node, or "n/a", and node throughput is printed once per
	 * ticket.
	 */
	protected void printStatuses( boolean verbose )
	{		
		System.out.println( "# Requests: " + statuses.size() );
		
		int max = statuses.size(), cur = 0;
		for ( Integer ticket : statuses.keySet() )
		{
			if ( cur < max )
			{
				System.out.println("----------------");
			}
			cur++;
			
			MoveStatus ms = statuses.get( ticket );
			List<ImageStatus> statuses = ms.getImageStatuses();
			Collections.sort(statuses);
			for ( ImageStatus r : statuses )				
			{
				System.out.print( r.toString() );
				System.out.println(" | " + (clientNode.getDownloadInfo(r.getImage())==null?"n/a":clientNode.getDownloadInfo(r.getImage())) );
			} 
			
			System.out.println("Node throughput: " + clientNode.getNodeThroughput() + " kb/sec");
		}					
	}	
	
	protected void printTicketInfo( Ticket ticket )
	{
		if ( ticket != null ){
		System.out.println( "Your ticket number is " + ticket.getTicketNumber() );
		}
		else System.out.println( "No ticket number found." );
	}

	/**
	 * Prints one line per node, with name, cluster, address and port in fixed-width, left-aligned
	 * columns.
	 */
	protected void printPacsNodes( List<ImageServerNodeDescription> nodes )
	{
		System.out.println( "### List of Available PACS Nodes ###" );
		ImageServerNodeDescription node;
		Object [] args;
		for ( int i = 0; i < nodes.size(); i++ )
		{
			node = nodes.get( i );
			args = new Object[]{node.getName(), node.getCluster(), node.getIPAddress(), node.getPort()};
			System.out.printf("N: %-15s CL: %-8s IP: %-30s P: %-7s\n",args);
		}		
	}	
	
	/**
	 * The numbers printed here start at zero and are the indexes that getMoveDescription accepts
	 * in place of a study UID.
	 */
	protected void printStudyLookup( List<Study> studyLookup, PrintStream out )
	{
		try
		{
			if ( studyLookup == null || studyLookup.size() == 0 )
			{
				out.println("No studies found.");
			}
			else
			{
				int i =0;
				for (Study s : studyLookup ) out.println( i++ + ": " + s.toString() );
			}
		}
		catch ( RuntimeException ex )
		{
			LOG.error( "trouble with lookup", ex );
		}
	}	
	
	/**
	 * Studies that already have an id are first loaded through the archive so that their full
	 * instance-level XML can be printed. The transaction is always rolled back in finally because
	 * nothing is written. A null list prints a message, but an empty list prints nothing.
	 */
	private void printAllStudyInfo( List<Study> studies, PrintStream stream )
	{	
		try
		{
			if ( studies == null )
			{
				stream.println("No studies to display");
			}
			else
			{
				getArchive().beginTransaction();
			
				int i = 0;
				for ( Study s: studies )
				{
					if ( s.getId() != null )
					{
						getArchive().load(s, s.getId());
					}
					stream.println( i++ + ": " + s.toXML( ImageServerFindDescription.Scope.INSTANCE ) );
				}
			}
		}
		catch ( RuntimeException ex )
		{
			LOG.error( "Trouble with all", ex );
		}
		finally
		{
			try 
			{
				getArchive().rollbackTransaction();
			}
			catch (Exception e) 
			{
				LOG.debug("", e );
			}
		}
	}
	
	/**
	 * Works only after run has loaded clientNode, and not after teardown sets it back to null.
	 */
	private TransactionManagedArchive getArchive() 
	{
		return clientNode.getArchive();
	}
	
	/**
	 * Builds an example Study from the patient ID, the modality and the first requested key. The
	 * scope recorded for that key chooses the lookup: SERIES gathers the distinct parent studies
	 * of the series under that study UID, INSTANCE treats the key as an instance UID and keeps
	 * that instance's study, COLLECTION fetches a collection by that name, and any other scope
	 * runs findStudy with the example and the formatted date bounds.
	 */
	private void doLocalSearch(ImageServerFindDescription find) 
	{
		ImageServerFindDescription.Scope lookupScope = ImageServerFindDescription.Scope.STUDY;
		Study s = new Study();
		
		if ( !(find.getPatientID() == null || find.getPatientID().equals("")) )
		{
			Patient pat = new Patient();
			pat.setPatID( find.getPatientID() );
			s.setPatient(pat);
		}
		if ( !(find.getModality() == null || find.getModality().equals("")) )
		{
			s.setModsInStudy( find.getModality() );
		}
		if ( !find.getRequestedUIDs().isEmpty() ) 
		{
			s.setStudyUID( find.getRequestedUIDs().get(0) );
			lookupScope = find.getUIDScope( s.getStudyUID() );
		}
		
		if ( find.getStartDate() != null && find.getStartDate().equals("") )
		{
			find.setStartDate(null);
		}
		if ( find.getEndDate() != null && find.getEndDate().equals("") )
		{
			find.setEndDate(null);
		}
		
		switch ( lookupScope )
		{
			case SERIES:
				List<Series> foundSeries = getArchive().findSeries(s.getStudyUID(), null, null);
				studyLookup = new ArrayList<Study>();
				for ( Series series : foundSeries )
				{
					Study study = series.getStudy();
					if ( !studyLookup.contains( study ) ) studyLookup.add( study );	
				}					
				break;
			
			case INSTANCE:
				ImageInstance foundInstance = getArchive().findInstance(s.getStudyUID());
				studyLookup = new ArrayList<Study>();					
				Study foundStudy = foundInstance.getSeries().getStudy();
				studyLookup.add( foundStudy );				
				break;
				
			case COLLECTION:
				String name = find.getRequestedUIDs().get(0);
				LOG.debug( "Doing collection lookup id: " + name );
				imageCollections = getArchive().getImageCollection( name );
				break;
				
			default:
				studyLookup = getArchive().findStudy( s, DateHelper.format(find.getStartDate(),0), DateHelper.format(find.getEndDate(),0), find.getResultScope() );
				break;
		}		
	}

	/**
	 * Expects the gateway configuration path and the local node configuration path, and turns
	 * verbose output on before running.
	 */
	public static void main(String[] args) 
	{	
		if ( args.length == 2 ) 
		{
			SimulateClient client = new SimulateClient(args[0], args[1]);
			client.setVerbose(true);
			client.run();
		} 
		else
		{
			System.out.println("usage\n SimulateClient <pathToPACSNodeConfig> <pathToSocketServerConfig>");
		}
	}

	/**
	 * Marker type that lets the string-keyed environment table hold ParsedLine values.
	 */
	private interface EnvItem{}

}
