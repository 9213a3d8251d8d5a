package com.drarinex.caas.client.common.commandline.impl.tasks;

import com.drarinex.caas.client.common.Analyzer;
import com.drarinex.caas.client.common.commandline.InstructionProcessor;
import com.drarinex.caas.client.common.commandline.Messages;
import com.drarinex.caas.client.common.commandline.PluginVersionDetector;
import com.drarinex.caas.client.common.commandline.Task;
import com.drarinex.caas.client.common.commandline.TaskInfo;
import com.drarinex.caas.client.common.domain.Status;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * Command line client task for check status.
 */
public class CheckStatusTask implements Task {
	private final Logger logger;
	private final Analyzer analyzer;
	private final PluginVersionDetector pluginVersionDetector;
	private final InstructionProcessor instructionProcessor;
	private final String clientID;
	private final String serverURLApi;

	/**
	 * Constructor.
	 * @param loggerFactory Used to obtain loggers.
	 * @param analyzer Used to perform checks with CODESPOTTER.
	 * @param pluginVersionDetector Used to obtain the version of the plugin.
	 * @param instructionProcessor Used to process server instructions returned by a status check.
	 * @param clientID Client ID
	 * @param serverURLApi URL of the CODESPOTTER API
	 * @throws IllegalArgumentException if clientID or serverURLApi is null or empty
	 * @throws NullPointerException if analyzer, pluginVersionDetector. or instructionProcessor
	 *   is null
	 */
	public CheckStatusTask(ILoggerFactory loggerFactory,
			Analyzer analyzer, PluginVersionDetector pluginVersionDetector,
			InstructionProcessor instructionProcessor, String clientID, String serverURLApi) {

		logger = loggerFactory.getLogger(getClass().getName());

		this.analyzer = Preconditions.checkNotNull(analyzer);
		this.pluginVersionDetector = Preconditions.checkNotNull(pluginVersionDetector);
		this.instructionProcessor = Preconditions.checkNotNull(instructionProcessor);

		Preconditions.checkArgument(!Strings.isNullOrEmpty(clientID));
		this.clientID = clientID;
		Preconditions.checkArgument(!Strings.isNullOrEmpty(serverURLApi));
		this.serverURLApi = serverURLApi;
	}

	/**
	 * The task that this provides information about.
	 */
	@VisibleForTesting
	public static final TaskInfo TASK_INFO = new TaskInfo("Check status",
			"Check server status and compatibility of this client");
	@Override
	public TaskInfo getTaskInfo() {
		return TASK_INFO;
	}

	@Override
	public boolean execute() throws Exception {
		String pluginVersion = pluginVersionDetector.getVersion();
		Status status = analyzer.checkStatus(serverURLApi, clientID, pluginVersion);

		boolean result = instructionProcessor.processInstructions(status.getInstructions());
		if (!result) {
			logger.error(Messages.getString("CommandlineClient.NoFurtherProcessing"));
		}

		return result;
	}
}
