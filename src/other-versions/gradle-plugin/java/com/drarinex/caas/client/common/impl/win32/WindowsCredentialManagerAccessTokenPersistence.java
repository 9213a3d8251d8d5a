/*
 * Stores and reads one access token in the Windows Credential Manager under a fixed target name.
 * saveToken loads any credential already under that target and builds the replacement from it, or
 * builds a new generic credential if there is none, and then saves it. loadToken returns the
 * password of the credential under the same target. A CredentialException on either path, or a
 * save that returns false, becomes an AccessTokenPersistException.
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
 * This is an implementation of AccessTokenPersistence that uses the Windows Credential Manager to store
 * the Access Token. 
 */
public class WindowsCredentialManagerAccessTokenPersistence implements AccessTokenPersistence {

    /**
     * The target name is the key under which both save and load find the credential, so changing
     * it leaves tokens saved earlier unreachable.
     */
    private static final String CredentialDescription = "Access Token for Drarinex On Demand";
    /**
     * A fixed placeholder username; only the password field carries the token.
     */
    private static final String CredentialUsername = "n/a";
    private static final String CredentialTargetName = "Drarinex On Demand";
    
    private final Logger logger;
    private final CredentialManager credentialManager;
    
    public WindowsCredentialManagerAccessTokenPersistence(
            ILoggerFactory loggerFactory, 
            CredentialManager credentialManager) {
        // Checks both arguments for null before the logger is taken or the manager is stored.
        logger = Preconditions.checkNotNull(loggerFactory, "loggerFactory cannot be null").getLogger(
                getClass().getName());
        this.credentialManager = Preconditions.checkNotNull(credentialManager, "credentialManager cannot be null");
    }
    
    @Override
    public void saveToken(String accessToken) throws AccessTokenPersistException {
        logger.debug("Saving access token to Windows Credential Manager");
        
        try {
            Credential existingCredential = this.credentialManager.load(CredentialTargetName);
            Credential toSave;
            // Passes the credential already stored to the Credential constructor together with the
            // new values, instead of building a fresh generic one.
            if (null != existingCredential) {
                toSave = new Credential(
                        existingCredential, 
                        CredentialUsername, 
                        accessToken, 
                        CredentialDescription, 
                        PersistenceType.LocalComputer);
            } else {
                toSave = new Credential(
                        CredentialTargetName, 
                        CredentialType.Generic, 
                        CredentialUsername, 
                        accessToken, 
                        CredentialDescription, 
                        PersistenceType.LocalComputer);
            }
             
            // save reports failure by returning false. The Windows error code comes from
            // Native.getLastError, which is read right after the call so that later native calls
            // cannot replace it.
            if (!credentialManager.save(toSave)) {
                throw new AccessTokenPersistException(String.format(
                        "Failed to save access token to Windows Credential Manager. Error Code %d", 
                        Native.getLastError()));
            }
        } catch (CredentialException e) {
            // Keeps the CredentialException as the cause and repeats its message.
            throw new AccessTokenPersistException(
                    String.format(
                            "Failed to save access token to the Windows Credential Manager - %s", 
                            e.getMessage()),
                    e);
        }
    }

    @Override
    public String loadToken() throws AccessTokenPersistException {
        logger.debug("Reading access token from the Windows Credential Manager");
        
        try {
            String token;
            
            Credential existingCredential = credentialManager.load(CredentialTargetName);
            // When no credential exists under the target, the caller gets null rather than an
            // exception.
            if (null != existingCredential) {
                token = existingCredential.getPassword();
            } else {
                token = null;
            }
            
            return token;
        } catch (CredentialException e) {
            throw new AccessTokenPersistException(
                    String.format(
                            "Failed to load access token from the Windows Credential Manager - %s", 
                            e.getMessage()),
                    e);
        }
    }

    @Override
    public String getTokenPersistenceMessage() {
        // The text comes from the message bundle under this key.
        return Messages.getString("WindowsCredentialManagerAccessTokenPersistence.tokenPersistenceMessage");
    }

}
