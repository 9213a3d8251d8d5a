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
 * A class that handles a client's HTTP proxy preferences - whether to use a proxy or a direct connection
 * for a non-proxy host.
 *
 * This is especially useful for providing per-host destination values so that some hosts can be
 * proxied and some not, based on input configuration.
 */
public class ClientProxySelector extends ProxySelector
{
    private final Map<String, HttpProxyConfiguration> httpProxyConfigurationMap = new HashMap<>();
    private final Map<String, List<Proxy>> proxyCache = new ConcurrentHashMap<>();

    private final static List<Proxy> EMPTY_PROXY_LIST = Collections.emptyList();

    public ClientProxySelector(HttpProxyConfiguration [] httpProxyConfigurations)
    {
        for (HttpProxyConfiguration httpProxyConfiguration : httpProxyConfigurations)
        {
            if (!httpProxyConfigurationMap.containsKey(httpProxyConfiguration.getProtocol()))
            {
                httpProxyConfigurationMap.put(httpProxyConfiguration.getProtocol(), httpProxyConfiguration);
            }
        }
    }

    @Override
    public void connectFailed(URI uri, SocketAddress socketAddress, IOException e)
    {
        // Failed connections are not tracked
    }

    @Override
    public List<Proxy> select(URI uri)
    {
        String proxyCacheKey = proxyCacheKey(uri);

        List<Proxy> proxyAsList = proxyCache.get(proxyCacheKey);

        if (null == proxyAsList)
        {
            proxyAsList = EMPTY_PROXY_LIST;
            String scheme = uri.getScheme();
            final HttpProxyConfiguration httpProxyConfiguration = httpProxyConfigurationMap.get(scheme);

            if (null != httpProxyConfiguration)
            {
                String nonProxyHosts = httpProxyConfiguration.getNonProxyHosts();
                if (Strings.isNullOrEmpty(nonProxyHosts)) // If there are no non-proxy hosts, use the proxy..
                {
                    Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(httpProxyConfiguration.getHostname(),
                            httpProxyConfiguration.getPort()));
                    proxyAsList = new ArrayList<>();
                    proxyAsList.add(proxy);
                }
                else // Check the requesting URI for an overlap with the non-proxy hosts.
                {
                    String[] nonProxyHostsAsArray = nonProxyHosts.split("\\|");
                    if (shouldProxyURI(uri.getHost(), nonProxyHostsAsArray))
                    {
                        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(httpProxyConfiguration.getHostname(),
                                httpProxyConfiguration.getPort()));

                        proxyAsList = new ArrayList<>();
                        proxyAsList.add(proxy);
                    }
                }
            }

            proxyCache.put(proxyCacheKey, proxyAsList);
        }

        return proxyAsList;
    }

    private static String proxyCacheKey(URI uri)
    {
        return String.format("%s:%s", uri.getScheme(), uri.getHost());
    }

    /**
     * @return true if the given host is *not* on the exception list.
     */
    private static boolean shouldProxyURI(String host, String [] nonProxyHosts)
    {
        for (String nonProxyHost : nonProxyHosts)
        {
            String normalizedNonProxyHost = nonProxyHost.toLowerCase();
            String normalizedHost = host.toLowerCase();

            // If the non-proxy host starts with a wildcard, then we match ending values
            if ((normalizedNonProxyHost.startsWith("*")) && (normalizedHost.endsWith(normalizedNonProxyHost.substring(1))))
            {
                return false;
            }

            // If the non-proxy host ends with a wildcard, then we match starting values
            if ((normalizedNonProxyHost.endsWith("*")) && (normalizedHost.startsWith(normalizedNonProxyHost.substring(0, normalizedNonProxyHost.length() - 1))))
            {
                return false;
            }

            // If the non-proxy host starts with and ends with a wildcard, then we match middle/contains-based values
            if ((normalizedNonProxyHost.startsWith("*")) &&
                (normalizedNonProxyHost.endsWith("*")) &&
                normalizedHost.contains(normalizedNonProxyHost.substring(1, normalizedNonProxyHost.length()-1)))
            {
                return false;
            }

            // If there's an exact match, do not proxy it
            if (host.equalsIgnoreCase(nonProxyHost))
            {
                return false;
            }
        }

        return true;
    }
}
