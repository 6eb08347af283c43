package imageserver.router;

import imageserver.router.command.ImageServerFindCommand;
import imageserver.router.command.ImageServerMoveCommand;
import imageserver.router.command.ImageServerMoveCompletedCommand;
import imageserver.router.command.ImageServerRouterCompositeCommand;
import imageserver.router.messaging.HTTPImageServerTrackerMessaging;

import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Using a DelayQueue, this class processes incoming commands at a specific rate providing
 * timeouts (soft) for commands that are wanted to have some time between issuing.
 * 
 *
 */
public class NodeQueue {

    private Logger LOG = Logger.getLogger( NodeQueue.class );
	/**
	 * Five tries spaced 2 minutes apart, which gives durations of [120, 120, 120, 120, 120] and
	 * maxTries 5.
	 */
	public static final String DEFAULT_PATTERN = "5x2m";
	public static final int DEFAULT_CONCURRENCY = 1;

	/**
	 * Any pattern beginning with this leaves durations empty and maxTries 0, so commands are never
	 * retried.
	 */
	public static final String NO_RETRY = "0x0";

	/** Queue to hold requests for this node      */
	private DelayQueue queue;
	/** Number of threads concurrency              */
	private int concurrency = DEFAULT_CONCURRENCY;
	/** Name of associated node                    */
	private String name;
	/** Max # of tries a job should be allowed     */
	private int maxTries;
	/** The timeout pattern to use                 */
	private String timeoutPattern;
	/** Durations (for retries) associated with the timeout pattern */
	private ArrayList<Long> durations;

	/** ExecutorService to manage concurrency      */
	private ExecutorService service = null;

	/** Handles sending updates to the tracker     */
	private HTTPImageServerTrackerMessaging tmsg;

	/** Handles process submission upon failure    */
	private ImageServerRouterProcessMgr processMgr;

	/**
	 * Accepts the name of a node and create a delayed dispatching queue for which to
	 * store processing requests.
	 *   
	 * @param nodeName name of node to associate this queue with
	 */
	public NodeQueue( String nodeName, int concurrency ) {
		name = nodeName;
		this.concurrency = concurrency; 		
	}

	/**
	 * Queues a new processing request to run after the given delay in seconds.
	 * Always returns -1.
	 * @param mc
	 */
	public int process( ImageServerRouterCommand mc, long timeout ) {
		// Always -1. initialize() must have run first, because it creates the queue.
		int trackerID = -1;
		Delayed delayed = new DelayedCommand( mc, timeout );
		queue.offer( delayed );
		return trackerID;
	}

	/**
	 * Assigns a tracker messager to use for updating processing status
	 * @param msging
	 */
	public void setTrackerMessaging( HTTPImageServerTrackerMessaging msging ) {
		tmsg = msging;
	}

	/**
	 * Sets a pattern to use when making retries.
	 * 
	 * @param pattern the string pattern to use at timeout
	 * 
	 * The String pattern should consist of a individual units set of the following:
	 * numofTimesToTry x dd' 'h'['s']' ,
	 * if more than one unit, separate by commas  
	 */
	public void setTimeoutPattern( String pattern ) {
		// Resets durations and maxTries on every call. Tokens are split on 'x' and ','. For
		// example, "2x30s,1x1h" gives durations [30, 30, 3600] and maxTries 3. A missing token or
		// a bad number throws RuntimeException, and so does an unknown unit, from computeTimeout.
		durations = new ArrayList<Long>();
		maxTries = 0;
		timeoutPattern = pattern == null ? null : pattern.trim();

		if( pattern == null || pattern.equals("") || pattern.equals("0") ) {
			timeoutPattern = DEFAULT_PATTERN;
			LOG.debug("Node: "+name+" retry pattern: "+timeoutPattern);
		} else if ( pattern.startsWith(NO_RETRY ) ) {
			return;
		}

		try {
			StringTokenizer patterns = new StringTokenizer( timeoutPattern, "x," );
			while( patterns.hasMoreTokens() ) {
				final String times = patterns.nextToken();
				final String durationpat = patterns.nextToken();
				final String duration = durationpat.substring( 0, durationpat.length() - 1 );
				final char durunits = durationpat.charAt( durationpat.length() - 1 );
				long timeout = computeTimeout( Integer.valueOf( duration ), durunits );
				int numtimes = Integer.valueOf( times );
				for( int i = 0; i < numtimes; i++ ) {
					durations.add( timeout );
					maxTries++;
				}
			}
		} catch( NoSuchElementException ne ) {
			throw new RuntimeException("Invalid pattern string: "+pattern+" e:"+ne.toString() );
		} catch( NumberFormatException e ) {
			throw new RuntimeException("Invalid pattern string: "+pattern+" e:"+e.toString()  );
		}
	}

