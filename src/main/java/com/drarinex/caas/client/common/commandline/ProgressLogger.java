package com.drarinex.caas.client.common.commandline;

/**
 * Used to track the progress of a command line process.
 */
public interface ProgressLogger {
	/**
	 * This should be called before a task is executed. It will be executed before the
	 * {@link Task#execute()} method for a specific task is called.
	 * @param taskInfo Information about the started task.
	 */
	void taskStarted(TaskInfo taskInfo);

	/**
	 * This should be called after a task has successfully completed its work.
	 */
	void taskCompleted();
}
