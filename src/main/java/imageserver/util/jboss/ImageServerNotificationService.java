/*
 * Bridges JMX notifications from a storage service MBean to JMS inside a JBoss service. On start
 * it looks up one connection factory, an image queue and a study topic through JNDI, and opens and
 * starts one queue connection and one topic connection. It then registers three listeners on the
 * MBean named by storeScpServiceName, each with a filter for one notification type. Each listener
 * hands the notification's user data to schedule, which sends SeriesStored objects to the queue
 * and others to the topic, using a new JMS session for each message. Stopping removes the
 * listeners before closing the connections.
 */
package imageserver.util.jboss;

import java.io.Serializable;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.management.Notification;
import javax.management.NotificationFilterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dcm4chex.archive.exceptions.ConfigurationException;
import org.dcm4chex.archive.notif.SeriesStored;
import org.dcm4chex.archive.notif.StudyDeleted;
import org.jboss.system.ServiceMBeanSupport;

/**
 * Receive SCP Server Notifications and send a message to a Queue or Topic.
 */
public class ImageServerNotificationService extends ServiceMBeanSupport implements ImageServerNotificationServiceMBean {

	/**
	 * Used by startJMS; the other methods log through the log field inherited from
	 * ServiceMBeanSupport.
	 */
	private static Logger LOG = Logger.getLogger( ImageServerNotificationService.class );	
	
	/**
	 * queueMessage sets this property only for a positive scheduledTime; schedule always passes 0,
	 * so it stays unset for notifications handled here.
	 */
	public static final String PROPERTY_SCHEDULED_DELIVERY =
		"JMS_JBOSS_SCHEDULED_DELIVERY";
	
	/** JNDI name of factory for the image queue and study topic connections */
	public static final String CONNECTION_FACTORY = "java:ConnectionFactory";

	/** Queue for image files. */
	private String imageQueueName;

	/** Topic for new studies. */
	private String studyTopicName;

	private int concurrency = 1;

	/**
	 * Must name a registered MBean before start, because startService adds its listeners to it.
	 */
	private ObjectName storeScpServiceName ;
	private int deliveryMode = DeliveryMode.PERSISTENT;
	/**
	 * Filled by startJMS and reused by every send until stopJMS closes the connections; calling
	 * queueMessage before start fails with a NullPointerException.
	 */
	private QueueConnection imageConn;
	private TopicConnection studyConn;
	private Queue imageQueue;
	private Topic studyTopic;

	
	public ImageServerNotificationService()
	{
	}

	
	/**
	 * Routes by runtime type: SeriesStored goes to the image queue, StudyDeleted and
	 * TransferComplete go to the study topic, all at default priority. JMS failures are logged and
	 * swallowed, so they do not propagate back into notification dispatch.
	 */
	private void schedule( Serializable ss )
	{
		try
		{
			if( ss instanceof SeriesStored )
				this.queueMessage( ss, Message.DEFAULT_PRIORITY, 0 );
			else
				this.publishMessage( ss, Message.DEFAULT_PRIORITY, 0 );
		}
		catch( JMSException jmse )
		{
			log.error( "Failed to schedule " + ss, jmse );
		}
	}

	
	public final String getImageQueueName() {
		return imageQueueName;
	}

	public final void setImageQueueName(String queueName) {
		this.imageQueueName = queueName;
	}

	public final String getStudyTopicName() {
		return studyTopicName;
	}

	public final void setStudyTopicName(String topicName) {
		this.studyTopicName = topicName;
	}
	
	public final ObjectName getStoreScpServiceName() {
		return storeScpServiceName;
	}

	public final void setStoreScpServiceName(ObjectName storeScpServiceName) {
		this.storeScpServiceName = storeScpServiceName;
	}


	public final int getConcurrency() {
		return concurrency;
	}

	/**
	 * Rejects zero and negatives. A started service is stopped and restarted only when the value
	 * actually changes. Example: setting 3 on a started service holding 1 runs stop, stores 3,
	 * then runs start.
	 */
	public final void setConcurrency(int concurrency) throws Exception {
		if (concurrency <= 0)
			throw new IllegalArgumentException("Concurrency: " + concurrency);
		if (this.concurrency != concurrency) {
			final boolean restart = getState() == STARTED;
			if (restart)
				stop();
			this.concurrency = concurrency;
			if (restart)
				start();
		}
	}

