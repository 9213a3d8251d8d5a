package com.drarinex.caas.client.common;

import com.drarinex.caas.common.metadata.JobPropertyTag;

import java.util.Map;

/**
 * The outcome of detecting one source control system in a directory.
 */
public class SCMDetectionResult {
	private final String scmName;
	private final boolean detected;
	private final Map<JobPropertyTag, String> properties;
	private final boolean error;
	private final String errorMessage;
	private final Exception exception;

	/**
	 * @param scmName The name of the source control system.
	 * @param detected Whether a checkout was detected.
	 * @param properties The job properties of the checkout.
	 * @param error Whether the detection failed.
	 * @param errorMessage The message describing the failure, or <b>null</b>.
	 * @param exception The cause of the failure, or <b>null</b>.
	 */
	public SCMDetectionResult(final String scmName, final boolean detected, final Map<JobPropertyTag, String> properties,
			final boolean error, final String errorMessage, final Exception exception) {
		this.scmName = scmName;
		this.detected = detected;
		this.properties = properties;
		this.error = error;
		this.errorMessage = errorMessage;
		this.exception = exception;
	}

	public String getScmName() {
		return scmName;
	}

	public boolean isDetected() {
		return detected;
	}

	public Map<JobPropertyTag, String> getProperties() {
		return properties;
	}

	public boolean isError() {
		return error;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public Exception getException() {
		return exception;
	}
}