	/**
	 * Converts a duration in the given unit to seconds.
	 */
	private long computeTimeout( int duration, char units ) {
		// The product is computed in int before it is widened to long. 24855d still fits, but
		// 24856d exceeds Integer.MAX_VALUE and wraps.
		long timeout = 0;
		switch( units ) {
		case 'd': case 'D': // days
			timeout = duration * 60 * 60 * 24;
			break;
		case 'h': case 'H':        
			timeout = duration * 60 * 60;
			break;
		case 'm': case 'M':
			timeout = duration * 60;
			break;
		case 's': case 'S':
			timeout = duration;
			break;
		default:
			throw new RuntimeException("Not a supported unit of time: "+units );
		}
		return timeout;
	}

	/**
	 * Returns the number of seconds to wait before the request times out.
	 * @param tryNumber 
	 * @return
	 */
	public long getTimeout( int tryNumber ) {
		// When no pattern was set, every retry is queued with no delay.
		if( durations == null || durations.size() == 0 ) {
			return 0;
		}
		try {
			return durations.get( tryNumber );
		} catch( IndexOutOfBoundsException i ) {
			throw new RuntimeException("Try number not supported.");
		}
	}

	/**
	 * Returns the max number of times a job should be submitter
	 * before declaring it an error
	 * @return
	 */
	public int getMaxTries() {
		return maxTries;
	}

