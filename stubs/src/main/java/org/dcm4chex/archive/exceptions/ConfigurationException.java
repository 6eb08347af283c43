package org.dcm4chex.archive.exceptions;

/**
 * Stand-in for dcm4chee 2.x org.dcm4chex.archive.exceptions.ConfigurationException, an unchecked
 * exception for a service that cannot be set up.
 */
public class ConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(Throwable cause) {
		super(cause);
	}
}
