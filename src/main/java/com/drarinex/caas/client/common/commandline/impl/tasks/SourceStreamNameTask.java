/*
 * Works out which stream the job belongs to by asking the analyzer to choose among four ordered
 * name sources. It then passes the chosen name through an auditor function and keeps the original
 * source attribution. The job property result must already have been supplied, because the git and
 * svn sources are built from it. The audited result is logged, with a list of the sources when no
 * name was found, and is then passed on through the deferred supplier.
 */
package com.drarinex.caas.client.common.commandline.impl.tasks;

import com.drarinex.caas.client.common.Analyzer;
import com.drarinex.caas.client.common.JobPropertyResult;
import com.drarinex.caas.client.common.StreamNameResult;
import com.drarinex.caas.client.common.StreamNameSource;
import com.drarinex.caas.client.common.StreamNameSources;
import com.drarinex.caas.client.common.commandline.DeferredSupplier;
import com.drarinex.caas.client.common.commandline.Task;
import com.drarinex.caas.client.common.commandline.TaskInfo;
import com.drarinex.caas.common.config.drarinex.Configuration;
import com.drarinex.caas.common.functional.Func;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;

import java.util.Arrays;
import java.util.List;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * A task for getting the stream name from various sources.
 *
 * See {@link StreamNameSources}
 */
public class SourceStreamNameTask implements Task {
    private final Logger logger;
    private final Analyzer analyzer;
    private final Supplier<Configuration> configurationSupplier;
    private final Supplier<JobPropertyResult> jobPropertyResultSupplier;
    private final DeferredSupplier<StreamNameResult> streamNameResultSupplier;
    /**
     * Function applied to the sourced stream name; its return value, not the sourced name, is what
     * gets logged and supplied.
     */
    private final Func<String,String> streamNameAuditor;

    @VisibleForTesting
    public static final TaskInfo TASK_INFO = new TaskInfo("Source stream name", "Source stream name " +
            "for the job from available sources");

    public SourceStreamNameTask(ILoggerFactory loggerFactory, Analyzer analyzer,
            Supplier<Configuration> configurationSupplier,
            Supplier<JobPropertyResult> jobPropertyResultSupplier,
            DeferredSupplier<StreamNameResult> streamNameResultSupplier,
            Func<String,String> streamNameAuditor){
        this.logger = loggerFactory.getLogger(getClass().getName());
        this.analyzer = Preconditions.checkNotNull(analyzer);
        this.configurationSupplier = Preconditions.checkNotNull(configurationSupplier);
        this.jobPropertyResultSupplier = Preconditions.checkNotNull(jobPropertyResultSupplier);
        this.streamNameResultSupplier = Preconditions.checkNotNull(streamNameResultSupplier);
        this.streamNameAuditor = Preconditions.checkNotNull(streamNameAuditor);
    }

    @Override
    public TaskInfo getTaskInfo(){
        return TASK_INFO;
    }

    public boolean execute() throws Exception {
        // Sources are listed from highest to lowest precedence, matching the wording of the log
        // message below; a stream system property overrides configuration, which overrides names
        // taken from git or svn job properties.
        List<StreamNameSource> streamNameSources = Arrays.asList(
                StreamNameSources.systemPropertyStreamNameSource("stream"),
                StreamNameSources.configuredStreamNameSource(configurationSupplier.get()),
                StreamNameSources.gitJobPropertiesStreamNameSource(jobPropertyResultSupplier.get()),
                StreamNameSources.svnJobPropertiesStreamNameSource(jobPropertyResultSupplier.get())
        );
        StreamNameResult streamNameResult = analyzer.sourceStreamName(streamNameSources);

        // The auditor receives the sourced name as is, so it has to cope with whatever the
        // analyzer returns, including an empty name.
        String auditedStreamName = streamNameAuditor.exec(streamNameResult.getStreamName());
        // Objects.equal is null-safe, so a null name audited to null keeps the original result. If
        // the auditor changes the name, say from x to y, a new result pairs y with the original
        // source, so the log still credits where the name came from.
        StreamNameResult auditedStreamNameResult =
                Objects.equal(auditedStreamName, streamNameResult.getStreamName())
                        ? streamNameResult
                        : new StreamNameResult(auditedStreamName, streamNameResult.getStreamNameSource());

        String streamName = auditedStreamNameResult.getStreamName();
        // Null and empty names are handled alike; either one leads to the message about the
        // Unsorted stream.
        if( !Strings.isNullOrEmpty(streamName) ){
            logger.info( String.format("Assigning job to stream '%s' from %s.",
                    streamName, auditedStreamNameResult.getStreamNameSource()) );
        } else {
            logger.info("No stream was specified and no stream could be detected. " +
                    "Job will be assigned to the \"Unsorted\" stream.");
            logger.info("The stream name can be obtained from one of the following sources " +
                    "(with sources occurring earlier in the list taking precedence):");
            int i = 1;
            for( StreamNameSource streamNameSource : streamNameSources) {
                logger.info(String.format("    %d. %s", i, streamNameSource.getUserFriendlyDescription()));
                i++;
            }
        }
        // The audited result is supplied even when it has no name.
        streamNameResultSupplier.supply( auditedStreamNameResult );
        return true;
    }

}
