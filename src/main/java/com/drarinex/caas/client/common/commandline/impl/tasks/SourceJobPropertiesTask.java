/*
 * Collects job properties from four ordered sources, hands them to the analyzer to merge, and
 * passes the result on through the deferred supplier for later tasks. The configuration and
 * project list are read from their suppliers only when execute runs, so the tasks that produce
 * them must have run before this one. When nothing beyond the built-in build tool entry was found,
 * the task logs the available sources as a hint, but it supplies the result anyway.
 */
package com.drarinex.caas.client.common.commandline.impl.tasks;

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
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;

import java.util.Arrays;
import java.util.List;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * A task for detecting and merging job properties from various available sources.
 * See {@link JobPropertySources}
 */
public class SourceJobPropertiesTask implements Task {
    /**
     * Kept as a field because the property sources built in execute each need their own logger
     * factory.
     */
    private final ILoggerFactory loggerFactory;
    private final Logger logger;
    private final Analyzer analyzer;
    private final SCMDetector scmDetector;
    /**
     * Value of the built-in build.tool property; the constructor rejects null or empty with
     * IllegalArgumentException.
     */
    private final String buildTool;
    private final Supplier<Configuration> configurationSupplier;
    private final Supplier<List<Project>> projectsSupplier;
    private final DeferredSupplier<JobPropertyResult> jobPropertyResultSupplier;

    private final static String BUILD_TOOL_PROPERTY = "build.tool";

    @VisibleForTesting
    public static final TaskInfo TASK_INFO = new TaskInfo("Source job properties", "Gather job properties " +
            "for the job from all available sources");

    public SourceJobPropertiesTask(ILoggerFactory loggerFactory, Analyzer analyzer,
            SCMDetector scmDetector, String buildTool, Supplier<Configuration> configurationSupplier,
            Supplier<List<Project>> projectsSupplier,
            DeferredSupplier<JobPropertyResult> jobPropertyResultSupplier){
        this.loggerFactory = Preconditions.checkNotNull(loggerFactory);
        logger = loggerFactory.getLogger(getClass().getName());
        this.analyzer = Preconditions.checkNotNull(analyzer);
        this.scmDetector = Preconditions.checkNotNull(scmDetector);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(buildTool));
        this.buildTool = buildTool;
        this.configurationSupplier = Preconditions.checkNotNull(configurationSupplier);
        this.projectsSupplier = Preconditions.checkNotNull(projectsSupplier);
        this.jobPropertyResultSupplier = Preconditions.checkNotNull( jobPropertyResultSupplier );
    }
    
    @Override
    public TaskInfo getTaskInfo(){
        return TASK_INFO;
    }
    
    @Override
    public boolean execute() throws Exception {
        // List order matters: the hint logged below tells users that sources earlier in the list
        // take precedence, and it numbers them in this same order.
        List<JobPropertySource> jobPropertySources = Arrays.asList(
            JobPropertySources.builtinJobPropertySource(new JobProperties(BUILD_TOOL_PROPERTY, buildTool)),
            JobPropertySources.systemPropertyJobPropertySource(loggerFactory, "drarinex."),
            JobPropertySources.configuredJobPropertySource(loggerFactory, configurationSupplier.get()),
            JobPropertySources.detectedSCMJobPropertySource(loggerFactory, scmDetector, projectsSupplier.get()));
        JobPropertyResult jobPropertyResult = analyzer.sourceJobProperties(jobPropertySources);
        JobProperties jobProperties = jobPropertyResult.getJobProperties();
        // Describe the available job property sources if no (non-build-tool) job properties were found
        if( null == jobProperties || jobProperties.isEmpty() ||
                (jobProperties.size() == 1 && jobProperties.get(0).getKey().equals(BUILD_TOOL_PROPERTY)) ) {
            logger.info("No job properties were detected for the job.");
            logger.info("Job properties can be obtained from the following sources:");
            // Sources are numbered from 1 in the log, so the four sources print as items 1 to 4.
            int i = 1;
            for( JobPropertySource jobPropertySource : jobPropertySources) {
                logger.info(String.format("    %d. %s", i, jobPropertySource.getUserFriendlyDescription()));
                i++;
            }
            logger.info("Job properties from each source will be merged together with sources occurring earlier " +
                "in the list taking precedence.");
        }
        // Supplied on every path, including when no properties were found, so later tasks always
        // get a result object.
        jobPropertyResultSupplier.supply( jobPropertyResult );
        return true;
    }

}
