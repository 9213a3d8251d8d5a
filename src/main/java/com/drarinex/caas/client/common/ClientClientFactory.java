package com.drarinex.caas.client.common;

import com.drarinex.caas.common.ClientFactory;
import com.sun.jersey.api.client.Client;

/**
 * A factory for the REST clients of the analysis client, anonymous and authenticated.
 */
public interface ClientClientFactory extends ClientFactory {
	/**
	 * @return a new client that sends the user's access token with each request.
	 */
	Client createAuthenticatedClient();
}
