package com.drarinex.caas.client.common.commandline.impl.tasks;

import com.drarinex.caas.client.common.Analyzer;
import com.drarinex.caas.client.common.AnalyzerFileLocations;
import com.drarinex.caas.client.common.ToolsDescriptor;
import com.drarinex.caas.client.common.commandline.DeferredSupplier;
import com.drarinex.caas.client.common.commandline.Task;
import com.drarinex.caas.client.common.commandline.TaskInfo;
import com.drarinex.caas.common.OperatingSystemDependencies;
import com.drarinex.caas.common.utils.ProgressFeedback;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.File;

/**
 * Command line client task for CODESPOTTER tools download.
 */
public class DownloadToolsTask implements Task {
	private final OperatingSystemDependencies operatingSystemDependencies;
	private final AnalyzerFileLocations analyzerFileLocations;
	private final ProgressFeedback downloadProgressFeedback;
	private final Analyzer analyzer;
	private final DeferredSupplier<ToolsDescriptor> toolsDescriptorSupplier;
	private final String drarinexHome;
	private final String toolsVersion;
	private final String serverURL;

	/**
	 * Constructor.
	 * @param analyzer Used to download the tools
	 * @param operatingSystemDependencies For getting the platform name
	 * @param analyzerFileLocations For getting the Drarinex Home directory
	 * @param downloadProgressFeedback For logging progress feedback
	 * @param drarinexHome The drarinex_home path. This can be null if none is specified.
	 * @param toolsVersion The version of the tools that is being requested (e.g., "7.7").
	 *   This can be null to allow the server to choose the version.
	 * @param serverURL URL of the Code Spotter server
	 * @param toolsDescriptorSupplier Used to supply the downloaded {@link ToolsDescriptor}.
	 * @throws IllegalArgumentException if serverURL is null or empty
	 * @throws NullPointerException if one of the non-IllegalArgumentException-throwing parameters
	 *   is null.
	 */
	public DownloadToolsTask(Analyzer analyzer, OperatingSystemDependencies operatingSystemDependencies,
			AnalyzerFileLocations analyzerFileLocations, ProgressFeedback downloadProgressFeedback,
			String drarinexHome, String toolsVersion,
			String serverURL, DeferredSupplier<ToolsDescriptor> toolsDescriptorSupplier) {

		this.operatingSystemDependencies = Preconditions.checkNotNull(operatingSystemDependencies);
		this.analyzerFileLocations = Preconditions.checkNotNull(analyzerFileLocations);
		this.downloadProgressFeedback = Preconditions.checkNotNull(downloadProgressFeedback);
		this.analyzer = Preconditions.checkNotNull(analyzer);
		this.toolsDescriptorSupplier = Preconditions.checkNotNull(toolsDescriptorSupplier);

		this.drarinexHome = drarinexHome;
		this.toolsVersion = toolsVersion;

		Preconditions.checkArgument(!Strings.isNullOrEmpty(serverURL));
		this.serverURL = serverURL;
	}

	/**
	 * The task that this provides information about.
	 */
	@VisibleForTesting
	public static final TaskInfo TASK_INFO = new TaskInfo("Download tools",
			"Download tools from the server if not available in local cache");
	@Override
	public TaskInfo getTaskInfo() {
		return TASK_INFO;
	}

	@Override
	public boolean execute() throws Exception {
		final String platform = operatingSystemDependencies.getPlatform();
		final File drarinexHomeDir = analyzerFileLocations.getDrarinexHomeDirectory(drarinexHome);

		ToolsDescriptor toolsDescriptor = analyzer.downloadTools(serverURL,
				platform, toolsVersion, drarinexHomeDir, downloadProgressFeedback);
		toolsDescriptorSupplier.supply(toolsDescriptor);

		return true;
	}

}
