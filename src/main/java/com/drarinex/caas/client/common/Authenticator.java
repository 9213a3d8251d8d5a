package com.drarinex.caas.client.common;

/**
 * Supplies the access token sent with authenticated requests, and learns whether the server
 * accepted it.
 */
public interface Authenticator {
	/**
	 * @return the access token to send, or null to send the request without one.
	 * @throws AuthenticatorException if the token could not be got.
	 */
	String getAccessToken() throws AuthenticatorException;

	/**
	 * Called when the server rejected the token last returned by {@link #getAccessToken()}.
	 *
	 * @return true if {@link #getAccessToken()} should be asked for another token to try.
	 */
	boolean invalidToken();

	/**
	 * Called when the server accepted the token last returned by {@link #getAccessToken()}.
	 */
	void tokenValidated();
}
