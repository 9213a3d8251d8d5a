package com.drarinex.caas.client.common;

/**
 * Thrown when the detection of a source control checkout cannot be run.
 */
public class SCMException extends Exception {

	private static final long serialVersionUID = 1L;

	public SCMException(String message) {
		super(message);
	}

	public SCMException(String message, Throwable cause) {
		super(message, cause);
	}
}
