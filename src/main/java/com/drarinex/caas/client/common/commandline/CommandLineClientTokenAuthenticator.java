/*
 * Adapts token authentication to a command line. When a token is needed, promptForToken prints
 * TokenRequiredPrompt, filled with the website URL and the persistence message, through the
 * injected UserInputPrompter and returns what the user types. A failure to read input is logged
 * and yields null instead of an exception. After a rejected token, invalidToken logs an error
 * chosen by where that token came from: an environment variable, a persisted file, or any other
 * source. warnTokenFilePermissions only logs a warning that names the token file.
 */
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

public class CommandLineClientTokenAuthenticator extends AuthenticatorAdapter {
    private final Logger logger;
    private final EnvironmentVariables environmentVariables;
    private final UserInputPrompter commandLineUserInputPrompter;
    private final AccessTokenPersistence accessTokenPersistence;
    private final String serverUrlWebsite;
    
    public CommandLineClientTokenAuthenticator(
            ILoggerFactory loggerFactory,
            EnvironmentVariables environment,
            UserInputPrompter commandLineUserInputPrompter,
            AccessTokenPersistence accessTokenPersistence,
            String serverUrlWebsite) {
        // The superclass also gets the environment and persistence; the references kept below
        // serve the prompt and messages built in this class.
        super(loggerFactory, environment, accessTokenPersistence);

        ValidationUtils.checkNotNull(commandLineUserInputPrompter, "commandLineUserInputPrompter");

        // Named after the runtime class, so a subclass logs under its own name.
        logger = loggerFactory.getLogger(getClass().getName());

        this.environmentVariables = Preconditions.checkNotNull(environment);
        this.commandLineUserInputPrompter = Preconditions.checkNotNull(commandLineUserInputPrompter);
        this.accessTokenPersistence = Preconditions.checkNotNull(accessTokenPersistence);

        // Stored without a null check; String.format would print a null URL as the text null.
        this.serverUrlWebsite = serverUrlWebsite;
    }

    @Override
    protected String promptForToken() {
        try {
            return commandLineUserInputPrompter
                            .promptForInput(
                                    String.format(TokenRequiredPrompt,
                                                  serverUrlWebsite,
                                                  accessTokenPersistence.getTokenPersistenceMessage()));
        } catch (IOException e) {
            logger.error(
                    String.format(
                            Messages.getString("CommandLineClientTokenAuthenticator.AccessTokenPromptFailed"), //$NON-NLS-1$
                            e.getMessage()));
            // A null token also arrives when a prompter returns null itself, as
            // BufferedReader.readLine does at end of input.
            return null;
        }

    }

    @Override
    public boolean invalidToken() {
        // The superclass handling runs before logging and its result is discarded; every branch
        // below returns true.
        super.invalidToken();

        // Any source other than the two named cases falls to the default message.
        switch (getLastAttemptSource()) {
        case EnvironmentVariableToken:
            logger.error(
                    Messages.format("CommandLineClientTokenAuthenticator.AccessTokenEnvVarAuthenticationFailed", //$NON-NLS-1$
                        environmentVariables.getName("DRARINEX_ACCESS_TOKEN", //$NON-NLS-1$
                                                     "CODESPOTTER_ACCESS_TOKEN"))); //$NON-NLS-1$
            return true;

        case Persistable:
            logger.error(
                    Messages.format("CommandLineClientTokenAuthenticator.AccessTokenFileAuthenticationFailed")); //$NON-NLS-1$
            return true;

        default:
            logger
            .error(
                    Messages.getString("CommandLineClientTokenAuthenticator.AccessTokenPromptAuthenticationFailed")); //$NON-NLS-1$
            return true;

        }

    }

    @Override
    protected void warnTokenFilePermissions(File tokenFile) {
        logger.warn(
                Messages.format("CommandLineClientTokenAuthenticator.AccessTokenFileVisibilityWarning", tokenFile)); //$NON-NLS-1$
    }

    /**
     * Built once when the class loads: two blank lines, a row of hash signs, two localized lines,
     * the %s line, a blank line and the input prompt. String.format fills placeholders in order,
     * so %s takes serverUrlWebsite unless a localized line before it holds a placeholder of its
     * own; the persistence message is passed as the second argument.
     */
    @VisibleForTesting
    protected static final String TokenRequiredPrompt = StringUtils.S_NL
            + StringUtils.S_NL
            + "#########################################################################" //$NON-NLS-1$
            + StringUtils.S_NL
            + Messages.getString("CommandLineClientTokenAuthenticator.AccessTokenIsRequired") //$NON-NLS-1$
            + StringUtils.S_NL
            + Messages.getString("CommandLineClientTokenAuthenticator.SignInToCodeSpotterWebsite") //$NON-NLS-1$
            + StringUtils.S_NL
            + "%s" //$NON-NLS-1$
            + StringUtils.S_NL
            + StringUtils.S_NL
            + Messages.getString("CommandLineClientTokenAuthenticator.TokenInputPrompt"); //$NON-NLS-1$
}
