package com.drarinex.caas.client.common;

/**
 * Thrown when a configuration file cannot be read, written, merged or is not valid.
 */
public class ConfigurationAccessException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationAccessException(String message) {
		super(message);
	}

	public ConfigurationAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
