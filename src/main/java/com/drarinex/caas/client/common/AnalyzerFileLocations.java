package com.drarinex.caas.client.common;

import java.io.File;

/**
 * Where the client keeps its files.
 */
public interface AnalyzerFileLocations {

	/** The name of the configuration file submitted with a job, inside the intermediate directory. */
	String DEFAULT_CONFIGURATION_FILENAME = "drarinex.yml";

	/** The names of the configuration files looked for in a project's source tree (any case). */
	String[] CONFIGURATION_FILENAMES = { DEFAULT_CONFIGURATION_FILENAME, "codespotter.yml" };

	/**
	 * @param configuredDrarinexHomeDirectory the configured home directory, or null.
	 * @return the directory where the tools are kept.
	 */
	File getDrarinexHomeDirectory(String configuredDrarinexHomeDirectory);

	/**
	 * @param configuredDrarinexHomeDirectory the configured home directory, or null.
	 * @param configuredAccessTokenFile the configured access token file, or null.
	 * @return the file the access token is kept in.
	 */
	File getAccessTokenFile(String configuredDrarinexHomeDirectory, String configuredAccessTokenFile);
}
