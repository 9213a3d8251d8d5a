/*
 * Checked exception carrying a message plus the OS error code captured when a credential operation
 * failed.
 */
package com.drarinex.windows.credential.manager.libs;

public class CredentialException extends Exception {
	private static final long serialVersionUID = 6822001296092089641L;
	private final int lastOsError;

	public CredentialException(String message, int lastOsError) {
		super(message);
		this.lastOsError = lastOsError;
	}

	public int getLastOsError() {
		return lastOsError;
	}
}
