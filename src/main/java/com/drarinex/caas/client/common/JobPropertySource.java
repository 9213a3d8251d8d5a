package com.drarinex.caas.client.common;

/**
 * A source of job properties, such as the configuration, system properties or a detected source control checkout.
 */
public interface JobPropertySource {
	/**
	 * @return The job properties found by this source.
	 */
	JobPropertyResult sourceJobProperties();

	/**
	 * @return A description of where this source finds job properties, for the user.
	 */
	String getUserFriendlyDescription();
}
