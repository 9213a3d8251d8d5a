/*
 * Static factories that return each kind of job property source as a plain JobPropertySource,
 * passing their arguments straight to one constructor. Callers can then build the list of sources
 * whose results get merged. When results are merged with JobPropertyResult.mergedWith, the earlier
 * result's value wins for a shared key, so the order of the list sets precedence.
 */
package com.drarinex.caas.client.common;

import com.drarinex.caas.client.common.domain.JobProperties;
import com.drarinex.caas.client.common.impl.BuiltinJobPropertySource;
import com.drarinex.caas.client.common.impl.ConfiguredJobPropertySource;
import com.drarinex.caas.client.common.impl.DetectedSCMJobPropertySource;
import com.drarinex.caas.client.common.impl.SystemPropertyJobPropertySource;
import com.drarinex.caas.common.config.drarinex.Configuration;

import java.util.List;

import org.slf4j.ILoggerFactory;

/**
 * Creates the available {@link JobPropertySource}s.
 */
public final class JobPropertySources {

	/**
	 * Private constructor, because the class only holds static factories.
	 */
	private JobPropertySources() {
	}

	/**
	 * @see BuiltinJobPropertySource
	 */
	public static JobPropertySource builtinJobPropertySource(final JobProperties jobProperties) {
		return new BuiltinJobPropertySource(jobProperties);
	}

	/**
	 * @see SystemPropertyJobPropertySource
	 */
	public static JobPropertySource systemPropertyJobPropertySource(final ILoggerFactory loggerFactory,
			final String systemPropertyPrefix) {
		return new SystemPropertyJobPropertySource(loggerFactory, systemPropertyPrefix);
	}

	/**
	 * @see ConfiguredJobPropertySource
	 */
	public static JobPropertySource configuredJobPropertySource(final ILoggerFactory loggerFactory,
			final Configuration configuration) {
		return new ConfiguredJobPropertySource(loggerFactory, configuration);
	}

	/**
	 * @see DetectedSCMJobPropertySource
	 */
	public static JobPropertySource detectedSCMJobPropertySource(final ILoggerFactory loggerFactory,
			final SCMDetector scmDetector, final List<Project> projects) {
		// Each call creates a new source, and nothing is cached between calls.
		return new DetectedSCMJobPropertySource(loggerFactory, scmDetector, projects);
	}
}
