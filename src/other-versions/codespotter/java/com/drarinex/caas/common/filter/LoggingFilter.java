/*
 * Jersey client filter that logs each request's method, URI and headers, hands the request to the
 * next filter, then logs the response status and headers, all at debug level, with '>' marking
 * outgoing lines and '<' incoming ones.
 */
package com.drarinex.caas.common.filter;

import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * This custom ClientFilter allows us to log detailed information about requests and responses at debug level.
 *
 */
public class LoggingFilter extends ClientFilter {

	private final Logger logger;

    public LoggingFilter(ILoggerFactory loggerFactory) {
        // The logger is named after the runtime class, so a subclass logs under its own name.
        logger = loggerFactory.getLogger(getClass().getName());
    }

	@Override
    public ClientResponse handle(ClientRequest request) throws ClientHandlerException {
		logger.debug(String.format("> %s %s", request.getMethod(), request.getURI().toString()));
		final MultivaluedMap<String, Object> headers = request.getHeaders();
		for (final Map.Entry<String, List<Object>> header : headers.entrySet()) {
			for (final Object value : header.getValue()) {
				// Keep credentials out of the log
				final Object logged = "Authorization".equalsIgnoreCase(header.getKey()) ? "<redacted>" : value;
				logger.debug(String.format("> %s: %s", header.getKey(), logged));
			}
		}

		// The next handler performs the actual call; if it throws, the exception propagates and no
		// response lines are logged.
		final ClientResponse response = getNext().handle(request);

		logger.debug(String.format("< Status: %s", response.getStatus()));
		final MultivaluedMap<String, String> responseHeaders = response.getHeaders();
		// Response header values are logged exactly as received, with no redaction.
		for (final Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
			for (final String value : header.getValue()) {
				logger.debug(String.format("< %s: %s", header.getKey(), value));
			}
		}

        return response;
    }

}
