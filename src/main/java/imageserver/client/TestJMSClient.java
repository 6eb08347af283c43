/*
 * Command-line JMS listener that connects through a JBoss naming server, listens on one queue and
 * one durable topic subscription, and prints the notifications it receives. main fills the
 * connection fields and then calls resetConnection, which looks up the factory and destinations
 * and creates both connections. It then calls setupListener, which creates the sessions, registers
 * this object as the listener and starts delivery. The order matters because setupListener uses
 * the connections that resetConnection creates. The topic connection's exception listener repeats
 * the same two calls every ten seconds until they succeed.
 */
package imageserver.client;

import imageserver.util.jboss.TransferComplete;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dcm4chex.archive.exceptions.ConfigurationException;
import org.dcm4chex.archive.notif.FileInfo;
import org.dcm4chex.archive.notif.SeriesStored;
import org.dcm4chex.archive.notif.StudyDeleted;

public class TestJMSClient implements MessageListener {

	Logger LOG = Logger.getLogger(TestJMSClient.class);
	
    /**
     * Topic connection that carries the durable subscription. It is the only connection given the
     * reconnecting exception listener.
     */
    private TopicConnection tconn;
    /**
     * Queue connection. setupListener closes it if setting up either listener fails.
     */
    private QueueConnection conn;
    private Queue queue;
    private Topic topic;

    private String providerURL;
    private String queueName;
    private String topicName;
    private String topicUsername;
    private String topicPassword;

    /**
     * Subscription name that, together with the client ID set on the topic connection, identifies
     * the durable subscription, so the provider keeps topic messages for it between connections.
     */
    private String subscriptionName;
    private String clientid;

    /**
     * JNDI name of the single factory object, which is cast to both the queue and the topic
     * factory type.
     */
    public static final String CONNECTION_FACTORY = "java:/ConnectionFactory";
	
    /**
     * This method is invoked for each message that arrives on the queue or topic.
     * @param message JMS Message
     */
	public void onMessage(Message message)
	{
		// The cast runs before the try, so a message of any other type throws ClassCastException
		// out of onMessage to the provider.
		ObjectMessage om = (ObjectMessage) message;
		try
		{    
	         Serializable ser = om.getObject();
	         // Only these three payload types are printed; any other object is ignored.
	         if (ser instanceof SeriesStored)
	         {
	        	 SeriesStored ss = (SeriesStored)ser;
	        	 System.out.println("JMS SERIES STORED EVENT \n   studUID: " + ss.getStudyInstanceUID() + "\n   seriUID: " + ss.getSeriesInstanceUID() + "\n   fspath: " + ss.getFileSystemPath());
	        	 // The list is raw, so each element is cast to FileInfo in the loop below.
	        	 List l = ss.getFileInfos();
	        	 Iterator iter = l.iterator();
	        	 while (iter.hasNext())
	        	 {
	        		 FileInfo fi = (FileInfo)iter.next();
	        		 System.out.println("      fp: " + fi.getFilePath() + " s:" + fi.getSOPInstanceUID() + " fsp: " + fi.getFileSystemPath());
	        	 }
	         }
	         else if (ser instanceof StudyDeleted)
	         {
	        	 StudyDeleted sd = (StudyDeleted)ser;
	        	 System.out.println("JMS STUDY DELETED: " + sd.getInstanceAvailabilityNotification());
	         }
	         else if (ser instanceof TransferComplete)
	         {
	        	 TransferComplete tc = (TransferComplete)ser;
	        	 System.out.println("JMS TRANSFER COMPLETE: " + tc.toString());
	         }
	         
	     } catch (JMSException e) 
	     {
	        LOG.error(e);
	     }
		 catch (Throwable e) 
		 {
		    // Any other failure, such as a bad cast inside the loop, is only logged, and the
		    // listener keeps receiving.
		    LOG.error(e);
		 }
	}	
		
