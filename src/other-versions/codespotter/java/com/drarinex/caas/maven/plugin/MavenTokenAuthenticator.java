/*
 * Supplies an access token by asking the user when the base authenticator needs one, and logs a
 * message that depends on where a rejected token came from. Each constructor picks one input
 * channel: a Java Console, or a reader and writer pair. The fields of the unused channel stay
 * null. promptForToken branches on whether console is null. Failures to read the token are
 * returned as null rather than thrown.
 */
package com.drarinex.caas.maven.plugin;

import com.drarinex.caas.client.common.AnalyzerFileLocations;
import com.drarinex.caas.client.common.AuthenticatorAdapter;
import com.drarinex.caas.client.common.impl.utils.ValidationUtils;
import com.drarinex.caas.common.EnvironmentVariables;
import com.drarinex.caas.common.PrivateFile;
import com.drarinex.caas.common.utils.StringUtils;
import com.google.common.annotations.VisibleForTesting;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Console;
import java.io.File;
import java.io.IOException;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

public class MavenTokenAuthenticator extends AuthenticatorAdapter {

    private final Logger logger;
    private final Console console;
    private final BufferedReader reader;
    private final BufferedWriter writer;
    private final String serverUrl;

    /**
     * Built once at class load from the message bundle. promptForToken formats it with the server
     * URL and the token file path and logs it as a warning.
     */
    @VisibleForTesting
    protected static final String TokenRequiredPrompt =
            StringUtils.S_NL + StringUtils.S_NL
            + "#########################################################################" + StringUtils.S_NL
            + Messages.getString("MavenTokenAuthenticator.AccessTokenIsRequired") + StringUtils.S_NL
            + Messages.getString("MavenTokenAuthenticator.SignInToCodeSpotterWebsite") + StringUtils.S_NL
            + Messages.getString("MavenTokenAuthenticator.TokenAdditionalInfo") + StringUtils.S_NL
            + StringUtils.S_NL;

    public MavenTokenAuthenticator(final ILoggerFactory loggerFactory, final EnvironmentVariables environment, final Console console,
            final AnalyzerFileLocations fileLocations, final PrivateFile privateFile, final String configuredTokenFile,
            final String serverUrl) {
        super(loggerFactory, environment, fileLocations, privateFile, configuredTokenFile);
        // The console must be present in this mode, because promptForToken takes the console
        // branch whenever console is non-null.
        ValidationUtils.checkNotNull(console, "console");
        this.logger = loggerFactory.getLogger(getClass().getName());
        this.console = console;
        // Null reader and writer mark console mode; promptForToken never touches them when the
        // console is set.
        this.reader = null;
        this.writer = null;
        this.serverUrl = serverUrl;
    }

    public MavenTokenAuthenticator(final ILoggerFactory loggerFactory, final EnvironmentVariables environment,
            final BufferedReader reader, final BufferedWriter writer, final AnalyzerFileLocations fileLocations,
            final PrivateFile privateFile, final String configuredTokenFile, final String serverUrl) {
        super(loggerFactory, environment, fileLocations, privateFile, configuredTokenFile);
        ValidationUtils.checkNotNull(reader, "reader");
        ValidationUtils.checkNotNull(writer, "writer");
        this.logger = loggerFactory.getLogger(getClass().getName());
        // A null console is what sends promptForToken to the reader and writer branch.
        this.console = null;
        this.reader = reader;
        this.writer = writer;
        this.serverUrl = serverUrl;
    }

    @Override
    protected String promptForToken() {
        // The notice is logged before any input is read, so it shows above the prompt in either
        // mode.
        logger.warn(String.format(TokenRequiredPrompt, serverUrl, getTokenFile().getPath()));

        if (console == null) {
            logger.debug("Prompting using System.in and System.out");
            try {
                writer.write(Messages.getString("MavenTokenAuthenticator.TokenInputPrompt"));
                // Flushing makes the prompt visible before readLine blocks waiting for input.
                writer.flush();
                // BufferedReader.readLine returns null at end of stream, so closed input also
                // yields a null token.
                return reader.readLine();
            } catch (IOException ex) {
                logger.error(String.format(Messages.getString("MavenTokenAuthenticator.AccessTokenPromptFailed"), ex.getMessage()));
                // A read failure is logged with its message and reported as a null token instead
                // of being propagated.
                return null;
            }
        } else {
            logger.debug("Prompting using Java console");
            // Console.readLine prints the prompt and returns null if the console's input stream
            // has ended.
            return console.readLine(Messages.getString("MavenTokenAuthenticator.TokenInputPrompt"));
        }
    }

    @Override
    public boolean invalidToken() {
        // The base class handles the rejection first; its return value is discarded.
        super.invalidToken();
        // Picks the message by the source of the last attempt. Any source other than the
        // environment variable or the token file, such as a typed token, falls to the default
        // branch. Every branch returns true.
        switch (getLastAttemptSource()) {
            case EnvironmentVariableToken:
                logger.error(Messages.format("MavenTokenAuthenticator.AccessTokenEnvVarAuthenticationFailed", "CODESPOTTER_ACCESS_TOKEN"));
                return true;
            case FileSystem:
                logger.error(Messages.format("MavenTokenAuthenticator.AccessTokenFileAuthenticationFailed", getTokenFile()));
                return true;
            default:
                logger.error(Messages.getString("MavenTokenAuthenticator.AccessTokenPromptAuthenticationFailed"));
                return true;
        }
    }

    @Override
    protected void warnTokenFilePermissions(final File tokenFile) {
        // Only logs a warning naming the file; it does not change the file's permissions.
        logger.warn(Messages.format("MavenTokenAuthenticator.AccessTokenFileVisibilityWarning", tokenFile));
    }
}
