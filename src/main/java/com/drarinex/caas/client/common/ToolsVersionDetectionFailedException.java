package com.drarinex.caas.client.common;

/**
 * Thrown when the version of the analysis tools cannot be detected.
 */
public class ToolsVersionDetectionFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	public ToolsVersionDetectionFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
