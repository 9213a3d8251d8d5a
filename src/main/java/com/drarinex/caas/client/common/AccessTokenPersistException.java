package com.drarinex.caas.client.common;

/**
 * Thrown when an access token cannot be saved to or loaded from where it is kept.
 */
public class AccessTokenPersistException extends Exception {

	private static final long serialVersionUID = 1L;

	public AccessTokenPersistException(String message) {
		super(message);
	}

	public AccessTokenPersistException(String message, Throwable cause) {
		super(message, cause);
	}
}
