package com.drarinex.caas.client.common;

/**
 * A source of the name of the stream the job goes to, such as a system property, the configuration or job
 * properties of a source control checkout.
 */
public interface StreamNameSource {
	/**
	 * @return The stream name found by this source; its name is <b>null</b> if none was found.
	 */
	StreamNameResult sourceStreamName();

	/**
	 * @return A description of where this source finds the stream name, for the user.
	 */
	String getUserFriendlyDescription();
}
