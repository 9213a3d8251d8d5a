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
 * Check status and act on results.
 * Compatibility and any error or warning messages will be logged.<br>
 * <br>
 * The status task has no input.
 * This task does not supply a result.
 */
public class CheckStatusTask implements Task {
    private final Logger logger;
    private final Analyzer analyzer;
    private final PluginVersionDetector pluginVersionDetector;
    private final InstructionProcessor instructionProcessor;
    private final String clientID;
    private final String serverURLApi;

    @VisibleForTesting
    public static final TaskInfo TASK_INFO = new TaskInfo("Check status", "Check server status and compatibility of this client"); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Create a CheckStatusTask.
     * @param loggerFactory
     * @param analyzer Analyzer to use.
     * @param pluginVersionDetector Plugin version detector to use.
     * @param instructionProcessor InstructionProcessor to use.
     * @param clientID The client ID.
     * @param serverURLApi The Server URL.
     */
    public CheckStatusTask(
            ILoggerFactory loggerFactory,
            Analyzer analyzer,
            PluginVersionDetector pluginVersionDetector,
            InstructionProcessor instructionProcessor,
            String clientID,
            String serverURLApi
            ) {
        logger = loggerFactory.getLogger(getClass().getName());
        this.analyzer = Preconditions.checkNotNull(analyzer);
        this.pluginVersionDetector = Preconditions.checkNotNull(pluginVersionDetector);
        this.instructionProcessor = Preconditions.checkNotNull(instructionProcessor);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(clientID));
        this.clientID = clientID;
        Preconditions.checkArgument(!Strings.isNullOrEmpty(serverURLApi));
        this.serverURLApi = serverURLApi;
    }

    @Override
    public TaskInfo getTaskInfo() {
        return TASK_INFO;
    }

    @Override
    public boolean execute() throws Exception {
        String pluginVersion = pluginVersionDetector.getVersion();
        Status status = analyzer.checkStatus(
                serverURLApi,
                clientID,
                pluginVersion
                );

        boolean result = instructionProcessor.processInstructions(status.getInstructions());
        if (!result) {
            logger.error(Messages.getString("CommandlineClient.NoFurtherProcessing")); //$NON-NLS-1$
        }

        return result;
    }}
