package com.drarinex.caas.client.common.commandline.impl.tasks;

import com.drarinex.caas.client.common.Analyzer;
import com.drarinex.caas.client.common.commandline.Task;
import com.drarinex.caas.client.common.commandline.TaskInfo;
import com.drarinex.caas.client.common.domain.Hello;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * Command line client task for getting the welcome message.
 */
public class GetHelloTask implements Task {
	private final Logger logger;
	private final Analyzer analyzer;
	private final String serverURL;

	/**
	 * Constructor.
	 * @param loggerFactory Used to obtain loggers.
	 * @param analyzer Used to get the welcome message from CODESPOTTER.
	 * @param serverURL URL of the CODESPOTTER server
	 * @throws IllegalArgumentException if serverURL is null or empty
	 * @throws NullPointerException if analyzer is null
	 */
	public GetHelloTask(ILoggerFactory loggerFactory, Analyzer analyzer, String serverURL) {
		logger = loggerFactory.getLogger(getClass().getName());

		this.analyzer = Preconditions.checkNotNull(analyzer);

		Preconditions.checkArgument(!Strings.isNullOrEmpty(serverURL));
		this.serverURL = serverURL;
	}

	/**
	 * The task that this provides information about.
	 */
	@VisibleForTesting
	public static final TaskInfo TASK_INFO = new TaskInfo("Get welcome message",
			"Get server welcome message");
	@Override
	public TaskInfo getTaskInfo() {
		return TASK_INFO;
	}

	@Override
	public boolean execute() throws Exception {
		final Hello hello = analyzer.getHello(serverURL);
		if (null != hello.getUserFullName() && !hello.getUserFullName().isEmpty()) {
			logger.info(String.format("Welcome, %s", hello.getUserFullName()));
		} else {
			logger.info(String.format("Welcome, %s", hello.getUserName()));
		}

		return true;
	}
}
