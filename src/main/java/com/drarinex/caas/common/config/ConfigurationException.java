package com.drarinex.caas.common.config;

/**
 * Thrown when a configuration cannot be read, written or is not valid.
 */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = -6270377416322504170L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
