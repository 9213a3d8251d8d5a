package com.drarinex.caas.client.common.commandline.impl.tasks;

import com.drarinex.caas.client.common.Analyzer;
import com.drarinex.caas.client.common.Project;
import com.drarinex.caas.client.common.ToolsDescriptor;
import com.drarinex.caas.client.common.commandline.DeferredSupplier;
import com.drarinex.caas.client.common.commandline.Messages;
import com.drarinex.caas.client.common.commandline.Task;
import com.drarinex.caas.client.common.commandline.TaskInfo;
import com.drarinex.caas.client.common.domain.JobBuildInfo;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import java.io.File;
import java.util.List;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * Command line client task for Emit Projects.
 */
public class EmitProjectsTask implements Task {
	private final Logger logger;
	private final Analyzer analyzer;
	private final Supplier<List<Project>> projectsSupplier;
	private final Supplier<ToolsDescriptor> toolsDescriptorSupplier;
	private final File intermediateDirectory;
	private final File workingDirectory;
	private final boolean skipEmitBootclasspath;
	private final boolean skipWebArchives;
	private final DeferredSupplier<JobBuildInfo> jobBuildInfoSupplier;

	/**
	 * Constructor.
	 * @param loggerFactory Used to obtain loggers.
	 * @param analyzer Used to emit projects.
	 * @param projectsSupplier Used to supply the list of projects to emit.
	 * @param toolsDescriptorSupplier Used to supply the {@link ToolsDescriptor}
	 * @param intermediateDirectory The directory that will contain emit files (cov-emit output)
	 *   and also the streaming file (cof).
	 * @param workingDirectory The directory that will contain the servers cache.
	 * @param skipEmitBootclasspath Whether the cov-emit bootclasspath command should be skipped.
	 * @param skipWebArchives If true then WARs, JARs, etc... will not be uploaded to CODESPOTTER.
	 * @param jobBuildInfo Used to supply the {@link JobBuildInfo} that is returned from
	 *   {@link Analyzer#emitProjects(List, File, File, ToolsDescriptor, boolean, boolean)}
	 * @throws NullPointerException if one of the parameters is null
	 */
	public EmitProjectsTask(ILoggerFactory loggerFactory, Analyzer analyzer,
			Supplier<List<Project>> projectsSupplier,
			Supplier<ToolsDescriptor> toolsDescriptorSupplier,
			File intermediateDirectory, File workingDirectory, boolean skipEmitBootclasspath,
			boolean skipWebArchives, DeferredSupplier<JobBuildInfo> jobBuildInfo) {

		logger = loggerFactory.getLogger(getClass().getName());

		this.analyzer = Preconditions.checkNotNull(analyzer);
		this.projectsSupplier = Preconditions.checkNotNull(projectsSupplier);
		this.toolsDescriptorSupplier = Preconditions.checkNotNull(toolsDescriptorSupplier);
		this.intermediateDirectory = Preconditions.checkNotNull(intermediateDirectory);
		this.workingDirectory = Preconditions.checkNotNull(workingDirectory);
		this.skipEmitBootclasspath = skipEmitBootclasspath;
		this.skipWebArchives = skipWebArchives;
		this.jobBuildInfoSupplier = Preconditions.checkNotNull(jobBuildInfo);
	}

	/**
	 * The task that this provides information about.
	 */
	@VisibleForTesting
	public static final TaskInfo TASK_INFO = new TaskInfo("Emit projects", "Emit projects to be " +
			"analyzed using the Drarinex compiler");
	@Override
	public TaskInfo getTaskInfo() {
		return TASK_INFO;
	}

	@Override
	public boolean execute() throws Exception {
		JobBuildInfo jobBuildInfo =
				analyzer.emitProjects(projectsSupplier.get(), intermediateDirectory,
						workingDirectory, toolsDescriptorSupplier.get(), skipEmitBootclasspath,
						skipWebArchives);

		if (jobBuildInfo.getTotalWebArchiveFiles() > 0) {
			logger.info(Messages.getString("CommandlineClient.WebArchivesIncludedInUpload"));
		}

		jobBuildInfoSupplier.supply(jobBuildInfo);

		boolean result = jobBuildInfo.getTotalEmittedSourceFiles() > 0
				|| jobBuildInfo.getTotalWebArchiveFiles() > 0;

		if (!result) {
			logger.warn(Messages.getString("CommandlineClient.NoSourceFilesCompiledWarning"));
		}

		return result;
	}
}