	/**
	 * Starts up the queue processing
	 */
	public void initialize() {
		// Fewer than one thread is raised to one.
		queue = new DelayQueue();

		if( concurrency < 1 ) {
			concurrency = 1;
		}

		service = Executors.newFixedThreadPool( concurrency );

		// This single Runnable is submitted once per concurrency slot. All workers share it and
		// take from the same queue, and each run() call keeps its own locals.
		Runnable queuePoll = new Thread()
		  {
		    public void run() {
		      
		      while ( !service.isShutdown() ) {
		        LOG.debug("waiting on queue for: " + name);
		        ImageServerRouterCommand command = null;
		        ImageServerRouterCommand currentCmd = null;
		        ImageServerCommandResult cresult = new ImageServerCommandResult();
	
		        boolean retry = false;
		        boolean increased = false;
		        try {
		          // Waits up to a second for the head command's delay to run out, then checks for shutdown.
		          DelayedCommand dc = (DelayedCommand) queue.poll(1, TimeUnit.SECONDS);
		          if (dc == null)
		            continue;
		          LOG.debug("Got queued object for: " + name + " : " + dc);
		          command = dc.getCommand();
		          currentCmd = command;
		          // Tracker messages refer to the innermost current step, while execute() runs on
		          // the outer command.
		          currentCmd = getCurrentNestedComposite(command);

		          // if this is a move command, notify the tracker before it
		          // attempts to execute the move
		          if (currentCmd instanceof ImageServerMoveCommand)
		            logMoveCommand(currentCmd);

		          // increased ensures the finally block decrements only after this increment has
		          // happened, which matters if poll() or this call throws.
		          ImageServerRouter.increaseLoadCount();
		          increased = true;
		          
	
		          // **** EXECUTE THE COMMAND ****
		          cresult = command.execute(); // can throw RetriableException
	
		          String cmdstatus = cresult.getStatus();
		          LOG.debug("cmdstatus: " + cmdstatus);
		          // a successful composite with more steps is queued on the next step's node
		          if (command instanceof ImageServerRouterCompositeCommand) {
		            // Requeued with no delay on the next step's source node when the status is
		            // "SUC", or any non-null status not starting with "ERR". A null status ends
		            // the composite.
		            if (((ImageServerRouterCompositeCommand) command).hasMoreCommands() && (
		                "SUC".equals(cmdstatus) || (cmdstatus != null && !cmdstatus.startsWith("ERR")))) {
		              LOG.debug("command is a composite. and has more commands");
		              ImageServerRouterCompositeCommand compCmd = (ImageServerRouterCompositeCommand) command;
		              processMgr.process( compCmd.peekNextCommand().getSourceNode(), command );
		              LOG.debug("getting errmsg for a composite command");
		            }
		          }	        
		                		  
		  }catch (RetriableException re ) {
			  // If timed out, retry later - requeue 
	            LOG.debug("Failed Try #" + (currentCmd.getTryNumber() + 1) + " of " + getMaxTries() );
	            // The try number is incremented first. Another attempt is made only while the new
	            // value is below maxTries.
	            if( currentCmd != null ) {
	            	currentCmd.incrementTryNumber(); 
	            }
	            int tryno = currentCmd.getTryNumber();
	            retry = shouldRetry( tryno );
	            if( retry ) {
	              doRetry( command, tryno );
	            } else {
	              cresult.setStatus( Constants.Status.ERR.toString() );
	              cresult.setErrMsg("Retryable thrown but all attempts completed ("+tryno+" total).  Giving up now.");
	            }	            
	          } catch (InterruptedException e) {
	            // requeue with a short delay and attempt again
	            LOG.debug("Caught interrupted exception (from increaseLoadCount probably).  Just attempting again.");
	            // Requeued to run again after 5 seconds.
	            process(command,5);
	          } catch (Exception e) {
	        	LOG.debug("Command execution failed: ", e);
	        	cresult.setStatus( Constants.Status.ERR.toString() );
	            cresult.setErrMsg( command.getErrorMessage() );
	          } finally {
	            // cleanup even in the event of exception or error
	            if ( increased ) { // only decrement if increased!
	              ImageServerRouter.decreaseLoadCount();
	            }
	          }
	          
	          // done with this command
	          if (!retry) {
	            // Skipped when a retry was queued, since doRetry already told the tracker. Only
	            // find and move steps get a final update.
	            LOG.debug("FINAL STATUS UPDATE: " + currentCmd);
	            if (currentCmd instanceof ImageServerFindCommand) {
	              LOG.debug("find command");
	              tmsg.sendUpdateMessage(currentCmd, cresult);
	              continue;
	            } 
	           else if (currentCmd instanceof ImageServerMoveCommand) {
	              LOG.debug("Updating with move command: \n" + currentCmd);
	              tmsg.sendUpdateMessage(currentCmd, cresult);
	              LOG.debug("Tracker msg sent: \n" + currentCmd);
	              if (currentCmd instanceof ImageServerMoveCompletedCommand) {
	                LOG.debug("This one's a move completed command!!");
	              }
	            }
	          }
	        }
		      }
		  

			/**
			 * Notify the tracker of a move command before it executes
			 * @param cmd
			 */
			private void logMoveCommand(ImageServerRouterCommand cmd) {
				// Reads the first target image and the first target node, so an empty list throws.
				// The exception reaches the generic handler and sets status ERR.
				ImageServerMoveCommand move = (ImageServerMoveCommand) cmd;
			  int rid = cmd.getRid();
	          String imageKey = move.getDescription().getTargetImages().get(0);
	          String target = move.getDescription().getTargetNodes().get(0);
	          String destination = cmd.getFinalDestination();
	          String xmlmsg = 
	        	  "<move" +
	              " "    + Constants.TrkrConst.REQID.toString() + "=\"" + rid + "\"" +
	              " "    + Constants.TrkrConst.IMG.toString() + "=\"" + imageKey + "\"" +
	              " "    + Constants.TrkrConst.FROM.toString() + "=\"" + cmd.getSourceNode() + "\"" +
	              " "    + Constants.TrkrConst.TO.toString() + "=\"" + target + "\"" +
	              " "    + Constants.TrkrConst.END.toString() + "=\"" + destination + "\"" +
	              "/>";
	          tmsg.sendTrackerMessage (xmlmsg);
			}


			/**
			 * Returns the innermost current command of nested composites,
			 * or the command itself if it is not a composite.
			 */
			private ImageServerRouterCommand getCurrentNestedComposite(
					ImageServerRouterCommand command) {
				// Recurses until it reaches a step that is not itself a composite.
				ImageServerRouterCommand currentCmd = null;
				if (command instanceof ImageServerRouterCompositeCommand) {
		            // get nested composites if there are more
		            currentCmd = ((ImageServerRouterCompositeCommand) command).getCurrentCommand();
		            return getCurrentNestedComposite(currentCmd);
		          }
		        else
		            return command;
		      }

			/**
			 * Notifies the tracker of the retry and resubmits the command
			 * to the node of its current step.
			 * @param command
			 * @param tryno
			 */
			private void doRetry(ImageServerRouterCommand command, int tryno) {
				// The whole outer command is resubmitted to the node of the innermost step, so a
				// composite resumes at the step that failed.
				ImageServerRouterCommand currentCmd;
				if (command instanceof ImageServerRouterCompositeCommand) {
					currentCmd = getCurrentNestedComposite(command);
				} else currentCmd = command;                

				tmsg.sendRetryMessage( currentCmd ); 

				String nodeName = currentCmd.getSourceNode();
				processMgr.retry(nodeName, command, tryno);
			}

		    /**
			 * @param tryno
			 * @return whether another attempt is allowed
			 */
			private boolean shouldRetry(int tryno) {
				return tryno < getMaxTries();
			}
	
		  };
		
		for( int i = 0; i < concurrency; i++ ) {
			service.execute( queuePoll );
		}
	}

