package org.jboss.naming.java;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

import org.jnp.interfaces.NamingContextFactory;

/**
 * Stand-in for JBoss's java: URL context factory (org.jboss.naming.java.javaURLContextFactory), found
 * through the URL package prefix org.jboss.naming of the JNP naming settings: java: names go to the
 * JNP naming stand-in, also in a container that has a java: namespace of its own.
 */
public class javaURLContextFactory implements ObjectFactory {

	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws Exception {
		return new NamingContextFactory().getInitialContext(environment);
	}
}
