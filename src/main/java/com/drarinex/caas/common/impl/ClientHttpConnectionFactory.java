package com.drarinex.caas.common.impl;

import com.drarinex.caas.common.config.HttpProxyConfiguration;
import com.drarinex.caas.common.ssl.TLSOnlySocketFactory;
import com.sun.jersey.client.urlconnection.HttpURLConnectionFactory;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * This class implements the functionality needed to create Client HTTP
 * connections.
 *
 * <p>
 * HTTP proxies are applied through the {@link Proxy} passed to
 * {@link URL#openConnection(Proxy)}, and proxy credentials through the
 * JVM-wide default {@link Authenticator}.
 *
 */
public class ClientHttpConnectionFactory
implements HttpURLConnectionFactory
{
  /**
   * The proxy selector for Java HttpURLConnection use. This will be null
   * if proxies are not in play.
   */
  private final ClientProxySelector clientProxySelector;


  /**
   * The proxy authenticator (aka credentials) for Java HttpURLConnection use.
   * This will be null if proxies are not in play.
   */
  private final ClientProxyAuthenticator clientProxyAuthenticator;


  /**
   * Flag indicating whether the authenticator for proxies has been set on the
   * HttpURLConnection class. This is static since the authenticator is a global
   * method for the whole JVM.
   */
  private static boolean authenticatorSet = false;


  /**
   * Constructor where no proxies are in play.
   *
   */
  public ClientHttpConnectionFactory()
  {
    this(null);
  }


  /**
   * Constructor where proxies may be in play.
   *
   * @param httpProxyConfigurations
   *          The array of HTTP proxy configurations.
   *
   */
  public ClientHttpConnectionFactory(final HttpProxyConfiguration[] httpProxyConfigurations)
  {
    if (null != httpProxyConfigurations && 0 != httpProxyConfigurations.length)
    {
      this.clientProxySelector = new ClientProxySelector(httpProxyConfigurations);
      this.clientProxyAuthenticator = new ClientProxyAuthenticator(httpProxyConfigurations);
    }
    else
    {
      this.clientProxySelector = null;
      this.clientProxyAuthenticator = null;
    }
  }


  /** {@inheritDoc} */
  @Override
  public HttpURLConnection getHttpURLConnection(final URL url)
  throws IOException
  {
    try
    {
      if (null != this.clientProxyAuthenticator && ! authenticatorSet)
      {
        // Set the authenticator for all Clients (as it's a global method)
        Authenticator.setDefault(this.clientProxyAuthenticator);
        authenticatorSet = true;
      }

      Proxy proxy;

      // Look for any proxies which should be in play for the specified URL
      if (null != this.clientProxySelector)
      {
        final List<Proxy> proxies = this.clientProxySelector.select(url.toURI());
        if (null != proxies && proxies.size() > 0)
        {
          proxy = proxies.get(0);
        }
        else
        {
          proxy = Proxy.NO_PROXY;
        }
      }
      else
      {
        proxy = Proxy.NO_PROXY;
      }

      // Open an HTTP connection, through the proxy if there is one
      return this.disableSSL3((HttpURLConnection) url.openConnection(proxy));
    }
    catch(final URISyntaxException e)
    {
      throw new IOException(e);
    }
  }


  /**
   * Disable SSL3 for outgoing connections.
   *
   * @param connection
   *          The connection that may need SSL3 to be disabled.
   * @return The given {@link HttpURLConnection}, but SSL3 is explicitly
   *         disabled if the connection is of type {@link HttpsURLConnection}.
   *
   */
  private HttpURLConnection disableSSL3(final HttpURLConnection connection)
  {
    if (connection instanceof HttpsURLConnection)
    {
      final HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;

      final SSLSocketFactory defaultFactory = this.getDefaultSSLContext().getSocketFactory();
      final SSLSocketFactory ssl3DisabledFactory = new TLSOnlySocketFactory(defaultFactory);

      httpsConnection.setSSLSocketFactory(ssl3DisabledFactory);
    }

    return connection;
  }


  /**
   * Get the default {@link SSLContext} for this JVM.
   *
   * @return The Default {@link SSLContext}
   *
   */
  private SSLContext getDefaultSSLContext()
  {
    try
    {
      return SSLContext.getDefault();
    }
    catch(final NoSuchAlgorithmException e)
    {
      // Should not happen, as it is a standard algorithm.
      throw new RuntimeException("SSL not available", e);
    }
  }
}
