/*
 * Builds Jersey clients that read and write JSON through the supplied Jackson ObjectMapper and
 * send requests through a connection factory picked by whether proxy configurations were given.
 * Each client gets a logging filter, plus a TestDNSFilter when the flag is set. The constructors
 * only store settings, and createClient builds a new client from them on every call.
 */
package com.drarinex.caas.common.impl;

import com.drarinex.caas.common.ClientFactory;
import com.drarinex.caas.common.config.HttpProxyConfiguration;
import com.drarinex.caas.common.filter.LoggingFilter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.urlconnection.HttpURLConnectionFactory;
import com.sun.jersey.client.urlconnection.URLConnectionClientHandler;

import org.slf4j.ILoggerFactory;

public class ClientFactoryImpl implements ClientFactory
{
    protected final ILoggerFactory loggerFactory;
    private final ObjectMapper objectMapper;
    private final boolean useTestDNS;
    /**
     * Stays null when the three-argument constructor is used, which createClient handles the same
     * as an empty array.
     */
    private final HttpProxyConfiguration[] httpProxyConfigurations;

    static {
        // Allow setting headers that HttpURLConnection restricts by default
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    }

    public ClientFactoryImpl(ILoggerFactory loggerFactory, ObjectMapper objectMapper, boolean useTestDNS)
    {
        this.loggerFactory = loggerFactory;
        this.objectMapper = objectMapper;
        this.useTestDNS = useTestDNS;
        this.httpProxyConfigurations = null;
    }

    public ClientFactoryImpl(ILoggerFactory loggerFactory, ObjectMapper objectMapper, boolean useTestDNS, HttpProxyConfiguration[] httpProxyConfigurations)
    {
        this.loggerFactory = loggerFactory;
        this.objectMapper = objectMapper;
        this.useTestDNS = useTestDNS;
        this.httpProxyConfigurations = httpProxyConfigurations;
    }

    @Override
    public Client createClient()
    {
        JacksonJsonProvider provider = new JacksonJsonProvider(objectMapper);
        ClientConfig clientConfig = new DefaultClientConfig();
        // Registering the provider as a singleton makes JSON entities go through the given
        // ObjectMapper.
        clientConfig.getSingletons().add(provider);

        final HttpURLConnectionFactory httpURLConnectionFactory;

        // Null and zero-length arrays both fall to the no-argument ClientHttpConnectionFactory,
        // and the array is passed on as given.
        if (null != httpProxyConfigurations && httpProxyConfigurations.length != 0)
            httpURLConnectionFactory = new ClientHttpConnectionFactory(httpProxyConfigurations);
        else
            httpURLConnectionFactory = new ClientHttpConnectionFactory();

        URLConnectionClientHandler urlConnectionClientHandler = new URLConnectionClientHandler(
                httpURLConnectionFactory
        );

        Client client = new Client(
                urlConnectionClientHandler,
                clientConfig
        );

        client.addFilter(new LoggingFilter(loggerFactory));

        if (useTestDNS)
        {
            // The flag is fixed at construction, so every client from one factory gets this filter
            // or none does.
            client.addFilter(new TestDNSFilter());
        }

        return client;
    }
}
