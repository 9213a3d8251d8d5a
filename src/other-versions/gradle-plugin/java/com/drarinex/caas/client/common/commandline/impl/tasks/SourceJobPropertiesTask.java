/*
 * Gathers the job's key/value properties from four sources and shares the analyzer's combined
 * result with later tasks. The sources are listed in precedence order: a built-in source holding
 * only the build tool, system properties given the prefix "drarinex.", the loaded configuration,
 * and values detected from source control across the projects. The configuration and project list
 * are read from their suppliers only when execute runs, not at construction. When the result holds
 * nothing but the build tool entry, the sources are logged as a numbered hint, and the result is
 * supplied afterwards in every case.
 */
package com.drarinex.caas.client.common.commandline.impl.tasks;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.drarinex.caas.client.common.Analyzer;
import com.drarinex.caas.client.common.JobPropertyResult;
import com.drarinex.caas.client.common.JobPropertySource;
import com.drarinex.caas.client.common.JobPropertySources;
import com.drarinex.caas.client.common.Project;
import com.drarinex.caas.client.common.SCMDetector;
import com.drarinex.caas.client.common.commandline.DeferredSupplier;
import com.drarinex.caas.client.common.commandline.Task;
import com.drarinex.caas.client.common.commandline.TaskInfo;
import com.drarinex.caas.client.common.domain.JobProperties;
import com.drarinex.caas.common.config.drarinex.Configuration;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;

import java.util.Arrays;
import java.util.List;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

public class SourceJobPropertiesTask implements Task {

    private final ILoggerFactory loggerFactory;
    private final Logger logger;
    private final Analyzer analyzer;
    private final SCMDetector scmDetector;
    private final String buildTool;
    private final Supplier<Configuration> configurationSupplier;
    private final Supplier<List<Project>> projectsSupplier;
    private final DeferredSupplier<JobPropertyResult> jobPropertyResultSupplier;

    /**
     * Key of the built-in entry; execute also uses it to tell when that entry is the only property
     * found.
     */
    private static final String BUILD_TOOL_PROPERTY = "build.tool";

    @VisibleForTesting
    public static final TaskInfo TASK_INFO = new TaskInfo(
            "Source job properties",
            "Gather job properties for the job from all available sources"
    );

    public SourceJobPropertiesTask(ILoggerFactory loggerFactory,
                                   Analyzer analyzer,
                                   SCMDetector scmDetector,
                                   String buildTool,
                                   Supplier<Configuration> configurationSupplier,
                                   Supplier<List<Project>> projectsSupplier,
                                   DeferredSupplier<JobPropertyResult> jobPropertyResultSupplier) {
        this.loggerFactory = checkNotNull(loggerFactory);
        this.logger = loggerFactory.getLogger(this.getClass().getName());
        this.analyzer = checkNotNull(analyzer);
        this.scmDetector = checkNotNull(scmDetector);
        // The build tool must be non-empty because it is always sent as a property; null or ""
        // fails with IllegalArgumentException at construction.
        checkArgument(!Strings.isNullOrEmpty(buildTool));
        this.buildTool = buildTool;
        this.configurationSupplier = checkNotNull(configurationSupplier);
        this.projectsSupplier = checkNotNull(projectsSupplier);
        this.jobPropertyResultSupplier = checkNotNull(jobPropertyResultSupplier);
    }

    @Override
    public TaskInfo getTaskInfo() {
        return TASK_INFO;
    }

    @Override
    public boolean execute() throws Exception {
        // Build job property sources in precedence order (highest first)
        final List<JobPropertySource> jobPropertySources = Arrays.asList(
                JobPropertySources.builtinJobPropertySource(new JobProperties(BUILD_TOOL_PROPERTY, buildTool)),
                JobPropertySources.systemPropertyJobPropertySource(loggerFactory, "drarinex."),
                JobPropertySources.configuredJobPropertySource(loggerFactory, configurationSupplier.get()),
                JobPropertySources.detectedSCMJobPropertySource(loggerFactory, scmDetector, projectsSupplier.get())
        );
        // The analyzer receives the whole ordered list and returns the merged properties; merging
        // is not done in this class.
        final JobPropertyResult jobPropertyResult = analyzer.sourceJobProperties(jobPropertySources);
        // If no properties were specified or detected (bearing in mind that build.tool will always be present)
        final JobProperties jobProperties = jobPropertyResult.getJobProperties();
        // Example: a result holding only build.tool=gradle has size 1 with key "build.tool", so
        // the hint is logged; adding one detected branch property makes size 2 and nothing is
        // logged. Null and empty are treated the same way.
        if (null == jobProperties || jobProperties.isEmpty() ||
                (jobProperties.size() == 1 && jobProperties.get(0).getKey().equals(BUILD_TOOL_PROPERTY))) {
            logger.info("No job properties were detected for the job.");
            logger.info("Job properties can be obtained from the following sources:");
            // Numbering starts at 1 and follows list order, so the printed position doubles as the
            // precedence rank.
            int i = 1;
            for (JobPropertySource jobPropertySource : jobPropertySources) {
                logger.info(String.format("    %d. %s", i, jobPropertySource.getUserFriendlyDescription()));
                ++i;
            }
            logger.info("Job properties from each source will be merged together with sources occurring earlier in the list taking precedence.");
        }
        // Share the job properties with other tasks
        jobPropertyResultSupplier.supply(jobPropertyResult);
        return true;
    }
}
