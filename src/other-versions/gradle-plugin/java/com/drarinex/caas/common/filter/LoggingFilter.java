/*
 * Debug-logs each HTTP exchange that passes through the Jersey client filter chain. It first logs
 * the request method and URI, then one line per header value prefixed with ">". Next it hands the
 * request to the next filter and logs the response status and headers prefixed with "<". The
 * response is returned unchanged.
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
 * This is a logging filter for HTTP/S. It logs HTTP/S calls between client and server.
 */
public class LoggingFilter extends ClientFilter
{
    private final Logger logger;

    public LoggingFilter(ILoggerFactory loggerFactory)
    {
        logger = loggerFactory.getLogger(getClass().getName());
    }

    @Override
    public ClientResponse handle(ClientRequest request) throws ClientHandlerException
    {
        logger.debug(String.format("> %s %s", request.getMethod(), request.getURI().toString()));

        MultivaluedMap<String, Object> headers = request.getHeaders();

        // A header with several values produces one log line per value.
        for (Map.Entry<String, List<Object>> header : headers.entrySet())
        {
            for (Object headerValue : header.getValue())
            {
                logger.debug(String.format("> %s: %s", header.getKey(), headerValue));
            }
        }

        // If the rest of the chain throws, the exception propagates and no response lines are
        // logged.
        ClientResponse response = getNext().handle(request);

        logger.debug(String.format("< Status: %s", response.getStatus()));

        MultivaluedMap<String, String> responseHeaders = response.getHeaders();

        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet())
        {
            for (String headerValue : header.getValue())
            {
                logger.debug(String.format("< %s: %s", header.getKey(), headerValue));
            }
        }

        return response;
    }
}