	/**
	 * Type to contain a ImageServerRouterCommand in a delayed state.  It
	 * keeps a tracker for its processing timeout.  It too has delays time
	 * governed by the nanosecond() methods.
	 */
	private class DelayedCommand implements Delayed {

		private long trigger;
		private ImageServerRouterCommand command;

		/**
		 * 
		 * @param rc the command to hold
		 * @param secTimeout delay in seconds
		 */
		public DelayedCommand( ImageServerRouterCommand rc, long secTimeout ) {
			command = rc;
			// For example, 120 seconds becomes 120,000,000,000 ns after now.
			trigger = System.nanoTime() + secTimeout * 1000000000L; // nanos per sec.
		}

		/**
		 * Returns the command associated with this
		 * @return
		 */
		public ImageServerRouterCommand getCommand() {
			return command;
		}

		public int compareTo(Delayed d) {
			int returnValue;

			long i= this.trigger;
			long j= ((DelayedCommand) d).trigger;

			if ( i < j ) {
				returnValue= -1;
			} else if ( i > j ) {
				returnValue= 1;
			} else {
				returnValue= 0;
			}
			return returnValue;     
		}

		public boolean equals( Object other ) {
			return ( ( DelayedCommand ) other ).trigger == this.trigger;
		}

		public int hashCode() {
			return 17 * ( int ) ( trigger ^ ( trigger >>> 32 ) ) + command.hashCode();
		}

		public long getDelay( TimeUnit unit ) {
			// Zero or negative once the trigger has passed, which is when DelayQueue releases the
			// command.
			long n = trigger - System.nanoTime();
			return unit.convert( n, TimeUnit.NANOSECONDS );
		}

		public long getTriggerTime() {
			return trigger;
		}
		
		public String toString() {
			return command.getCommandDescription();
		}
	}

	public int getConcurrency() {
		return concurrency;
	}

	public String getTimeoutPattern() {
		return timeoutPattern;
	}

	public void shutdown() {
		// Drops commands still waiting, then stops the pool; its workers end their loops once their
		// current command is done.
		queue.clear();
		service.shutdown();		
	}

	/**
	 * Puts the commands still waiting here into the given queue (a node registered again).
	 */
	void handOver( NodeQueue nq ) {
		nq.queue.addAll( queue );
	}

	public void setConcurrency(int concurrency) {
		this.concurrency = concurrency;
	}

	public void setProcessManager(ImageServerRouterProcessMgr mgr) {
		processMgr = mgr;
	}

	
}
