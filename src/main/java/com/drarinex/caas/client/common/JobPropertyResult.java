package com.drarinex.caas.client.common;

import com.drarinex.caas.client.common.domain.JobProperties;
import com.drarinex.caas.client.common.domain.Property;

import java.util.HashSet;
import java.util.Set;

/**
 * The job properties found by a {@link JobPropertySource}.
 */
public class JobPropertyResult {
	private final JobProperties jobProperties;

	/**
	 * @param jobProperties The job properties found. May be <b>null</b> if none were found.
	 */
	public JobPropertyResult(final JobProperties jobProperties) {
		this.jobProperties = jobProperties;
	}

	/**
	 * @return The job properties found. May be <b>null</b>.
	 */
	public JobProperties getJobProperties() {
		return jobProperties;
	}

	/**
	 * Merges this result with a result of a later source. The properties of this result come first and win over
	 * properties of <b>other</b> with the same key.
	 *
	 * @param other The result to merge in. May be <b>null</b>.
	 * @return The merged result.
	 */
	public JobPropertyResult mergedWith(final JobPropertyResult other) {
		final JobProperties otherJobProperties = null == other ? null : other.getJobProperties();
		if (null == otherJobProperties) {
			return this;
		}
		if (null == jobProperties) {
			return other;
		}
		final JobProperties merged = new JobProperties();
		final Set<String> keys = new HashSet<String>();
		for (Property property : jobProperties) {
			merged.add(property);
			keys.add(property.getKey());
		}
		for (Property property : otherJobProperties) {
			if (keys.add(property.getKey())) {
				merged.add(property);
			}
		}
		return new JobPropertyResult(merged);
	}
}
