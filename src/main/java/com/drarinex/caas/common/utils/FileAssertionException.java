package com.drarinex.caas.common.utils;

/**
 * Thrown by {@link FileAssertions} when a file is not as required.
 */
public class FileAssertionException extends Exception {

	private static final long serialVersionUID = 2871654931077410213L;

	public FileAssertionException(String message) {
		super(message);
	}
}
