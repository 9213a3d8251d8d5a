package com.drarinex.caas.client.common;

import java.io.File;

/**
 * What became of reporting an error to the server.
 */
public class ClientError {

	private final boolean messageLogged;
	private final File pathToLoggedMetadata;

	/**
	 * @param messageLogged whether the error was logged to the server.
	 * @param pathToLoggedMetadata the file holding a copy of what was logged, or null if nothing was.
	 */
	public ClientError(boolean messageLogged, File pathToLoggedMetadata) {
		this.messageLogged = messageLogged;
		this.pathToLoggedMetadata = pathToLoggedMetadata;
	}

	public boolean isMessageLogged() {
		return messageLogged;
	}

	public File getPathToLoggedMetadata() {
		return pathToLoggedMetadata;
	}
}
