/*
 * Polls the gateway on its own thread for the status of the move identified by a ticket, and stops
 * once a poll reports the move as done. Each poll result is copied into the MoveStatus object
 * given at construction, not swapped in, so any caller holding that object sees each update in
 * place. Between polls the thread sleeps for the configured timeout, 15 seconds by default, and
 * the messaging object comes from the superclass.
 */
package imageserver.client;

import imageserver.client.messaging.GatewayMessaging;

import org.apache.log4j.Logger;

/**
 * This class is used to create a separate thread that polls for move status
 * updates until the move is done.
 * 
 *
 */
public class StatusUpdateThread extends MessageThread 
{
    
    /**
     * Pause between polls in milliseconds, so 15000 is 15 seconds.
     */
    private static final long DEFAULT_TIMEOUT = 15000;

    static final String DEFAULT_PREAMBLE = new String("<?xml version=\"1.0\"?>\n");

    private static Logger LOG = Logger.getLogger(MessageThread.class);
    
    private Ticket ticket;

    /**
     * Read by the polling loop. run resets it at start and then sets it from each poll's isDone
     * result.
     */
    private boolean complete = false;

    private long timeout = DEFAULT_TIMEOUT;

    /**
     * Caller-supplied status object that run updates field by field, so references held elsewhere
     * stay current.
     */
    private MoveStatus moveStatus;
    
    public StatusUpdateThread(GatewayMessaging msg, String parameter, Ticket ticket, MoveStatus currentStatus)
    {
        super(msg, parameter);
        this.ticket = ticket;
        this.moveStatus = currentStatus; 
    }

    public void setTimeout(long miliseconds)
    {
        this.timeout = miliseconds;
    }
    
    public long getTimeout()
    {
        return timeout;
    }
    
    @Override
    public boolean isComplete()
    {
        return complete;
    }
    @Override
    public void setComplete(boolean c)
    {
        complete = c;
    }
    
    public MoveStatus getMoveStatus()
    {
        return moveStatus;
    }
    
	@Override
	public void run() 
	{
        // Reset so the loop polls at least once, even if an earlier run left the flag true.
        setComplete(false);
        while (! isComplete())
    	{
            // Blocking gateway request. The returned object is not kept; only its values are
            // copied below.
            MoveStatus status = messaging.getMoveStatus(ticket);
            setComplete(status.isDone());
            // The copy happens before the sleep-or-finish choice, so the final, done status is
            // copied too.
            updateCurrentStatus(status);
            if (! isComplete())
            {
                try
                {
                    // An interrupt only cuts the wait short; polling goes on until the status
                    // reports done.
                    sleep(timeout);
                }
                catch (InterruptedException ie)
                {
                    // doesn't matter if interrupted, just loop again
                }
            }
            else
            {
        		LOG.debug("Status update thread complete.");
            }
    	}
	}

    /**
     * Copies the overall status, ticket, source node and timestamp. The image status list is then
     * refilled with clear and addAll, which keeps the same list object the caller may hold.
     */
    private void updateCurrentStatus(MoveStatus status)
    {
        moveStatus.setOverallStatus(status.getOverallStatus());
        moveStatus.setTicket(status.getTicket());
        moveStatus.setFromNode(status.getFromNode());
        moveStatus.setTimestamp(status.getTimestamp());
        moveStatus.getImageStatuses().clear();
        moveStatus.getImageStatuses().addAll(status.getImageStatuses());
    }

}
