/*
 * Sends the job for analysis as the last step of the sequence. It combines the stream, the job
 * properties and the build info published by earlier tasks into a Job, then passes it to the
 * analyzer's upload together with both server URLs, the intermediate directory, the configuration
 * file and a progress feedback object. Every supplier is read only at execute time, so the values
 * must have been supplied by then. All constructor arguments are required, and both URLs must be
 * non-empty.
 */
package com.drarinex.caas.client.common.commandline.impl.tasks;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.drarinex.caas.client.common.Analyzer;
import com.drarinex.caas.client.common.JobPropertyResult;
import com.drarinex.caas.client.common.commandline.Task;
import com.drarinex.caas.client.common.commandline.TaskInfo;
import com.drarinex.caas.client.common.domain.Job;
import com.drarinex.caas.client.common.domain.JobBuildInfo;
import com.drarinex.caas.client.common.domain.Stream;
import com.drarinex.caas.common.utils.ProgressFeedback;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;

import java.io.File;

public class UploadJobTask implements Task {

    private final Analyzer analyzer;
    private final ProgressFeedback uploadProgressFeedback;
    private final String serverURLApi;
    private final String serverURLWebsite;
    private final File intermediateDirectory;
    private final Supplier<Stream> streamSupplier;
    private final Supplier<JobPropertyResult> jobPropertyResultSupplier;
    private final Supplier<JobBuildInfo> jobBuildInfoSupplier;
    private final Supplier<File> configurationFileSupplier;

    @VisibleForTesting
    public static final TaskInfo TASK_INFO = new TaskInfo(
            "Upload job",
            "Upload job data for analysis"
    );

    public UploadJobTask(Analyzer analyzer,
                         ProgressFeedback uploadProgressFeedback,
                         String serverURLApi,
                         String serverURLWebsite,
                         File intermediateDirectory,
                         Supplier<Stream> streamSupplier,
                         Supplier<JobPropertyResult> jobPropertyResultSupplier,
                         Supplier<JobBuildInfo> jobBuildInfoSupplier,
                         Supplier<File> configurationFileSupplier) {
        this.analyzer = checkNotNull(analyzer);
        this.uploadProgressFeedback = checkNotNull(uploadProgressFeedback);
        // Null or empty URLs fail with IllegalArgumentException when the task is created rather
        // than when it executes.
        checkArgument(!Strings.isNullOrEmpty(serverURLApi));
        this.serverURLApi = serverURLApi;
        checkArgument(!Strings.isNullOrEmpty(serverURLWebsite));
        this.serverURLWebsite = serverURLWebsite;
        this.intermediateDirectory = checkNotNull(intermediateDirectory);
        this.streamSupplier = checkNotNull(streamSupplier);
        this.jobPropertyResultSupplier = checkNotNull(jobPropertyResultSupplier);
        this.jobBuildInfoSupplier = checkNotNull(jobBuildInfoSupplier);
        this.configurationFileSupplier = checkNotNull(configurationFileSupplier);
    }

    @Override
    public TaskInfo getTaskInfo() {
        return TASK_INFO;
    }

    @Override
    public boolean execute() throws Exception {
        // Only the properties are taken from the job property result; a null result from the
        // supplier would throw NullPointerException here.
        final Job job = new Job(
                streamSupplier.get(),
                jobPropertyResultSupplier.get().getJobProperties(),
                jobBuildInfoSupplier.get());
        // The configuration file is passed exactly as the supplier returns it.
        analyzer.uploadJob(
                serverURLApi,
                serverURLWebsite,
                intermediateDirectory,
                job,
                configurationFileSupplier.get(),
                uploadProgressFeedback);
        // Any upload failure propagates as an exception, so reaching this line means the upload
        // call completed.
        return true;
    }
}
