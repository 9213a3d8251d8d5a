package com.drarinex.caas.client.common;

/**
 * Turns a stream name derived from other data (such as a repository path) into a valid stream name.
 */
public final class StreamNameValidator {

	private StreamNameValidator() {
	}

	/**
	 * Replaces every run of characters other than letters, digits, '.', '_' and '-' with a single '-', so that
	 * "my project/trunk" becomes "my-project-trunk".
	 *
	 * @param streamName The stream name. Not <b>null</b>.
	 * @return The valid stream name.
	 */
	public static String validatedStreamName(final String streamName) {
		return streamName.trim().replaceAll("[^\\p{L}\\p{N}._-]+", "-");
	}
}
