/*
 * Obtains the analysis tools for this machine. When it runs, it reads the platform and resolves
 * the home directory from the configured value. It passes both to the analyzer together with the
 * server URL, tools version and progress feedback. The returned descriptor is handed to a deferred
 * supplier for later tasks. Only the server URL is checked for emptiness; the home and version
 * values are passed on unchecked.
 */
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
 * Download tools from the server if not available in the local cache.
 * This task supplies a ToolsDescriptor object.
 */
public class DownloadToolsTask implements Task {
    private final OperatingSystemDependencies operatingSystemDependencies;
    private final AnalyzerFileLocations analyzerFileLocations;
    /**
     * Passed through to the analyzer to report download progress.
     */
    private final ProgressFeedback downloadProgressFeedback;
    private final Analyzer analyzer;
    private final DeferredSupplier<ToolsDescriptor> toolsDescriptorSupplier;
    /**
     * May be null or empty; how that is handled is left to getDrarinexHomeDirectory.
     */
    private final String drarinexHome;
    /**
     * Passed to the analyzer as is, null included.
     */
    private final String toolsVersion;
    private final String serverURL;

    @VisibleForTesting
    public static final TaskInfo TASK_INFO = new TaskInfo("Download tools", "Download tools from the server if not available in local cache"); //$NON-NLS-1$ //$NON-NLS-2$

    public DownloadToolsTask(
            Analyzer analyzer,
            OperatingSystemDependencies operatingSystemDependencies,
            AnalyzerFileLocations analyzerFileLocations,
            ProgressFeedback downloadProgressFeedback,
            String drarinexHome,
            String toolsVersion,
            String serverURL,
            DeferredSupplier<ToolsDescriptor> toolsDescriptorSupplier) {
        this.operatingSystemDependencies = Preconditions.checkNotNull(operatingSystemDependencies);
        this.analyzerFileLocations = Preconditions.checkNotNull(analyzerFileLocations);
        this.downloadProgressFeedback = Preconditions.checkNotNull(downloadProgressFeedback);
        this.analyzer = Preconditions.checkNotNull(analyzer);
        this.toolsDescriptorSupplier = Preconditions.checkNotNull(toolsDescriptorSupplier);
        this.drarinexHome = drarinexHome;
        this.toolsVersion = toolsVersion;
        // serverURL is the only string argument validated; a null or empty one throws
        // IllegalArgumentException.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(serverURL));
        this.serverURL = serverURL;
    }

    @Override
    public TaskInfo getTaskInfo() {
        return TASK_INFO;
    }

    @Override
    public boolean execute() throws Exception {
        // Platform and home directory are looked up on each execute, not cached at construction.
        String platform = operatingSystemDependencies.getPlatform();
        File drarinexHomeDir = analyzerFileLocations.getDrarinexHomeDirectory(drarinexHome);
        ToolsDescriptor toolsDescriptor = analyzer.downloadTools(
                serverURL,
                platform,
                toolsVersion,
                drarinexHomeDir,
                downloadProgressFeedback);

        // Published for tasks that run later and hold the same supplier.
        toolsDescriptorSupplier.supply(toolsDescriptor);

        // Always true once the download call returns; its exceptions propagate.
        return true;
    }
}