	/**
	 * Both factories come from the same JNDI name, so that object must implement both the queue
	 * and the topic factory interfaces. Destination names get a prefix, e.g. an imageQueueName of
	 * images is looked up as queue/images. Lookup or connection failures become a
	 * ConfigurationException and abort the start.
	 */
	private void startJMS() 
	{
		
		InitialContext iniCtx = null;
		QueueConnectionFactory qcf = null;
		TopicConnectionFactory tcf = null;
		try
		{		
			iniCtx = new InitialContext();
			qcf = (QueueConnectionFactory) iniCtx.lookup(CONNECTION_FACTORY);
			tcf = (TopicConnectionFactory) iniCtx.lookup(CONNECTION_FACTORY);
			imageQueue = (Queue) iniCtx.lookup("queue/" + imageQueueName);
			studyTopic = (Topic) iniCtx.lookup("topic/" + studyTopicName);
			imageConn = qcf.createQueueConnection();
			studyConn = tcf.createTopicConnection();
		} 
		catch( NamingException ne )
		{
			throw new ConfigurationException( ne );
		}
		catch( JMSException jmse )
		{
			throw new ConfigurationException( jmse );
		}
		finally
		{
			if( iniCtx != null )
			{
				try { iniCtx.close(); } catch( Exception x ){}
			}
		}
		
		// A failure to start either connection is only logged, so the service still goes on to
		// register its listeners.
		try { imageConn.start(); studyConn.start(); } catch( JMSException jmse ){ LOG.error( "", jmse ); }
	}
	
	/**
	 * The cast relies on the filter passing only the matching type; user data of another class
	 * would raise ClassCastException.
	 */
	private final NotificationListener seriesStoredListener = new NotificationListener()
	{
		public void handleNotification( Notification notif, Object handback )
		{
			schedule( (SeriesStored)notif.getUserData() );
		}
	};
	
	private final NotificationListener studyDeletedListener = new NotificationListener()
	{
		public void handleNotification( Notification notif, Object handback )
		{
			schedule( (StudyDeleted)notif.getUserData() );
		}
	};
	
	private final NotificationListener transferCompleteListener = new NotificationListener()
	{
		public void handleNotification( Notification notif, Object handback )
		{
			schedule( (TransferComplete)notif.getUserData() );
		}
	};
	
	/**
	 * Shared by all instances. NotificationFilterSupport passes notification types that begin with
	 * an enabled prefix, here the fully qualified class name.
	 */
	private static final NotificationFilterSupport seriesStoredFilter = new NotificationFilterSupport();
	private static final NotificationFilterSupport studyDeletedFilter = new NotificationFilterSupport();
	private static final NotificationFilterSupport transferCompleteFilter = new NotificationFilterSupport();
	
	static
	{
		ImageServerNotificationService.seriesStoredFilter.enableType( SeriesStored.class.getName() );
		ImageServerNotificationService.studyDeletedFilter.enableType( StudyDeleted.class.getName() );
		ImageServerNotificationService.transferCompleteFilter.enableType( TransferComplete.class.getName() );
	}
	
	protected void startService() throws Exception
	{
		this.startJMS();
		
		// stopService must pass the same listener, filter and null handback for each removal to
		// match this registration.
		server.addNotificationListener( this.storeScpServiceName, seriesStoredListener, seriesStoredFilter, null );
		server.addNotificationListener( this.storeScpServiceName, studyDeletedListener, studyDeletedFilter, null );
		server.addNotificationListener( this.storeScpServiceName, transferCompleteListener, transferCompleteFilter, null );
	}
	
	protected void stopService() throws Exception
	{
		// Listeners go first, so no notification reaches schedule after the connections close.
		server.removeNotificationListener( this.storeScpServiceName, seriesStoredListener, seriesStoredFilter, null );
		server.removeNotificationListener( this.storeScpServiceName, studyDeletedListener, studyDeletedFilter, null );
		server.removeNotificationListener( this.storeScpServiceName, transferCompleteListener, transferCompleteFilter, null );
		
		this.stopJMS();
	}
	
	private void stopJMS() 
	{
		try
		{
			this.imageConn.close();
			this.studyConn.close();
		} 
		catch( Exception jx )
		{
			/* ignore */
		}
	}

	/**
	 * Opens a non-transacted, auto-acknowledge session for each call and closes it in finally,
	 * even when the send fails. A time to live of 0 means the message never expires.
	 */
	public void queueMessage( Serializable obj, int priority, long scheduledTime ) throws JMSException
	{
		log.info( "Queueing object " + obj );
		QueueSession session = imageConn.createQueueSession( false, QueueSession.AUTO_ACKNOWLEDGE );
		try {
			ObjectMessage msg = session.createObjectMessage( obj );
			if( scheduledTime>0L )
				msg.setLongProperty( PROPERTY_SCHEDULED_DELIVERY, scheduledTime );
			QueueSender sender = session.createSender( this.imageQueue );
			sender.send( msg, this.deliveryMode, priority, 0 );
		}
		finally
		{
			session.close();
		}
	}
	
	/**
	 * Uses the same session-per-call pattern as queueMessage but publishes with the publisher's
	 * default settings. The publisher is closed after publishing, and the finally block closes the
	 * session even if publishing fails.
	 */
	private void publishMessage( Serializable ss, int priority, long scheduledTime ) throws JMSException
	{
		log.info( "Publishing object to topic: " + ss );
		TopicSession session = studyConn.createTopicSession( false, TopicSession.AUTO_ACKNOWLEDGE );
		try {
			ObjectMessage msg = session.createObjectMessage( ss );
			TopicPublisher send = session.createPublisher( this.studyTopic );
			send.publish( msg );
			send.close();
		}
		finally
		{
			session.close();
		}
	}
}
