/*
 * Jersey client filter that sends requests for any host ending in ".localhost" (matched
 * case-insensitively) to the IPv4 loopback address instead, so such names work without DNS
 * entries.
 */
package com.drarinex.caas.common.impl;

import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

/** Jersey filter to replace requests destined for a *.localhost DNS entry with loopback and an appropriate "Host" header. */
public class TestDNSFilter extends ClientFilter {

    @Override
    public ClientResponse handle(ClientRequest cr) throws ClientHandlerException {
        URI originalURI = cr.getURI();
        String host = originalURI.getHost();
        if (null!=host && host.toLowerCase().endsWith(".localhost")) {
            try {
                URI newURI = new URI(originalURI.getScheme(), originalURI.getUserInfo(), "127.0.0.1", originalURI.getPort(),
                                     originalURI.getPath(), originalURI.getQuery(), originalURI.getFragment());
                cr.setURI(newURI);
                // The original name goes into the Host header so a server routing by virtual host
                // still sees which site was asked for. URIs with no host or another host pass
                // through unchanged.
                cr.getHeaders().put("Host", Arrays.asList(host));
            } catch (URISyntaxException e) {
                throw new ClientHandlerException("Failed to create new URI", e);
            }
        }
        return getNext().handle(cr);
    }
}
