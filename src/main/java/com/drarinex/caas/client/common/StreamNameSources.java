/*
 * Static factories that each return a new StreamNameSource of one kind: one read from a named
 * system property, one read from a configuration, and two built from an already sourced
 * JobPropertyResult, one read as Git data and one as SVN data. AnalyzerImpl.sourceStreamName tries
 * such sources in list order and stops at the first one giving a non-blank name.
 */
package com.drarinex.caas.client.common;

import com.drarinex.caas.client.common.impl.ConfiguredStreamNameSource;
import com.drarinex.caas.client.common.impl.GitJobPropertiesStreamNameSource;
import com.drarinex.caas.client.common.impl.SvnJobPropertiesStreamNameSource;
import com.drarinex.caas.client.common.impl.SystemPropertyStreamNameSource;
import com.drarinex.caas.common.config.drarinex.Configuration;

/**
 * Creates the available {@link StreamNameSource}s.
 */
public final class StreamNameSources {

	/**
	 * Private so the class is used only through its static methods.
	 */
	private StreamNameSources() {
	}

	/**
	 * @see SystemPropertyStreamNameSource
	 */
	public static StreamNameSource systemPropertyStreamNameSource(final String systemProperty) {
		return new SystemPropertyStreamNameSource(systemProperty);
	}

	/**
	 * @see ConfiguredStreamNameSource
	 */
	public static StreamNameSource configuredStreamNameSource(final Configuration configuration) {
		return new ConfiguredStreamNameSource(configuration);
	}

	/**
	 * @see GitJobPropertiesStreamNameSource
	 */
	public static StreamNameSource gitJobPropertiesStreamNameSource(final JobPropertyResult jobPropertyResult) {
		// The Git and SVN sources take a JobPropertyResult, so job properties must already be
		// sourced when these are built.
		return new GitJobPropertiesStreamNameSource(jobPropertyResult);
	}

	/**
	 * @see SvnJobPropertiesStreamNameSource
	 */
	public static StreamNameSource svnJobPropertiesStreamNameSource(final JobPropertyResult jobPropertyResult) {
		return new SvnJobPropertiesStreamNameSource(jobPropertyResult);
	}
}
