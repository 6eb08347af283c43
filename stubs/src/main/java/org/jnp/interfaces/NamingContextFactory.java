package org.jnp.interfaces;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.jndi.ActiveMQInitialContextFactory;
import org.apache.activemq.jndi.ReadOnlyContext;

/**
 * Stand-in for the JBoss 4 JNP naming client's context factory (org.jnp.interfaces.NamingContextFactory),
 * whose naming server handed out JBoss's JMS objects. It hands the names on to ActiveMQ: the provider
 * URL host[:port] is the broker (tcp, port 61616 by default); java:/X and java:X name X (the
 * connection factory is ConnectionFactory); queue/N and topic/N are the broker's queue and topic N.
 */
public class NamingContextFactory extends ActiveMQInitialContextFactory {

	public Context getInitialContext(Hashtable environment) throws NamingException {
		Hashtable env = new Hashtable(environment);
		String url = (String) env.get(Context.PROVIDER_URL);
		env.put(Context.PROVIDER_URL, "tcp://" + url + (url.contains(":") ? "" : ":61616"));
		return super.getInitialContext(env);
	}

	protected ActiveMQConnectionFactory createConnectionFactory(Hashtable environment) throws URISyntaxException {
		ActiveMQConnectionFactory factory = super.createConnectionFactory(environment);
		// object messages carry the notification classes
		factory.setTrustedPackages(Arrays.asList("imageserver.util.jboss", "org.dcm4chex.archive.notif", "java.util", "java.lang"));
		return factory;
	}

	protected ReadOnlyContext createContext(Hashtable environment, Map<String, Object> data) {
		return new ReadOnlyContext(environment, data) {
			public Object lookup(String name) throws NamingException {
				return super.lookup(name.replaceFirst("^java:/?", "").replaceFirst("^queue/", "dynamicQueues/").replaceFirst("^topic/", "dynamicTopics/"));
			}
		};
	}
}
