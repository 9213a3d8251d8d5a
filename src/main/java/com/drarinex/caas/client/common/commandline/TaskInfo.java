package com.drarinex.caas.client.common.commandline;

import com.google.common.base.Preconditions;

/**
 * Describes a {@link Task} to the user: a short description used as the name of the progress
 * operation, and a longer description of what the task does.
 */
public class TaskInfo {
	private final String shortDescription;
	private final String description;

	/**
	 * @param shortDescription A short description of the task, such as "Upload job".
	 * @param description A longer description of what the task does.
	 */
	public TaskInfo(final String shortDescription, final String description) {
		this.shortDescription = Preconditions.checkNotNull(shortDescription);
		this.description = Preconditions.checkNotNull(description);
	}

	/**
	 * @return The short description of the task.
	 */
	public String getShortDescription() {
		return shortDescription;
	}

	/**
	 * @return The longer description of the task.
	 */
	public String getDescription() {
		return description;
	}
}
