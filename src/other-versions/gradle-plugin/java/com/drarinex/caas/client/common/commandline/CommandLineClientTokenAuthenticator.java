package com.drarinex.caas.client.common.commandline;

import com.drarinex.caas.client.common.AccessTokenPersistence;
import com.drarinex.caas.client.common.AuthenticatorAdapter;
import com.drarinex.caas.client.common.impl.utils.ValidationUtils;
import com.drarinex.caas.common.EnvironmentVariables;
import com.drarinex.caas.common.utils.StringUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * Method for obtaining a Access Token for the CODESPOTTER server via the command line.
 */
public class CommandLineClientTokenAuthenticator extends AuthenticatorAdapter {
	private final Logger logger;
	private final EnvironmentVariables environmentVariables;
	private final UserInputPrompter commandLineUserInputPrompter;
	private final AccessTokenPersistence accessTokenPersistence;
	private final String serverUrlWebsite;

	@VisibleForTesting
	protected static final String TokenRequiredPrompt =
			StringUtils.S_NL + StringUtils.S_NL + "#########################################################################" +
			StringUtils.S_NL + Messages.getString("CommandLineClientTokenAuthenticator.AccessTokenIsRequired") +
			StringUtils.S_NL + Messages.getString("CommandLineClientTokenAuthenticator.SignInToCodeSpotterWebsite") +
			StringUtils.S_NL + "%s" + //%s is the server URL
			StringUtils.S_NL + StringUtils.S_NL + Messages.getString("CommandLineClientTokenAuthenticator.TokenInputPrompt");

	/**
	 * @param loggerFactory The logger framework to use to obtain loggers.
	 * @param environment An interface for accessing environment variables. This is passed in here
	 *   because this information can also be updated.
	 * @param commandLineUserInputPrompter A way to prompt the user for input.
	 * @param accessTokenPersistence Class that can persist access tokens
	 * @param serverUrlWebsite A string representing the website URL that can be used by a user to
	 *   obtain an access token.
	 * @throws NullPointerException if one of the arguments are null
	 */
	public CommandLineClientTokenAuthenticator(ILoggerFactory loggerFactory, EnvironmentVariables environment,
			UserInputPrompter commandLineUserInputPrompter,
			AccessTokenPersistence accessTokenPersistence,
			String serverUrlWebsite) {
		super(loggerFactory, environment, accessTokenPersistence);
		ValidationUtils.checkNotNull(commandLineUserInputPrompter, "commandLineUserInputPrompter");
		logger = loggerFactory.getLogger(getClass().getName());
		environmentVariables = Preconditions.checkNotNull(environment);
		this.commandLineUserInputPrompter = Preconditions.checkNotNull(commandLineUserInputPrompter);
		this.accessTokenPersistence = Preconditions.checkNotNull(accessTokenPersistence);
		this.serverUrlWebsite = serverUrlWebsite;
	}

	@Override
	protected String promptForToken() {
		try {
			return commandLineUserInputPrompter.promptForInput(
					String.format(TokenRequiredPrompt, serverUrlWebsite,
							accessTokenPersistence.getTokenPersistenceMessage()));
		} catch(IOException e) {
			logger.error(String.format(Messages.getString("CommandLineClientTokenAuthenticator.AccessTokenPromptFailed"), e.getMessage())); //$NON-NLS-1$
			return null;
		}
	}

	@Override
	public boolean invalidToken() {
		super.invalidToken();
		switch(getLastAttemptSource()) {
			case EnvironmentVariableToken:
				logger.error(
						Messages.format("CommandLineClientTokenAuthenticator.AccessTokenEnvVarAuthenticationFailed",
								environmentVariables.getName("DRARINEX_ACCESS_TOKEN", "CODESPOTTER_ACCESS_TOKEN")));
				return true;
			case Persistable:
				logger.error(
						Messages.format("CommandLineClientTokenAuthenticator.AccessTokenFileAuthenticationFailed")); //$NON-NLS-1$
					return true;
			default:
				logger.error(
						Messages.getString("CommandLineClientTokenAuthenticator.AccessTokenPromptAuthenticationFailed")); //$NON-NLS-1$
					return true;
		}
	}

	@Override
	protected void warnTokenFilePermissions(File tokenFile) {
		logger.warn(Messages.format("CommandLineClientTokenAuthenticator.AccessTokenFileVisibilityWarning",
				tokenFile));
	}
}
