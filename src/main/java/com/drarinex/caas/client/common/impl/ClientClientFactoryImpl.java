/*
 * Extends the shared Jersey client factory so that clients it hands out for authenticated use
 * carry an AuthenticatingClientFilter built from the stored Authenticator.
 */
package com.drarinex.caas.client.common.impl;

import com.drarinex.caas.client.common.Authenticator;
import com.drarinex.caas.client.common.ClientClientFactory;
import com.drarinex.caas.common.config.HttpProxyConfiguration;
import com.drarinex.caas.common.impl.ClientFactoryImpl;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jersey.api.client.Client;

import org.slf4j.ILoggerFactory;

public class ClientClientFactoryImpl extends ClientFactoryImpl implements ClientClientFactory {

    /** The maximum number of attempts that will be made to authenticate. */
    public static final int MAX_AUTHENTICATE_ATTEMPTS = 3;

    /**
     * Not checked in either constructor; a null only fails when createAuthenticatedClient builds
     * the filter, whose constructor validates it.
     */
    private final Authenticator authenticator;

    public ClientClientFactoryImpl(ILoggerFactory loggerFactory, ObjectMapper objectMapper, boolean useTestDNS, Authenticator authenticator) {
        super(loggerFactory, objectMapper, useTestDNS);

        this.authenticator = authenticator;
    }

    public ClientClientFactoryImpl(ILoggerFactory loggerFactory, ObjectMapper objectMapper, boolean useTestDNS, Authenticator authenticator, HttpProxyConfiguration[] httpProxyConfigurations) {
        super(loggerFactory, objectMapper, useTestDNS, httpProxyConfigurations);

        this.authenticator = authenticator;
    }

    @Override
    public com.sun.jersey.api.client.Client createAuthenticatedClient() {
        Client client = createClient();
        // With MAX_AUTHENTICATE_ATTEMPTS of 3, one request through this client is sent at most
        // three times when the server keeps answering 401.
        client.addFilter(new AuthenticatingClientFilter(loggerFactory, authenticator, MAX_AUTHENTICATE_ATTEMPTS));
        return client;
    }
}
