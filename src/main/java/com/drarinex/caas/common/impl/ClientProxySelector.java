package com.drarinex.caas.common.impl;

import com.drarinex.caas.common.config.HttpProxyConfiguration;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class implements the proxy selector for Java client (HTTP) connections.
 *
 */
public class ClientProxySelector
extends ProxySelector
{

  /**
   * The map of HTTP proxies which may apply according to the associated
   * protocol.
   */
  private final Map<String, HttpProxyConfiguration> httpProxyConfigurationMap;


  /**
   * The cached selected HTTP proxies. A null entry means a List needs to be
   * calculated.
   */
  private final Map<String, List<Proxy>> proxyCache;


  /**
   * The singleton for the empty Proxy list.
   */
  private final static List<Proxy> EMPTY_PROXY_LIST = Collections.emptyList();


  /**
   * Constructor.
   *
   * @param httpProxyConfigurations
   *          The array of proxy configurations; the first one given for each
   *          protocol is used.
   *
   */
  public ClientProxySelector(final HttpProxyConfiguration[] httpProxyConfigurations)
  {
    this.httpProxyConfigurationMap = new HashMap<>();
    this.proxyCache = new ConcurrentHashMap<>();

    for(final HttpProxyConfiguration httpProxyConfiguration : httpProxyConfigurations)
    {
      if (! this.httpProxyConfigurationMap.containsKey(httpProxyConfiguration.getProtocol()))
      {
        this.httpProxyConfigurationMap.put(httpProxyConfiguration.getProtocol(), httpProxyConfiguration);
      }
    }
  }


  /** {@inheritDoc} */
  @Override
  public void connectFailed(final URI uri, final SocketAddress socketAddress, final IOException ioException)
  {
    // Do nothing
  }


  /** {@inheritDoc} */
  @Override
  public List<Proxy> select(final URI uri)
  {
    final String proxyCacheKey = proxyCacheKey(uri);
    List<Proxy> proxyAsList = this.proxyCache.get(proxyCacheKey);

    if (null == proxyAsList)
    {
      proxyAsList = EMPTY_PROXY_LIST;

      final HttpProxyConfiguration httpProxyConfiguration = this.getHttpProxyConfiguration(uri);

      if (null != httpProxyConfiguration)
      {
        final String nonProxyHosts = httpProxyConfiguration.getNonProxyHosts();

        if (Strings.isNullOrEmpty(nonProxyHosts))
        {
          final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(httpProxyConfiguration.getHostname(), httpProxyConfiguration.getPort()));
          proxyAsList = new ArrayList<>();
          proxyAsList.add(proxy);
        }
        else
        {
          final String[] nonProxyHostsAsArray = nonProxyHosts.split("\\|");

          if (shouldProxyURI(uri.getHost(), nonProxyHostsAsArray))
          {
            final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(httpProxyConfiguration.getHostname(), httpProxyConfiguration.getPort()));
            proxyAsList = new ArrayList<>();
            proxyAsList.add(proxy);
          }
        }
      }

      this.proxyCache.put(proxyCacheKey, proxyAsList);
    }

    return proxyAsList;
  }


  /**
   * Get the HTTP proxy configuration for the protocol of the specified URI.
   *
   * @param uri The URI whose protocol (HTTP or HTTPS) may use the proxy.
   * @return The proxy for the specified protocol or null.
   *
   */
  public HttpProxyConfiguration getHttpProxyConfiguration(final URI uri)
  {
    return this.httpProxyConfigurationMap.get(uri.getScheme());
  }


  /**
   * Get the key for the (some) proxy for the scheme and host
   *
   * @param uri
   *          The URI for which the key needs to be generated.
   * @return The key for the proxy.
   *
   */
  private static String proxyCacheKey(final URI uri)
  {
    return String.format("%s:%s", uri.getScheme(), uri.getHost());
  }


  /**
   * Compare the given host name for the given URL with all of the non-proxy
   * hosts supplied.
   *
   * @param host
   *          The host name to be compared against supplied list of non-proxy
   *          hosts.
   * @param nonProxyHosts
   *          The non-proxy host patterns.
   * @return True if there is no match for the given host, so it should be proxied.
   *
   */
  private static boolean shouldProxyURI(final String host, final String[] nonProxyHosts)
  {
    for(final String nonProxyHost : nonProxyHosts)
    {
      final String normalizedNonProxyHost = nonProxyHost.toLowerCase();

      // for example, *.example.com matches the host foo.example.com
      if (normalizedNonProxyHost.startsWith("*") && host.endsWith(normalizedNonProxyHost.substring(1)))
      {
        return false;
      }
      else
      {
        // for example, abc.* matches the host abc.foo.example
        if (normalizedNonProxyHost.endsWith("*") && host.startsWith(normalizedNonProxyHost.substring(0, normalizedNonProxyHost.length() -1)))
        {
          return false;
        }
        else
        {
          // for example, *abc* matches the host xyabcpq.example.com
          if (normalizedNonProxyHost.startsWith("*") && normalizedNonProxyHost.endsWith("*"))
          {
             if (host.contains(normalizedNonProxyHost.substring(1, normalizedNonProxyHost.length() - 1)))
            {
              return false;
            }
          }
        }
      }

      if (host.equalsIgnoreCase(nonProxyHost))
      {
        return false;
      }
    }

    // If we got here, it means that we didn't find host in the non-proxy list, so the endpoint should be proxied.
    return true;
  }

}
