package com.drarinex.caas.client.common;

import com.drarinex.caas.common.EnvironmentVariables;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.File;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * An {@link Authenticator} that takes the access token from the environment variable
 * DRARINEX_ACCESS_TOKEN (or CODESPOTTER_ACCESS_TOKEN), else from the token store, else by prompting the
 * user. When a token is rejected the next source is tried, and the prompt is repeated. A prompted token
 * is stored once the server accepts it.
 */
public abstract class AuthenticatorAdapter implements Authenticator {

	/** Where the last token given out came from. */
	public enum AttemptSource {
		None, EnvironmentVariableToken, Persistable, Prompt
	}

	private final Logger logger;
	private final EnvironmentVariables environmentVariables;
	private final AccessTokenPersistence accessTokenPersistence;

	/** The token given out, or null if another must be found. */
	private String accessToken;
	private AttemptSource lastAttemptSource = AttemptSource.None;

	protected AuthenticatorAdapter(ILoggerFactory loggerFactory, EnvironmentVariables environmentVariables,
			AccessTokenPersistence accessTokenPersistence) {
		this.logger = loggerFactory.getLogger(AuthenticatorAdapter.class.getName());
		this.environmentVariables = Preconditions.checkNotNull(environmentVariables);
		this.accessTokenPersistence = Preconditions.checkNotNull(accessTokenPersistence);
	}

	@Override
	public String getAccessToken() throws AuthenticatorException {
		if (null == accessToken) {
			String token = null;
			if (AttemptSource.None == lastAttemptSource) {
				token = environmentVariables.getValue("DRARINEX_ACCESS_TOKEN", "CODESPOTTER_ACCESS_TOKEN");
				lastAttemptSource = AttemptSource.EnvironmentVariableToken;
			}
			if (Strings.isNullOrEmpty(token) && AttemptSource.EnvironmentVariableToken == lastAttemptSource) {
				try {
					token = accessTokenPersistence.loadToken();
				}
				catch (AccessTokenPersistException e) {
					throw new AuthenticatorException(e.getMessage(), e);
				}
				lastAttemptSource = AttemptSource.Persistable;
			}
			if (Strings.isNullOrEmpty(token)) {
				token = promptForToken();
				lastAttemptSource = AttemptSource.Prompt;
			}
			accessToken = Strings.emptyToNull(null == token ? null : token.trim());
		}
		return accessToken;
	}

	/**
	 * Forgets the rejected token, so the next call of {@link #getAccessToken()} tries the next source.
	 *
	 * @return true.
	 */
	@Override
	public boolean invalidToken() {
		accessToken = null;
		return true;
	}

	/**
	 * Stores a prompted token the server accepted.
	 */
	@Override
	public void tokenValidated() {
		if (AttemptSource.Prompt == lastAttemptSource && null != accessToken) {
			try {
				accessTokenPersistence.saveToken(accessToken);
				lastAttemptSource = AttemptSource.Persistable;
			}
			catch (AccessTokenPersistException e) {
				logger.warn(String.format("The access token could not be stored. - %s", e.getMessage()));
			}
		}
	}

	/**
	 * @return where the last token given out came from.
	 */
	protected AttemptSource getLastAttemptSource() {
		return lastAttemptSource;
	}

	/**
	 * Asks the user for a token.
	 *
	 * @return the token entered, or null if none could be read.
	 */
	protected abstract String promptForToken();

	/**
	 * Warns the user that the token file can be read by others.
	 */
	protected abstract void warnTokenFilePermissions(File tokenFile);
}