    /**
     * Initializes or resets the connection.
     */
    public void resetConnection() throws Exception
    {
        
    	System.out.println("Attempting to connect . . . ");
    	
        // JNDI environment for the JBoss naming client; providerURL names the naming server host.
        Properties env = new Properties();
        env.put(Context.INITIAL_CONTEXT_FACTORY,
                "org.jnp.interfaces.NamingContextFactory");
        env.put(Context.PROVIDER_URL, providerURL);
        env.put("java.naming.factory.url.pkgs",
                "org.jboss.naming:org.jnp.interfaces");
        
        InitialContext iniCtx = null;
        QueueConnectionFactory qcf = null;
        TopicConnectionFactory tcf = null;

        try
        {
            iniCtx = new InitialContext(env);
            // The same object must implement both factory interfaces. Only NamingException and
            // JMSException are wrapped below, so a failed cast escapes as ClassCastException.
            Object factory = iniCtx.lookup(CONNECTION_FACTORY);
            qcf = (QueueConnectionFactory) factory;
            tcf = (TopicConnectionFactory) factory;
            // Destinations are found under the "queue/" and "topic/" prefixes followed by the
            // configured names.
            queue = (Queue) iniCtx.lookup("queue/" + queueName);
            topic = (Topic) iniCtx.lookup("topic/" + topicName);
            conn = qcf.createQueueConnection();
            tconn = tcf.createTopicConnection(this.topicUsername, this.topicPassword);
            System.out.println("Before set clientid: " + tconn.getClientID());
            // The durable subscriber created in setupListener depends on this client ID.
            tconn.setClientID(this.clientid);
            System.out.println("set clientid: " + tconn.getClientID());
            tconn.setExceptionListener(getExceptionListener());
        } 
        catch (NamingException e)
        {
            // Naming and JMS failures are both wrapped in ConfigurationException, so callers
            // handle one exception type.
            throw new ConfigurationException(e);
        } 
        catch (JMSException e)
        {
            throw new ConfigurationException(e);
        } 
        finally
        {
            // The context is closed whether setup succeeded or not. Close errors are ignored so
            // they cannot hide an exception already being thrown.
            if (iniCtx != null)
            {
                try
                {
                    iniCtx.close();
                } catch (Exception ignore)
                {
                }
            }
        }

    }

    /**
     * Get an exception listener to respond to connection loss.
     * 
     * @return ExceptionListener
     */
    private ExceptionListener getExceptionListener()
    {
        return new ExceptionListener()
        {
            public void onException(JMSException arg0)
            {
                // Runs on the provider's callback thread and returns only after a reconnect
                // succeeds. Each attempt waits 10 seconds, rebuilds both connections and
                // listeners, and logs any failure before trying again.
                boolean connected = false;
                while (! connected)
                {
                    try
                    {
                        Thread.sleep(10000);
                        resetConnection();
                        setupListener();
                        connected = true;
                    } 
                    catch (Exception e)
                    {
                        LOG.error(e);
                    }
                }

            }
        };
    }

    /**
     * Setup the queue and topic listeners.
     * 
     * @throws JMSException
     */
    public void setupListener() throws JMSException
    {
        try
        {
            // Non-transacted session with automatic acknowledgement, so a message counts as
            // consumed once onMessage returns.
            QueueSession session = conn.createQueueSession(false,
                    Session.AUTO_ACKNOWLEDGE);
            QueueReceiver receiver = session.createReceiver(this.queue);
            receiver.setMessageListener(this);
            // Delivery starts only here; the listener was registered first, so no message arrives
            // without a handler.
            conn.start();
            System.out.println("Launched JMS Queue Listener");
            
            TopicSession tsess = tconn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            // The subscription is keyed by subscriptionName together with the client ID set in
            // resetConnection.
            TopicSubscriber tsub = tsess.createDurableSubscriber(topic, this.subscriptionName);
            tsub.setMessageListener(this);
            tconn.start();
            System.out.println("Launched JMS Topic Listener");

        } catch (JMSException e)
        {
            // On failure the queue connection is closed, ignoring close errors, and the original
            // exception is rethrown.
            try
            {
                conn.close();
            } catch (Exception ignore)
            {
            }
            throw e;
        }
    }
	
    /**
     * @param args
     */
    public static void main(String[] args)
    {
        try 
        {
        	// Fields are assigned directly because the class has no setters. After setup, messages
        	// arrive on provider threads.
        	TestJMSClient client = new TestJMSClient();
        	client.providerURL = "localhost";
        	client.queueName = "ImageServerImages";
        	client.topicName = "ImageServerStudies";
        	client.topicUsername = "testuser";
        	client.topicPassword = "PASSWORD_PLACEHOLDER";
        	client.subscriptionName = "mysub";
        	client.clientid = "12345";
        	// Must run before setupListener, which needs the connections and destinations created
        	// here.
        	client.resetConnection();
        	client.setupListener();
            System.out.println("Client connected for the first time.");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

}
