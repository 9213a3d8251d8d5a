package com.drarinex.caas.client.common;

import java.io.File;

/**
 * Thrown when an existing intermediate directory cannot be used by the tools and must be removed by the user.
 */
public class InvalidIntermediateDirectoryException extends Exception {

	private static final long serialVersionUID = 1L;

	private final File directory;

	public InvalidIntermediateDirectoryException(File directory, String message) {
		super(message);
		this.directory = directory;
	}

	/**
	 * @return the invalid intermediate directory.
	 */
	public File getDirectory() {
		return directory;
	}
}
