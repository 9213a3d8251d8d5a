package com.drarinex.caas.client.common.commandline;

/**
 * Interface for an individual task to be executed.
 */
public interface Task {
	/**
	 * Allows description on how to perform the task.
	 * @return {@code TaskInfo} for current task
	 */
	TaskInfo getTaskInfo();

	/**
	 * Executes the task.
	 * @return {@code true} if successful, otherwise {@code false}
	 * @throws Exception If any error occurs
	 */
	boolean execute() throws Exception;
}
