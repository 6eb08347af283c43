/*
 * Serves as the base for router commands. Each instance records creation, start and end times,
 * takes an id from a static counter, and carries a retry count, ticket number, rid, source node
 * and final destination for the routing code. Subclasses supply execute, a description and an
 * error message. outputResponse writes a result as an XML envelope to the output stream through
 * println and print. It needs the router to be set first and closes the stream afterwards, so it
 * suits one call per command.
 */
package imageserver.router;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * The ImageServerRouterCommand is the abstract class that any implementation
 * of the image server router command is built on.
 */
public abstract class ImageServerRouterCommand {
    private static Logger LOG = Logger.getLogger(ImageServerRouterCommand.class);
    private static final String DEFAULT_PREAMBLE = new String("<?xml version=\"1.0\"?>");
    private static final String DEFAULT_RESPONSE_START = new String("<imageServer>");
    private static final String DEFAULT_RESPONSE_END = new String("</imageServer>");
    /**
     * Shared by all instances; each constructor call takes the current value and then raises it by
     * one.
     */
    private static int ID_COUNTER = 0;
    protected long creationTime = 0;
    protected long startTime = 0;
    protected long endTime = 0;
    private int id = 0;
    private int tryNumber = 0;
    protected ImageServerRouter router = null;
    protected OutputStream out = null;
    private long ticketNumber;
    /**
     * Stays -1 until setRid is called.
     */
    private int rid = -1;
    private String sourceNode;
    private String finalDestination;


    public ImageServerRouterCommand(OutputStream out) {
        this.creationTime = System.currentTimeMillis();
        this.id = ID_COUNTER++;
        this.out = out;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getEndTime() {
        return this.endTime;
    }

    /**
     * While endTime is still 0, the command counts as running and the result is the time elapsed
     * up to now. For example, start 1000, end 0 and now 1500 give 500, while start 1000 and end
     * 1800 give 800.
     */
    public long duration() {
        return this.endTime == 0 ? System.currentTimeMillis() - this.startTime : this.endTime - this.startTime;
    }

    public ImageServerRouter getRouter() {
        return router;
    }

    public void setStartTime(long x) {
        this.startTime = x;
    }

    public void setStartTime() {
        this.startTime = System.currentTimeMillis();
    }

    public void setEndTime(long x) {
        this.endTime = x;
    }

    public void setEndTime() {
        this.endTime = System.currentTimeMillis();
    }

    public void setRouter(ImageServerRouter x) {
        this.router = x;
    }

    public void setOutputStream(OutputStream stream) {
        this.out = stream;
    }

    protected void incrementTryNumber() {
        tryNumber++;
    }

    protected int getTryNumber() {
        return tryNumber;
    }

    protected void resetTryNumber() {
        tryNumber = 0;
    }

    protected void setTicketNumber(long ticketNumber) {
        this.ticketNumber = ticketNumber;
    }

    protected long getTicketNumber() {
        return ticketNumber;
    }

    protected OutputStream getOutputStream() {
        return this.out;
    }

    /**
     * Writes the message wrapped in the image server response envelope to the output stream, then closes it.
     *
     * @param message
     */
    protected void outputResponse(String message) {
        // A missing stream or message ends the call after logging, with nothing written.
        if ( out == null || message == null ) {
            LOG.error("HTTP servlet response object null, no output response.");
            return;
        }
        try {
            println(DEFAULT_PREAMBLE);
            println(DEFAULT_RESPONSE_START);
            // Calls router.getRouterName(), so setRouter must have been called first; any
            // exception in this block is caught below and logged, leaving the envelope partly
            // written.
            println("  <router name=\""+router.getRouterName()+"\"/>");
            println(message);
            println(DEFAULT_RESPONSE_END);
            this.out.flush();
            this.out.close();
        } catch (Exception ex) {
            LOG.error("blowup writing to output stream", ex);
        }
    }

    public abstract String getCommandDescription();

    public abstract ImageServerCommandResult execute();

    /**
     * This is called when a command fails, and we want a human meaningful error message
     */
    public abstract String getErrorMessage();

    public int getRid() {
        return rid;
    }

    public void setRid(int rid) {
        this.rid = rid;
    }

    public String getSourceNode() {
        return this.sourceNode;
    }

    public void setSourceNode(String node) {
        this.sourceNode = node;
    }

    public String getFinalDestination() {
        return this.finalDestination;
    }

    public void setFinalDestination(String finalDestination) {
        this.finalDestination = finalDestination;
    }

    protected void println(String string) {
        this.print(string);
        this.print("\n");
    }

    protected void print(String string) {
        try {
            // Encodes with the platform default charset; a write failure is logged and swallowed,
            // so println and outputResponse carry on with the next write.
            out.write(string.getBytes());
        } catch (IOException e) {
            LOG.error("Trouble writing string", e);
        }
    }

    protected int getId() {
        return this.id;
    }
}
