package com.drarinex.caas.client.common.impl.macosx;

import com.drarinex.caas.client.common.AccessTokenPersistException;
import com.drarinex.caas.client.common.AccessTokenPersistence;
import com.drarinex.caas.client.common.Messages;
import com.drarinex.caas.client.common.impl.FileSystemAccessTokenPersistence;
import com.google.common.base.Preconditions;

import net.east301.keyring.BackendNotSupportedException;
import net.east301.keyring.PasswordRetrievalException;
import net.east301.keyring.PasswordSaveException;
import net.east301.keyring.osx.OSXKeychainBackend;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * Implementation of {@link AccessTokenPersistence} which stores the token in the OSX Keychain.
 * A single token is kept under a fixed service name and account name.
 */
public class MacOSXKeystoreAccessTokenPersistence implements AccessTokenPersistence {

	/**
	 * KeyChain Name - the service name of the keychain entry
	 */
	private static final String KeyChainName = "Drarinex On Demand access token"; //$NON-NLS-1$
	
	/**
	 * KeyChain User - the account name of the keychain entry
	 */
	private static final String KeyChainUser = "DrarinexOnDemand"; //$NON-NLS-1$

	private final Logger logger;
	
	private final OSXKeychainBackend keychainBackend;
	private boolean isKeychainBackendSetup;
	
	/**
	 * Fallback source of the token, used when the keychain cannot be read.
	 */
	private FileSystemAccessTokenPersistence fileSystemAccessTokenPersistence;

	/**
	 * @param loggerFactory the logger factory to use - cannot be null
	 * @param keychainBackend the OSX Keychain access backend - cannot be null
	 * @param fileSystemAccessTokenPersistence the file system token persistence module to use - cannot be null
	 */
	public MacOSXKeystoreAccessTokenPersistence(final ILoggerFactory loggerFactory, final OSXKeychainBackend keychainBackend, 
			FileSystemAccessTokenPersistence fileSystemAccessTokenPersistence) {
		this.logger = Preconditions.checkNotNull(loggerFactory, "loggerFactory cannot be null").getLogger(this.getClass().getName()); //$NON-NLS-1$
		this.keychainBackend = Preconditions.checkNotNull(keychainBackend, "keychainBackend cannot be null"); //$NON-NLS-1$
		this.fileSystemAccessTokenPersistence = Preconditions.checkNotNull(fileSystemAccessTokenPersistence, "FileSystemAccessTokenPersistence cannot be null"); //$NON-NLS-1$
	}

	@Override
	public void saveToken(final String accessToken) throws AccessTokenPersistException {
		logger.debug("Saving access token to OSX Keychain"); //$NON-NLS-1$
		try {
			getKeychainBackend().setPassword(MacOSXKeystoreAccessTokenPersistence.KeyChainName, MacOSXKeystoreAccessTokenPersistence.KeyChainUser, 
					accessToken);
		} catch (final PasswordSaveException e) {
			throw new AccessTokenPersistException(String.format("Failed to save the access token to the Keychain - %s", e.getMessage()), e); //$NON-NLS-1$
		}
	}

	@Override
	public String loadToken() throws AccessTokenPersistException {
		logger.debug("Reading access token from OSX Keychain"); //$NON-NLS-1$
		
		String token = null;
		try {
			token = getKeychainBackend().getPassword(MacOSXKeystoreAccessTokenPersistence.KeyChainName, MacOSXKeystoreAccessTokenPersistence.KeyChainUser);
		} catch(PasswordRetrievalException readEx) {
			logger.error(String.format("Failed to read the access token from the Keychain - %s", readEx.getMessage())); //$NON-NLS-1$
			/*
			 * The keychain could not be read: fall back to the token in the file system
			 * and try to store it back into the keychain.
			 */
			
			String fileSystemToken = fileSystemAccessTokenPersistence.loadToken();
			if (null != fileSystemToken) {
				token = fileSystemToken;
				try {
					getKeychainBackend().setPassword(MacOSXKeystoreAccessTokenPersistence.KeyChainName, MacOSXKeystoreAccessTokenPersistence.KeyChainUser, fileSystemToken);
				} catch(final PasswordSaveException saveEx) {
					logger.error(String.format("Failed to save the access token to the Keychain - %s", saveEx.getMessage())); //$NON-NLS-1$
				}
			}
		}
		
		return token;
	}

	@Override
	public String getTokenPersistenceMessage() {
		return Messages.getString("MacOSXKeystoreAccessTokenPersistence.tokenPersistenceMessage"); //$NON-NLS-1$
	}
		
	/*
	 * Delayed initialization of the Keychain backend, set up on first use.
	 */	
	synchronized protected OSXKeychainBackend getKeychainBackend() throws AccessTokenPersistException {
		if (!isKeychainBackendSetup) {
			
			try {
				keychainBackend.setup();
			} catch(final BackendNotSupportedException e) {
				throw new AccessTokenPersistException(String.format("Failed to setup OSX keychain backend - %s", e.getMessage()), e); //$NON-NLS-1$
			}
		
			isKeychainBackendSetup = true;
		}
		
		return keychainBackend;
	}
}
