package com.drarinex.caas.common;

import com.sun.jersey.api.client.Client;

/**
 * Provides a mechanism to construct {@link com.sun.jersey.api.client.Client}
 * instances.
 */
@SuppressWarnings({ "unused", "RedundantIfStatement" })
public interface ClientFactory {

    /**
     * Factory method
     * 
     * @return newly constructed client object
     */
	public Client createClient();
}
