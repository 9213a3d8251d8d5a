package com.drarinex.caas.common.utils;

import java.io.File;

/**
 * Checks on files that fail with a {@link FileAssertionException} naming the file.
 */
public class FileAssertions {

	/**
	 * @param description what the file is, for the message (e.g. "emit database").
	 * @throws FileAssertionException if the file is missing, not a regular file or not readable.
	 */
	public static void assertIsReadableFile(File file, String description) throws FileAssertionException {
		if (!file.isFile() || !file.canRead()) {
			throw new FileAssertionException(String.format("The %s %s is not a readable file.", description, file));
		}
	}
}
