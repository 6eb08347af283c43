package imageserver.client;

import imageserver.client.messaging.FindOrMoveResultsHandler;
import imageserver.client.messaging.GatewayMessaging;
import imageserver.model.Patient;
import imageserver.model.Study;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParser;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import utility.xml.SAXParserPool;

/**
 * MessageThread is a thread which sends a message to the gateway
 * and parses the find or move results in the reply.
 *
 *
 */
public class MessageThread extends Thread
{
    /**
     * Increment after use
     */
    private static int ID = 0;

    /**
     * Each instance sends one message and keeps the parsed patients, ticket and study lookup for
     * the caller to read once isComplete is true.
     */
    Logger LOG = Logger.getLogger(MessageThread.class);

    String parameter = null;
    String message = null;
    String gatewayURL = null;
    List<Patient> patients;
    Ticket ticket;
    int id = 0;
    /**
     * Starts false, so isComplete reports true only once run has parsed the reply.
     */
    private boolean complete = false;
    private boolean verbose = false;
    private List<Study> studyLookup;
	protected GatewayMessaging messaging;

    /**
     * Construct a thread used to send a message to a server to be
     * handled asynchronously. Currently this can take <B>BLOCK</B> while
     * a response is formulated by the recipient.
     *
     * @param messaging    The messaging handler for the gateway url
     * @param parameter the http parameter in the message
     */
    public MessageThread(GatewayMessaging messaging, String parameter)
    {
        this.parameter = parameter;
        this.message = null;
        this.messaging = messaging;
        // The static counter is read and bumped without a lock. Ids are distinct only when
        // instances are created from a single thread.
        id = ID++;
    }

    /**
     * Construct a thread used to send a message to a server to be
     * handled asynchronously. Currently this can take <B>BLOCK</B> while
     * a response is formulated by the recipient.
     *
     * @param messaging    The messaging handler for the gateway url
     * @param parameter the http parameter in the message
     * @param message   the xml string to send to the server
     */
    public MessageThread(GatewayMessaging messaging, String parameter, String message)
    {
        this.parameter = parameter;
        this.message = message;
        this.messaging = messaging;
        id = ID++;
    }

    /**
     * Get the unique id of this thread
     *
     * @return a unique integer id
     */
    public int getID()
    {
        return id;
    }

    /**
     * Indicate the message has been satisfied
     *
     * @return True if reply to host has been received.
     */
    public boolean isComplete()
    {
        return complete;
    }

    /**
     * Set whether the reply from the server has been received.
     *
     * @param complete Indicate that the server has replied.
     */
    public void setComplete(boolean complete)
    {
        this.complete = complete;
    }

    /**
     * Indicates that informative messages from this class should be
     * posted to the LOG.
     *
     * @return If true reporting is verbose
     */
    public boolean isVerbose()
    {
        return verbose;
    }

    /**
     * Indicate that informative messages from this class should be posted to the
     * LOG.
     *
     * @param verbose If true reporting is verbose
     */
    public void setVerbose(boolean verbose)
    {
        this.verbose = verbose;
    }

    /**
     * Return any return patient information from the server host this thread
     * represents.
     *
     * @return The patient info returned from the server
     */
    public List<Patient> getPatients()
    {
        return patients;
    }

    /**
     * Set the patient list
     *
     * @param patients A list of patients
     */
    public void setPatients(List<Patient> patients)
    {
        this.patients = patients;
    }


    /**
     * Return any return lookup information from the server host this thread
     * represents.
     *
     * @return The study lookup info returned from the server
     */
    public List<Study> getStudyLookup()
    {
        return studyLookup;
    }

    /**
     * Return the ticket from the server for this last message.
     *
     * @return the ticket from the last message.
     */
    public Ticket getTicket()
    {
        return ticket;
    }

    /**
     * Set the ticket
     *
     * @param ticket the new ticket
     */
    public void setTicket(Ticket ticket)
    {
        this.ticket = ticket;
    }

    /**
     * Get the xml parameter string
     *
     * @return the message to be sent to the server
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * Set the message to be sent to the server
     *
     * @param message a string representing an xml structure as specified in the
     *                documentation
     */
    public void setMessage(String message)
    {
        this.message = message;
    }



    /**
     * Send a message with the parameters through the gateway messaging and
     * receive the reply.
     *
     */
    @Override
    public void run()
    {
        // If sendMessage throws, complete stays false and no results are stored. Callers polling
        // isComplete then wait until their own timeout.
        String reply = null;
        setComplete(false);
        reply = messaging.sendMessage(parameter, message);

        parseReply(reply);
        setComplete(true);
    }

    /**
     * A null reply makes the StringReader constructor throw. Parse errors are only logged, leaving
     * patients, ticket and lookup at their previous values, normally null.
     */
    private void parseReply(String reply)
    {
        FindOrMoveResultsHandler handler = new FindOrMoveResultsHandler();
        StringReader reader = new StringReader(reply);
        SAXParser parser = null;
        try
        {
            parser = SAXParserPool.getSAXParser();
            parser.parse(new InputSource(reader), handler);

            // All three results come from the same handler, so they always describe the same
            // reply.
            setPatients(handler.getPatients());
            setTicket(handler.getTicket());
            setStudyLookup(handler.getStudyLookup());
        }
        catch (SAXException e)
        {
            LOG.error(e);
        }
        catch (IOException e)
        {
            LOG.error(e);
        }
        finally
        {
            if (parser != null)
            {
                // Returned to the pool in finally so a failed parse does not hold the parser.
                SAXParserPool.releaseSAXParser(parser);
            }
        }

    }

    private void setStudyLookup(List<Study> studyLookup)
    {
        this.studyLookup = studyLookup;
    }
}
