package imageserver.util.jboss;

import javax.management.ObjectName;

import org.jboss.system.ServiceMBean;

/**
 * Management interface of {@link ImageServerNotificationService}: its attributes and the JBoss
 * service life cycle.
 */
public interface ImageServerNotificationServiceMBean extends ServiceMBean {

	String getImageQueueName();

	void setImageQueueName(String queueName);

	String getStudyTopicName();

	void setStudyTopicName(String topicName);

	ObjectName getStoreScpServiceName();

	void setStoreScpServiceName(ObjectName storeScpServiceName);

	int getConcurrency();

	void setConcurrency(int concurrency) throws Exception;
}
