package com.drarinex.caas.client.common.impl;

import com.drarinex.caas.client.common.AccessTokenPersistException;
import com.drarinex.caas.client.common.AccessTokenPersistence;
import com.drarinex.caas.client.common.AnalyzerFileLocations;
import com.drarinex.caas.client.common.Messages;
import com.drarinex.caas.common.PrivateFile;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * Implementation of {@link AccessTokenPersistence} which stores the token in the access token file: the configured
 * one, else the default one in the Drarinex home directory. The file is made readable by its owner only.
 */
public class FileSystemAccessTokenPersistence implements AccessTokenPersistence {

	private final Logger logger;
	private final PrivateFile privateFile;
	private final File tokenFile;

	/**
	 * @param loggerFactory the logger factory to use - cannot be null
	 * @param analyzerFileLocations resolves the access token file - cannot be null
	 * @param privateFile makes the access token file private - cannot be null
	 * @param drarinexHome the configured Drarinex home directory, or null
	 * @param accessTokenFile the configured access token file, or null
	 */
	public FileSystemAccessTokenPersistence(final ILoggerFactory loggerFactory, final AnalyzerFileLocations analyzerFileLocations,
			final PrivateFile privateFile, final String drarinexHome, final String accessTokenFile) {
		this.logger = Preconditions.checkNotNull(loggerFactory, "loggerFactory cannot be null").getLogger(this.getClass().getName()); //$NON-NLS-1$
		this.privateFile = Preconditions.checkNotNull(privateFile, "privateFile cannot be null"); //$NON-NLS-1$
		this.tokenFile = Preconditions.checkNotNull(analyzerFileLocations, "analyzerFileLocations cannot be null") //$NON-NLS-1$
				.getAccessTokenFile(drarinexHome, accessTokenFile);
	}

	@Override
	public void saveToken(final String accessToken) throws AccessTokenPersistException {
		logger.debug("Saving access token to {}", tokenFile); //$NON-NLS-1$
		try {
			Files.createParentDirs(tokenFile);
			// The file is made private while still empty, so the token is never readable by others.
			Files.write(new byte[0], tokenFile);
			privateFile.forFile(tokenFile).modifyFilePrivate();
			Files.write(accessToken, tokenFile, Charsets.UTF_8);
		} catch (final IOException e) {
			throw new AccessTokenPersistException(String.format("Failed to save the access token to %s - %s", tokenFile, e.getMessage()), e); //$NON-NLS-1$
		}
	}

	@Override
	public String loadToken() throws AccessTokenPersistException {
		logger.debug("Reading access token from {}", tokenFile); //$NON-NLS-1$
		if (!tokenFile.isFile()) {
			return null;
		}
		try {
			return Strings.emptyToNull(Files.toString(tokenFile, Charsets.UTF_8).trim());
		} catch (final IOException e) {
			throw new AccessTokenPersistException(String.format("Failed to read the access token from %s - %s", tokenFile, e.getMessage()), e); //$NON-NLS-1$
		}
	}

	@Override
	public String getTokenPersistenceMessage() {
		return Messages.format("FileSystemAccessTokenPersistence.tokenPersistenceMessage", tokenFile); //$NON-NLS-1$
	}
}
