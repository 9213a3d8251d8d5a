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
 * Handles proxy-aware connections using the provided HTTP proxy configurations.
 */
public class ClientHttpConnectionFactory implements HttpURLConnectionFactory
{
    private final ClientProxySelector clientProxySelector;
    private final ClientProxyAuthenticator clientProxyAuthenticator;
    private static boolean authenticatorSet = false;

    public ClientHttpConnectionFactory()
    {
        this(null);
    }

    /**
     * @param httpProxyConfigurations The set of HTTP proxy configurations to use for setting up a Proxy for the
     * ClientProxySelector. Can be null; if null, then no proxy configurations are enabled.
     */
    public ClientHttpConnectionFactory(HttpProxyConfiguration[] httpProxyConfigurations)
    {
        if ((null != httpProxyConfigurations) && (httpProxyConfigurations.length != 0))
        {
            clientProxySelector = new ClientProxySelector(httpProxyConfigurations);
            clientProxyAuthenticator = new ClientProxyAuthenticator(httpProxyConfigurations);
        }
        else
        {
            clientProxySelector = null;
            clientProxyAuthenticator = null;
        }
    }

    @Override
    public HttpURLConnection getHttpURLConnection(URL url) throws IOException
    {
        try
        {
            if ((null != clientProxyAuthenticator) && !authenticatorSet)
            {
                // If the ClientProxyAuthenticator has been initialized then setup as default authenticator - this
                // needs to be only done once
                Authenticator.setDefault(clientProxyAuthenticator);
                authenticatorSet = true;
            }

            // Use the first proxy selected for the URL, or a direct connection if there is none
            final Proxy proxy;
            if (null != clientProxySelector)
            {
                List<Proxy> proxies = clientProxySelector.select(url.toURI());
                if ((null != proxies) && (proxies.size() > 0))
                    proxy = proxies.get(0);
                else
                    proxy = Proxy.NO_PROXY;
            }
            else
                proxy = Proxy.NO_PROXY;

            return disableSSL3((HttpURLConnection) url.openConnection(proxy));
        }
        catch (URISyntaxException e)
        {
            throw new IOException(e);
        }
    }

    private HttpURLConnection disableSSL3(HttpURLConnection connection)
    {
        if (connection instanceof HttpsURLConnection)
        {
            HttpsURLConnection httpsConnection = (HttpsURLConnection)connection;

            SSLSocketFactory defaultFactory = getDefaultSSLContext().getSocketFactory();
            SSLSocketFactory ssl3DisabledFactory = new TLSOnlySocketFactory(defaultFactory);

            httpsConnection.setSSLSocketFactory(ssl3DisabledFactory);
        }

        return connection;
    }

    private SSLContext getDefaultSSLContext()
    {
        try
        {
            return SSLContext.getDefault();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException("SSL not available", e);
        }
    }
}
