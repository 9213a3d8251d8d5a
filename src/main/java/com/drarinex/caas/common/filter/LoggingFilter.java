package com.drarinex.caas.common.filter;

import com.google.common.base.Preconditions;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * This class is a client filter for the Jersey library which logs out HTTP
 * requests and responses.
 *
 */
public class LoggingFilter extends ClientFilter
{
  /**
   * The SLF4J logger to be used for logging.
   */
  private final Logger logger;


  /**
   * The SLF4J marker to be used with logger, or null.
   */
  private final Marker marker;


  /**
   * Constructor with a marker.
   *
   * @param loggerFactory
   *          The (Logback) logger factory to be used.
   * @param marker
   *          The (Logback) marker to be used with the logger. It cannot be
   *          nil.
   *
   */
  public LoggingFilter(final ILoggerFactory loggerFactory, final Marker marker)
  {
    this.logger = loggerFactory.getLogger(this.getClass().getName());
    this.marker = Preconditions.checkNotNull(marker);
  }


  /**
   * Constructor.
   *
   * @param loggerFactory
   *          The (Logback) logger factory to be used.
   *
   */
  public LoggingFilter(final ILoggerFactory loggerFactory)
  {
    this.logger = loggerFactory.getLogger(this.getClass().getName());
    this.marker = null;
  }


  /** {@inheritDoc} */
  @Override
  public ClientResponse handle(final ClientRequest request)
  throws ClientHandlerException
  {
    this.logger.debug(this.marker, String.format("> %s %s", request.getMethod(), request.getURI().toString()));

    final MultivaluedMap<String, Object> headers = request.getHeaders();
    for(final Map.Entry<String, List<Object>> header : headers.entrySet())
    {
      for(final Object value : header.getValue())
      {
        this.logger.debug(this.marker, String.format("> %s: %s", header.getKey(), value));
      }
    }

    final ClientResponse response = getNext().handle(request);

    this.logger.debug(this.marker, String.format("< Status: %s", response.getStatus()));

    final MultivaluedMap<String, String> responseHeaders = response.getHeaders();
    for(final Map.Entry<String, List<String>> header : responseHeaders.entrySet())
    {
      for(final String value : header.getValue())
      {
        this.logger.debug(this.marker, String.format("< %s: %s", header.getKey(), value));
      }
    }

    return response;
  }
}
