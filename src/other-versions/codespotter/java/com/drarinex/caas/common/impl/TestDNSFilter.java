package com.drarinex.caas.common.impl;

import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

/**
 * Jersey client filter which translates <code>&lt;subdomain&gt;.localhost</code> addresses to
 * <code>127.0.0.1</code>. This allows tools to test against caas servers which are deployed behind
 * a subdomain of <code>localhost</code>. We do this by setting the <code>Host</code> header
 * and then rewriting the URI to be <code>127.0.0.1</code>.
 *
 */
public class TestDNSFilter extends ClientFilter {

    @Override
    public ClientResponse handle(final ClientRequest cr) throws ClientHandlerException {
        final URI originalURI = cr.getURI();
        final String host = originalURI.getHost();
        if (null != host && host.toLowerCase().endsWith(".localhost")) {
            try {
                final URI newURI = new URI(
                        originalURI.getScheme(),
                        originalURI.getUserInfo(),
                        "127.0.0.1",
                        originalURI.getPort(),
                        originalURI.getPath(),
                        originalURI.getQuery(),
                        originalURI.getFragment()
                );
                cr.setURI(newURI);
                cr.getHeaders().put("Host", Arrays.<Object>asList(host));
            } catch (URISyntaxException e) {
                throw new ClientHandlerException("Failed to create new URI", e);
            }
        }
        return getNext().handle(cr);
    }

}
