package imageserver.archive;

import imageserver.util.jboss.TransferComplete;

import java.io.Serializable;
import java.util.Properties;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * A JMS topic listener that updates the archive when a transfer-complete message arrives.
 */
public class JMSArchiveListener extends ArchiveListener implements MessageListener {
	public static final int DEFAULT_RECONNECT_TIMEOUT = 10000;
	public static final String CONNECTION_FACTORY = "java:/ConnectionFactory";
	private boolean connected = false;
	private TopicConnection conn;
	private Topic topic;
	private String providerURL;
	private String topicName;
	private ImageServerArchive archive;
	private Logger LOG = Logger.getLogger(JMSArchiveListener.class);
	private long reconnectTimeout = DEFAULT_RECONNECT_TIMEOUT;
	private String topicPassword;
	private String topicUsername;
	private String clientid;
	private String subscriptionName;

	public String getClientID() {
		return clientid;
	}

	public void setClientID(String cid) {
		clientid = cid;
	}

	/**
	 * Get the topic name
	 * 
	 * @return the topic name
	 */
	public String getTopicName() {
		return topicName;
	}

	/**
	 * Set the topic name
	 * 
	 * @param queueName
	 *            the topic name
	 */
	public void setTopicName(String queueName) {
		this.topicName = queueName;
	}

	/**
	 * Get the JNDI URL for the destination
	 * 
	 * @return JNDI URL
	 */
	public String getProviderURL() {
		return providerURL;
	}

	/**
	 * Set the JNDI URL for the destination
	 * 
	 * @param providerURL
	 *            JNDI URL
	 */
	public void setProviderURL(String providerURL) {
		this.providerURL = providerURL;
	}

	/**
	 * Get the timeout
	 * 
	 * @return the timeout
	 */
	public long getReconnectTimeout() {
		return reconnectTimeout;
	}

	/**
	 * Set the timeout in milliseconds
	 * 
	 * @param timeout
	 *            the timeout in milliseconds
	 */
	public void setReconnectTimeout(long timeout) {
		this.reconnectTimeout = timeout;
	}

	public String getTopicPassword() {
		return topicPassword;
	}

	public void setTopicPassword(String topicPassword) {
		this.topicPassword = topicPassword;
	}

	public String getTopicUsername() {
		return topicUsername;
	}

	public void setTopicUsername(String topicUsername) {
		this.topicUsername = topicUsername;
	}

	public String getSubscriptionName() {
		return this.subscriptionName;
	}

	public void setSubscriptionName(String subscriptionName) {
		this.subscriptionName = subscriptionName;
	}

	/**
	 * Creates a listener that updates the given archive
	 */
	public JMSArchiveListener(ImageServerArchive archive) {
		this.archive = archive;
	}

	@Override
	public void init() {
		try {
			resetConnection();
			setupListener();
		} catch (Exception e) {
			LOG.error("Error during initialization.", e);
			// try to start listening anyway
			loopToReconnect();
		}
	}

	@Override
	public void stop() {
		try {
			if (conn != null)
				conn.close();
		} catch (Exception ignore) {
		}

		topic = null;
		conn = null;
	}

	public void onMessage(Message message) {
		ObjectMessage om = (ObjectMessage) message;
		try {
			Serializable ser = om.getObject();
			if (ser instanceof TransferComplete) {
				TransferComplete tc = (TransferComplete) ser;
				LOG.info("GOT JMS TRANSFER COMPLETE: " + tc.toString());

				LOG.info("Using file path: " + tc.getFilePath());

				archive.updateStudy(tc.getFilePath());
			}
		} catch (JMSException e) {
			LOG.error("", e);
		} catch (Throwable e) {
			LOG.error("", e);
		}
	}

	private void resetConnection() throws Exception {
		LOG.info("Archive JMS Listener attempting to connect to " + providerURL + " on "
				+ topicName + " queue . . . ");
		Properties env = new Properties();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
		env.put(Context.PROVIDER_URL, providerURL);
		env.put(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");

		InitialContext iniCtx = null;
		TopicConnectionFactory qcf = null;

		try {
			iniCtx = new InitialContext(env);
			qcf = (TopicConnectionFactory) iniCtx.lookup(CONNECTION_FACTORY);

			topic = (Topic) iniCtx.lookup("topic/" + topicName);

			conn = qcf.createTopicConnection(topicUsername, topicPassword);
			conn.setClientID(clientid);
			conn.setExceptionListener(new ExceptionListener() {
				public void onException(JMSException jmsex) {
					JMSArchiveListener.this.LOG.info("Exception Listener:" + this
							+ " Got new Exception: " + jmsex);
					JMSArchiveListener.this.loopToReconnect();
				}
			});
			LOG.info("Archive JMS Listener connected.");
		} catch (NamingException e) {
			throw new RuntimeException(e);
		} catch (JMSException e) {
			throw new RuntimeException(e);
		} finally {
			if (iniCtx != null) {
				try {
					iniCtx.close();
				} catch (Exception ignore) {
				}
			}
		}
	}

	/**
	 * The ExceptionListener will call this method in the event that connectivity to the JMS server
	 * is lost. This method will sit in a loop waiting for a configurable timeout before
	 * re-connecting.
	 * 
	 */
	protected void loopToReconnect() {
		connected = false;
		stop();
		while (!connected) {
			try {
				Thread.sleep(reconnectTimeout);
				resetConnection();
				setupListener();
				connected = true;
			} catch (Exception e) {
				LOG.error("", e);
			}
		}
	}

	private void setupListener() throws JMSException {
		TopicSession session = null;

		try {
			session = conn.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
			TopicSubscriber tsub = session.createDurableSubscriber(topic, subscriptionName);
			tsub.setMessageListener(this);

			conn.start();
			LOG.info("Launched JMS Listener");
		} catch (JMSException e) {
			LOG.error("Trouble setting up listener.", e);
			if (session != null)
				session.close();
			stop();
			throw e;
		}
	}

	/**
	 * Sets the timeout from a string, falling back to the default if it can't be parsed.
	 * 
	 * @param timeout
	 *            Timeout in milliseconds
	 */
	public void setReconnectTimeout(String timeout) {
		try {
			reconnectTimeout = Long.parseLong(timeout);
		} catch (NumberFormatException e) {
			reconnectTimeout = DEFAULT_RECONNECT_TIMEOUT;
		}
	}
}
