package com.drarinex.caas.client.common;

/**
 * Keeps the user's access token between runs.
 */
public interface AccessTokenPersistence {
	/**
	 * Stores the token, replacing any stored one.
	 */
	void saveToken(String accessToken) throws AccessTokenPersistException;

	/**
	 * @return the stored token, or null if none is stored.
	 */
	String loadToken() throws AccessTokenPersistException;

	/**
	 * @return a text for the user telling where an entered token will be kept.
	 */
	String getTokenPersistenceMessage();
}
