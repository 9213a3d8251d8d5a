/*
 * Stores and reads a single access token as a generic credential under a fixed target name in the
 * Windows Credential Manager. Saving first loads any credential with that target and builds the
 * new one from it, or else creates a fresh generic credential; both carry the fixed username and
 * description and local-computer persistence. Loading returns the stored password, or null when no
 * credential exists. Credential manager failures, whether thrown or signalled by a false save
 * result, surface as AccessTokenPersistException.
 */
package com.drarinex.caas.client.common.impl.win32;

import com.drarinex.caas.client.common.AccessTokenPersistException;
import com.drarinex.caas.client.common.AccessTokenPersistence;
import com.drarinex.caas.client.common.Messages;
import com.drarinex.windows.credential.manager.Credential;
import com.drarinex.windows.credential.manager.CredentialManager;
import com.drarinex.windows.credential.manager.CredentialType;
import com.drarinex.windows.credential.manager.PersistenceType;
import com.drarinex.windows.credential.manager.libs.CredentialException;
import com.google.common.base.Preconditions;
import com.sun.jna.Native;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * Implementation of {@link AccessTokenPersistence} which stores the token in the Windows Credential Manager.
 */
public class WindowsCredentialManagerAccessTokenPersistence implements AccessTokenPersistence {

	/**
	 * Fixed values of the stored credential.
	 */
	private static final String CredentialDescription = "Access Token for Drarinex On Demand"; //$NON-NLS-1$
	/**
	 * Fixed value for the credential's username field; the token itself goes in the password
	 * field.
	 */
	private static final String CredentialUsername = "n/a"; //$NON-NLS-1$
	/**
	 * Key used by both load and save, so changing it would leave a token saved under the old name
	 * unreachable.
	 */
	private static final String CredentialTargetName = "Drarinex On Demand"; //$NON-NLS-1$
	
	private final Logger logger;
	private final CredentialManager credentialManager;

	/**
	 * @param loggerFactory the logger factory to use - cannot be null
	 * @param credentialManager the {@link CredentialManager} to use - cannot be null
	 */
	public WindowsCredentialManagerAccessTokenPersistence(final ILoggerFactory loggerFactory, final CredentialManager credentialManager) {
		this.logger = Preconditions.checkNotNull(loggerFactory, "loggerFactory cannot be null").getLogger(this.getClass().getName()); //$NON-NLS-1$
		this.credentialManager = Preconditions.checkNotNull(credentialManager, "credentialManager cannot be null"); //$NON-NLS-1$
	}

	@Override
	public void saveToken(final String accessToken) throws AccessTokenPersistException {
		logger.debug("Saving access token to Windows Credential Manager"); //$NON-NLS-1$
		
		try {
			// Looking up the existing credential lets the save build on it instead of always
			// creating a new one.
			final Credential existingCredential = credentialManager.load(CredentialTargetName);
			Credential toSave;
			if (null != existingCredential) {
				// Here only the existing credential, username, new token, description and
				// persistence are passed; the target name and type are not given again.
				toSave = new Credential(existingCredential, CredentialUsername, accessToken, CredentialDescription, PersistenceType.LocalComputer);
			} else {
				toSave = new Credential(CredentialTargetName, CredentialType.Generic, CredentialUsername, accessToken, CredentialDescription, PersistenceType.LocalComputer);
			}
			// A false result is a failure without an exception; JNA's Native.getLastError()
			// supplies the last native error code for the message.
			if (!credentialManager.save(toSave)){
				throw new AccessTokenPersistException(String.format("Failed to save access token to Windows Credential Manager. Error Code %d", Native.getLastError())); //$NON-NLS-1$
			}
		} catch (CredentialException e) {
			// The original CredentialException is kept as the cause.
			throw new AccessTokenPersistException(String.format("Failed to save access token to the Windows Credential Manager - %s", e.getMessage()), e); //$NON-NLS-1$
		}
	}

	@Override
	public String loadToken() throws AccessTokenPersistException {
		logger.debug("Reading access token from the Windows Credential Manager"); //$NON-NLS-1$
		try {
			final Credential existingCredential = credentialManager.load(CredentialTargetName);
			String token;
			if (null != existingCredential) {
				// The token is read from the password field, where saveToken puts it.
				token = existingCredential.getPassword();
			} else {
				// A missing credential is not an error: callers get null and must treat it as no
				// saved token.
				token = null;
			}
			return token;
		} catch(final CredentialException e) {
			throw new AccessTokenPersistException(String.format("Failed to load access token from the Windows Credential Manager - %s", e.getMessage()), e); //$NON-NLS-1$
		}
	}

	@Override
	public String getTokenPersistenceMessage() {
		// Text comes from the message bundle under this key.
		return Messages.getString("WindowsCredentialManagerAccessTokenPersistence.tokenPersistenceMessage"); //$NON-NLS-1$
	}	

}
