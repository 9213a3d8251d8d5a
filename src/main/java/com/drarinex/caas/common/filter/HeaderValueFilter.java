package com.drarinex.caas.common.filter;

import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;

/**
 * This filter adds a custom header to all outgoing requests, with a value specified by the caller.
 *
 */
public class HeaderValueFilter extends ClientFilter {

    private final String header;
    private final String value;

    public HeaderValueFilter(String header, String value) {
        this.header = header;
        this.value = value;
    }

    @Override
    public ClientResponse handle(ClientRequest cr) throws ClientHandlerException {
        cr.getHeaders().putSingle(header, value);
        return getNext().handle(cr);
    }

}
