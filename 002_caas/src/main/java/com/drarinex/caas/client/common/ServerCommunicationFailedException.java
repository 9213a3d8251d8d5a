package com.drarinex.caas.client.common;

import javax.ws.rs.core.Response;

/**
 * Thrown when a request to the server, or an upload or download it directs, fails.
 */
public class ServerCommunicationFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The HTTP status the server answered with, or null if there was no answer. */
	private final Response.StatusType status;

	/**
	 * No cause is set, so one may be given with initCause.
	 */
	public ServerCommunicationFailedException(String message) {
		this(message, (Response.StatusType) null);
	}

	public ServerCommunicationFailedException(String message, Throwable cause) {
		super(message, cause);
		this.status = null;
	}

	/**
	 * No cause is set, so one may be given with initCause.
	 */
	public ServerCommunicationFailedException(String message, Response.StatusType status) {
		super(message);
		this.status = status;
	}

	public Response.StatusType getStatus() {
		return status;
	}
}
