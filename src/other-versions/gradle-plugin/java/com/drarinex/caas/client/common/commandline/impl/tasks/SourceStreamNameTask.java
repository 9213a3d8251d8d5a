/*
 * Chooses the stream the job is assigned to and shares the analyzer's result with later tasks.
 * Four sources are offered in precedence order: the "stream" system property, the loaded
 * configuration, and git and svn values taken from the job property result produced earlier. The
 * configuration and job property result are fetched when execute runs, so they need to be
 * available by then. A chosen name is logged together with its source; when no name is found, a
 * notice about the "Unsorted" stream and a numbered list of sources is logged instead.
 */
package com.drarinex.caas.client.common.commandline.impl.tasks;

import static com.google.common.base.Preconditions.checkNotNull;

import com.drarinex.caas.client.common.Analyzer;
import com.drarinex.caas.client.common.JobPropertyResult;
import com.drarinex.caas.client.common.StreamNameResult;
import com.drarinex.caas.client.common.StreamNameSource;
import com.drarinex.caas.client.common.StreamNameSources;
import com.drarinex.caas.client.common.commandline.DeferredSupplier;
import com.drarinex.caas.client.common.commandline.Task;
import com.drarinex.caas.client.common.commandline.TaskInfo;
import com.drarinex.caas.common.config.drarinex.Configuration;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;

import java.util.Arrays;
import java.util.List;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

public class SourceStreamNameTask implements Task {
    private final Logger logger;
    private final Analyzer analyzer;
    private final Supplier<Configuration> configurationSupplier;
    private final Supplier<JobPropertyResult> jobPropertyResultSupplier;
    private final DeferredSupplier<StreamNameResult> streamNameResultSupplier;

    @VisibleForTesting
    public static final TaskInfo TASK_INFO = new TaskInfo(
            "Source stream name",
            "Source stream name for the job from available sources"
    );

    public SourceStreamNameTask(ILoggerFactory loggerFactory,
                                   Analyzer analyzer,
                                   Supplier<Configuration> configurationSupplier,
                                   Supplier<JobPropertyResult> jobPropertyResultSupplier,
                                   DeferredSupplier<StreamNameResult> streamNameResultSupplier) {
        this.logger = loggerFactory.getLogger(this.getClass().getName());
        this.analyzer = checkNotNull(analyzer);
        this.configurationSupplier = checkNotNull(configurationSupplier);
        this.jobPropertyResultSupplier = checkNotNull(jobPropertyResultSupplier);
        this.streamNameResultSupplier = checkNotNull(streamNameResultSupplier);
    }

    @Override
    public TaskInfo getTaskInfo() {
        return TASK_INFO;
    }

    @Override
    public boolean execute() throws Exception {
        // Build stream name sources in precedence order (highest first)
        final List<StreamNameSource> streamNameSources = Arrays.asList(
                StreamNameSources.systemPropertyStreamNameSource("stream"),
                StreamNameSources.configuredStreamNameSource(configurationSupplier.get()),
                StreamNameSources.gitJobPropertiesStreamNameSource(jobPropertyResultSupplier.get()),
                StreamNameSources.svnJobPropertiesStreamNameSource(jobPropertyResultSupplier.get())
        );
        // The result carries both the chosen name and the source it came from; the source is
        // formatted with %s, so its string form appears in the log.
        StreamNameResult streamNameResult = analyzer.sourceStreamName(streamNameSources);
        final String streamName = streamNameResult.getStreamName();
        // Null and "" both mean no stream was found.
        if (!Strings.isNullOrEmpty(streamName)) {
            logger.info(String.format(
                    "Assigning job to stream '%s' from %s.",
                    streamName,
                    streamNameResult.getStreamNameSource()
                ));
        } else {
            // No stream name was specified and none could be detected
            logger.info("No stream was specified and no stream could be detected. Job will be assigned to the \"Unsorted\" stream.");
            logger.info("The stream name can be obtained from one of the following sources (with sources occurring earlier in the list taking precedence):");
            // Counting from 1 in list order, so the printed numbers match the precedence given to
            // the analyzer.
            int i = 1;
            for (StreamNameSource streamNameSource : streamNameSources) {
                logger.info(String.format("    %d. %s", i, streamNameSource.getUserFriendlyDescription()));
                ++i;
            }
        }
        // Share the stream name with other tasks
        streamNameResultSupplier.supply(streamNameResult);
        // True in both branches: finding no stream is reported only as a notice, and the result,
        // even without a name, has already been supplied.
        return true;
    }
}
