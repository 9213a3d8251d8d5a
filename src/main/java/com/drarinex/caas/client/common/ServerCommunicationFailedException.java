package com.drarinex.caas.client.common;

import javax.ws.rs.core.Response;

/**
 * Thrown when a request to the server, or an upload or download it directs, fails.
 */
public class ServerCommunicationFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * No cause is set, so one may be given with initCause.
	 */
	public ServerCommunicationFailedException(String message) {
		super(message);
	}

	public ServerCommunicationFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * No cause is set, so one may be given with initCause. Nothing reads the status apart from the message, which
	 * carries the server's answer.
	 */
	public ServerCommunicationFailedException(String message, Response.StatusType status) {
		super(message);
	}
}
