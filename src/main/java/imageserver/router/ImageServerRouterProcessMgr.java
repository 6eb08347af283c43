package imageserver.router;

import imageserver.router.messaging.HTTPImageServerTrackerMessaging;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Handles commands through processing queues.  It maintains queues for all processing nodes.
 * Submitting commands refer to the node they want to interact with.  Those commands are
 * routed to their appropriate queue for processing.  
 * 
 *
 */
public class ImageServerRouterProcessMgr {

    private static Logger LOG = Logger.getLogger( ImageServerRouterProcessMgr.class );
	
    /**
     * Node name to its queue. addNode, removeNode and setTrackerMessaging change or walk it only
     * while holding this map's lock.
     */
    private HashMap<String,NodeQueue> queues = new HashMap<String, NodeQueue>();
    
    /**
     * Requests submission with the specified node name and command
     *  
     * @param nodeName  a valid node name managed by this processor
     * @param rc        command to be processed
     */
    public int process( String nodeName, ImageServerRouterCommand rc ) {
        // A delay of 0 makes the command available to the node's workers at once.
        return process( nodeName, rc, 0 );
    }
    
    /**
     * Requests submission with the specified node name, command and delay value.
     *  
     * @param nodeName  a valid node name managed by this processor
     * @param rc        command to be processed
     * @param timeout   delay for processing
     */    
    public int process( String nodeName, ImageServerRouterCommand rc, long timeout ) {
        LOG.debug("Processing for node: "+nodeName);
        NodeQueue nq = queues.get( nodeName );
        if( nq == null ) {
            throw new RuntimeException("Cannot process: node name not found: "+nodeName);
        }
        return nq.process( rc, timeout );
    }
    
    /**
     * Requests addition of a new node and associated processing queue.
     * 
     * @param name      the unique node name associated with this node
     * @param concurrency  number of threads to use for processing
     * @param pattern   the timeout pattern to use for resending failed commands 
     */
    public void addNode( String name, int concurrency, String pattern ) {
        LOG.debug("Adding node: "+name+" concurrency: "+concurrency+" retry: "+pattern);
        synchronized( queues ) {
        	NodeQueue oldq = queues.get( name );
        	NodeQueue nq = new NodeQueue( name, concurrency );
            if( pattern != null ) {
                // A malformed pattern throws here, before anything is put in the map.
                nq.setTimeoutPattern( pattern );
            }
            // tmsg may still be null. A later setTrackerMessaging passes it to every queue already
            // in the map.
            nq.setTrackerMessaging( tmsg );
            nq.setProcessManager( this );
            nq.initialize();
            if( oldq != null ) { 
            	queues.remove( name );
            	oldq.handOver( nq );
            	oldq.shutdown();
            }
            queues.put( name, nq );
        }
    }
    
    /**
     * Stops the node's queue after removing it. An unknown name is ignored.
     */
    public void removeNode( String nodeName ) {
    	synchronized( queues ) {
           	NodeQueue nq = queues.get( nodeName );
           	if( nq != null ) {
           		queues.remove( nodeName );
    			nq.shutdown();	
           	}	
    	}
    }
    
    public void setTrackerMessaging( HTTPImageServerTrackerMessaging tmsg ) {
        this.tmsg = tmsg;
        synchronized( queues ) {
	        for( NodeQueue queue : queues.values() ) {
	            queue.setTrackerMessaging( tmsg );
	        }	        
        }
    }
    
    private HTTPImageServerTrackerMessaging tmsg;

    /**
     * In cases where a command fails and needs to be retried, this method is called
     * to handle the process.
     * 
     * @param nodeName name of node where failure occured
     * @param command the command to resubmit
     * @param tryno the number of times this command has tried to process
     * @return the value returned by the node queue for this submission
     */
    public int retry( String nodeName, ImageServerRouterCommand command, int tryno ) {
        // The delay is durations[tryno]. A tryno past the pattern's length throws "Try number not
        // supported". For example, with "5x2m" every valid index gives 120 seconds.
        NodeQueue nq = queues.get( nodeName );
        if( nq == null ) {
            throw new RuntimeException("Cannot process: node name not found: "+nodeName);
        }
        LOG.debug("Retrying against node: "+nodeName+" #"+tryno );
        long timeout = nq.getTimeout( tryno );
        LOG.debug("Using timeout value: "+timeout );
        return nq.process( command, timeout );
    }
    
    
    
    
}
