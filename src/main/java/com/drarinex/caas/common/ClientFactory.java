package com.drarinex.caas.common;

import com.drarinex.caas.common.config.HttpProxyConfiguration;
import com.sun.jersey.api.client.Client;

/**
 * A factory for creating the REST client
 */
public interface ClientFactory
{
    /**
     * Create a new REST client
     * @return the new client
     */
    public Client createClient();

	/**
	 * @return an array of {@link HttpProxyConfiguration} objects that can be used
	 * to configure the {@link Client}.
	 */
	public HttpProxyConfiguration[] getHttpProxyConfigurations();
}
