package com.drarinex.caas.client.common;

import com.drarinex.caas.common.config.drarinex.Configuration;

import java.io.File;

/**
 * Reads, writes and merges configuration files.
 */
public interface ConfigurationAccess {

	Configuration readConfigurationFile(File configurationFile) throws ConfigurationAccessException;

	void writeConfiguration(File configurationFile, Configuration configuration) throws ConfigurationAccessException;

	/**
	 * Merges the given configuration files into one new temporary file.
	 *
	 * @param configurationFiles at least one file.
	 * @return the merged file.
	 */
	File mergeConfigurationToTemporaryFile(Iterable<File> configurationFiles) throws ConfigurationAccessException;
}
