package com.drarinex.caas.common.impl;

import com.drarinex.caas.common.ClientFactory;
import com.drarinex.caas.common.config.HttpProxyConfiguration;
import com.drarinex.caas.common.filter.LoggingFilter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.google.common.base.Preconditions;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.urlconnection.HttpURLConnectionFactory;
import com.sun.jersey.client.urlconnection.URLConnectionClientHandler;

import org.slf4j.ILoggerFactory;
import org.slf4j.Marker;

/**
 * This class is responsible for the creation and configuration of REST clients
 * for use in connecting with REST servers.
 *
 */
public class ClientFactoryImpl
implements ClientFactory
{

  static
  {
    // Allow restricted HTTP headers to be set on the JDK HttpURLConnection.
    System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
  }

  /**
   * The (Logback) logger factory for the runtime. This is visible to simplify
   * creation of loggers.
   */
  protected final ILoggerFactory loggerFactory;


  /**
   * The (Logback) logger marker for the container.
   */
  private final Marker marker;


  /**
  * The Jackson object mapper.
  */
  private final ObjectMapper objectMapper;


  /**
   * A flag indicating whether the server URI should be replaced by its string DNS address
   * or by its raw IP address for testing purposes.
   */
  private final boolean useTestDNS;


  /**
   * The array of HTTP proxy configurations. This will be null if no proxies
   * are in play.
   */
  private final HttpProxyConfiguration[] httpProxyConfigurations;


  /**
   * Constructor using a marker, without HTTP proxies.
   *
   * @param loggerFactory
   *          The (Logback) logger factory for the client.
   * @param marker
   *          A (Logback) marker to be used with the logging.
   * @param objectMapper
  *          The Jackson object mapper to be used with REST requests and responses.
   * @param useTestDNS
   *          Indicates whether URI addresses should be replaced by their string
   *          DNS (Fully Qualified Domain Name) addresses or whether to the raw
   *          IP address.
   *
   */
  public ClientFactoryImpl(final ILoggerFactory loggerFactory,
                           final Marker marker,
                           final ObjectMapper objectMapper,
                           final boolean useTestDNS)
  {
    this.loggerFactory = Preconditions.checkNotNull(loggerFactory);
    this.marker = Preconditions.checkNotNull(marker);
    this.objectMapper = Preconditions.checkNotNull(objectMapper);
    this.useTestDNS = useTestDNS;
    this.httpProxyConfigurations = null;
  }


  /**
   * Constructor without HTTP proxies.
   *
   * @param loggerFactory
   *          The (Logback) logger factory for the client.
   * @param objectMapper
   *          The Jackson object mapper to be used with REST requests and responses.
   * @param useTestDNS
   *          Indicates whether URI addresses should be replaced by their string
   *          DNS (Fully Qualified Domain Name) addresses or whether to the raw
   *          IP address.
   *
   */
  public ClientFactoryImpl(final ILoggerFactory loggerFactory,
                           final ObjectMapper objectMapper,
                           final boolean useTestDNS)
  {
    this.loggerFactory = Preconditions.checkNotNull(loggerFactory);
    this.marker = null;
    this.objectMapper = Preconditions.checkNotNull(objectMapper);
    this.useTestDNS = useTestDNS;
    this.httpProxyConfigurations = null;
  }


  /**
   * Constructor using a marker.
   *
   * @param loggerFactory
   *          The (Logback) logger factory for the client.
   * @param marker
   *          A (Logback) marker to be used with the logging.
   * @param objectMapper
   *          The Jackson object mapper to be used with REST requests and responses.
   * @param useTestDNS
   *          Indicates whether URI addresses should be replaced by their string
   *          DNS (Fully Qualified Domain Name) addresses or whether to the raw
   *          IP address.
   * @param httpProxyConfigurations
   *          The array of HTTP proxy configurations or null. If the latter a
   *          null selector will be used.
   *
   */
  public ClientFactoryImpl(final ILoggerFactory loggerFactory,
                           final Marker marker,
                           final ObjectMapper objectMapper,
                           final boolean useTestDNS,
                           final HttpProxyConfiguration[] httpProxyConfigurations)
  {
    this.loggerFactory = Preconditions.checkNotNull(loggerFactory);
    this.marker = Preconditions.checkNotNull(marker);
    this.objectMapper = Preconditions.checkNotNull(objectMapper);
    this.useTestDNS = useTestDNS;
    this.httpProxyConfigurations = httpProxyConfigurations;
  }


  /**
   * Constructor.
   *
   * @param loggerFactory
   *          The (Logback) logger factory for the client.
   * @param objectMapper
   *          The (Jackson) object mapper for REST responses.
   * @param useTestDNS
   *          Indicates whether URI addresses should be replaced by their string
   *          DNS (Fully Qualified Domain Name) addresses or whether to the raw
   *          IP address.
   * @param httpProxyConfigurations
   *          The array of HTTP proxy configurations or null. If the latter a
   *          null selector will be used.
   *
   */
  public ClientFactoryImpl(final ILoggerFactory loggerFactory,
                           final ObjectMapper objectMapper,
                           final boolean useTestDNS,
                           final HttpProxyConfiguration[] httpProxyConfigurations)
  {
    this.loggerFactory = Preconditions.checkNotNull(loggerFactory);
    this.marker = null;
    this.objectMapper = Preconditions.checkNotNull(objectMapper);
    this.useTestDNS = useTestDNS;
    this.httpProxyConfigurations = httpProxyConfigurations;
  }

  /** {@inheritDoc} */
  @Override
  public Client createClient()
  {
    final JacksonJsonProvider provider = new JacksonJsonProvider(this.objectMapper);
    final ClientConfig clientConfig = new DefaultClientConfig();
    clientConfig.getSingletons().add(provider);
    HttpURLConnectionFactory httpURLConnectionFactory = null;

    if (null != this.httpProxyConfigurations && 0 != this.httpProxyConfigurations.length)
    {
      httpURLConnectionFactory = new ClientHttpConnectionFactory(this.httpProxyConfigurations);
    }
    else
    {
      httpURLConnectionFactory = new ClientHttpConnectionFactory();
    }

    final URLConnectionClientHandler urlConnectionClientHandler = new URLConnectionClientHandler(httpURLConnectionFactory);
    final Client client = new Client(urlConnectionClientHandler, clientConfig);

    if (null == this.marker)
    {
      client.addFilter(new LoggingFilter(this.loggerFactory));
    }
    else
    {
      client.addFilter(new LoggingFilter(this.loggerFactory, this.marker));
    }

    if (this.useTestDNS)
    {
      client.addFilter(new TestDNSFilter());
    }

    return client;
  }


  /**
   * Get the array of HTTP proxy configurations selected, if any.
   *
   * @return The array of HTTP proxy configurations or null if no proxies are set.
   *
   */
  @Override
  public HttpProxyConfiguration[] getHttpProxyConfigurations()
  {
    return this.httpProxyConfigurations;
  }

}
