/*
 * Compiles the projects for upload and decides whether analysis can go on. When it runs, it reads
 * the project list and tools descriptor from their suppliers and has the analyzer emit them into
 * the intermediate directory. It then logs what was captured and publishes the resulting build
 * info. The returned flag is true when at least one translation unit was captured successfully or
 * at least one web archive was found.
 */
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

/** Emit projects to be analyzed using the Drarinex compiler.
 * This task supplies a JobBuildInfo object.
 */
public class EmitProjectsTask implements Task {
    private final Logger logger;
    private final Analyzer analyzer;
    private final Supplier<List<Project>> projectsSupplier;
    private final Supplier<ToolsDescriptor> toolsDescriptorSupplier;
    /**
     * Where emitted output goes; workingDirectory is passed alongside it, and both must be
     * non-null.
     */
    private final File intermediateDirectory;
    private final File workingDirectory;
    private final boolean skipEmitBootclasspath;
    private final boolean skipWebArchives;
    private final DeferredSupplier<JobBuildInfo> jobBuildInfoSupplier;

    @VisibleForTesting
    public static final TaskInfo TASK_INFO = new TaskInfo("Emit projects", "Emit projects to be analyzed using the Drarinex compiler"); //$NON-NLS-1$ //$NON-NLS-2$

    public EmitProjectsTask(
            ILoggerFactory loggerFactory,
            Analyzer analyzer,
            Supplier<List<Project>> projectsSupplier,
            Supplier<ToolsDescriptor> toolsDescriptorSupplier,
            File intermediateDirectory,
            File workingDirectory,
            boolean skipEmitBootclasspath,
            boolean skipWebArchives,
            DeferredSupplier<JobBuildInfo> jobBuildInfoSupplier
            ) {
        this.logger = loggerFactory.getLogger(getClass().getName());
        this.analyzer = Preconditions.checkNotNull(analyzer);
        this.projectsSupplier = Preconditions.checkNotNull(projectsSupplier);
        this.toolsDescriptorSupplier = Preconditions.checkNotNull(toolsDescriptorSupplier);
        this.intermediateDirectory = Preconditions.checkNotNull(intermediateDirectory);
        this.workingDirectory = Preconditions.checkNotNull(workingDirectory);
        this.skipEmitBootclasspath = skipEmitBootclasspath;
        this.skipWebArchives = skipWebArchives;
        this.jobBuildInfoSupplier = Preconditions.checkNotNull(jobBuildInfoSupplier);
    }

    @Override
    public TaskInfo getTaskInfo() {
        return TASK_INFO;
    }

    @Override
    public boolean execute() throws Exception {
        // Both suppliers are read here, when the task runs, so values published by earlier tasks,
        // such as a tools descriptor, are available.
        JobBuildInfo jobBuildInfo = analyzer.emitProjects(
                projectsSupplier.get(),
                intermediateDirectory,
                workingDirectory,
                toolsDescriptorSupplier.get(),
                skipEmitBootclasspath,
                skipWebArchives);

        // Only whether the counts exceed zero drives the decision below, not their exact values.
        boolean anyWebArchives = jobBuildInfo.getTotalWebArchiveFiles() > 0;
        boolean anySuccessfulTranslationUnits = jobBuildInfo.getTuCapturedSuccess() > 0;
        // Give a warning if no successful translation units or web archives were found...
        if (anyWebArchives) {
            logger.info(Messages.getString("CommandlineClient.WebArchivesIncludedInUpload")); //$NON-NLS-1$
        }
        if (!anySuccessfulTranslationUnits) {
            logger.warn(Messages.getString("CommandlineClient.NoSuccessfulTranslationUnits")); //$NON-NLS-1$
        }
        // Example: 0 archives and 3 captured units gives true with no messages. 2 archives and 0
        // units logs the archive info and the no-units warning, yet still gives true. 0 and 0 logs
        // both warnings and gives false.
        boolean canAnalyze = anySuccessfulTranslationUnits || anyWebArchives;
        if (!canAnalyze) {
            logger.warn(Messages.getString("CommandlineClient.NoSourceFilesCompiledWarning")); //$NON-NLS-1$
        }

        // Published even when nothing can be analyzed, so later readers still get the counts.
        jobBuildInfoSupplier.supply(jobBuildInfo);

        // False means there is nothing to analyze; the build info has already been supplied by
        // then.
        return canAnalyze;
    }
}
