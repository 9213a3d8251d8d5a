package com.drarinex.caas.common.filter;

/**
 * This filter adds a <code>Authorization</code> header to all outgoing requests, with the value 'bearer XXX' where
 * XXX is specified by the caller.
 *
 */
public class BearerTokenFilter extends HeaderValueFilter {

	public BearerTokenFilter(String token) {
        super("Authorization", "bearer " + token);
    }

}
