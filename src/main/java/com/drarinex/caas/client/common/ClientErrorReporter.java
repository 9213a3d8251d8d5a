package com.drarinex.caas.client.common;

/**
 * Reports an error that stopped a run to the server.
 */
public interface ClientErrorReporter {
	/**
	 * @param exception the error.
	 * @return what became of the report. Not null.
	 */
	ClientError logException(Exception exception);
}
