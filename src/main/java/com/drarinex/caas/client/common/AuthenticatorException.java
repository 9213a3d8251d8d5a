package com.drarinex.caas.client.common;

/**
 * Thrown when an access token cannot be got, for example because the stored token cannot be read.
 */
public class AuthenticatorException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthenticatorException(String message, Throwable cause) {
		super(message, cause);
	}
}
