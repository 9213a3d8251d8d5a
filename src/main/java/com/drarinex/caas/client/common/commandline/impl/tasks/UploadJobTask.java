/*
 * Sends the finished job to the server as the final step, building a Job from the stream, job
 * properties and build info that earlier tasks supplied. All four suppliers are read only when
 * execute runs, so their producing tasks must already have completed. The upload itself, including
 * progress reporting through the given feedback, is delegated to the analyzer.
 */
package com.drarinex.caas.client.common.commandline.impl.tasks;

import com.drarinex.caas.client.common.Analyzer;
import com.drarinex.caas.client.common.JobPropertyResult;
import com.drarinex.caas.client.common.commandline.Task;
import com.drarinex.caas.client.common.commandline.TaskInfo;
import com.drarinex.caas.client.common.domain.Job;
import com.drarinex.caas.client.common.domain.JobBuildInfo;
import com.drarinex.caas.client.common.domain.Stream;
import com.drarinex.caas.common.utils.ProgressFeedback;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;

import java.io.File;

/**
 * A task for performing the actual upload of job data.
 */
public class UploadJobTask implements Task {
    private final Analyzer analyzer;
    private final ProgressFeedback uploadProgressFeedback;
    private final String serverURLApi;
    private final String serverURLWebsite;
    /**
     * Local directory handed to the upload, which reads the job's prepared data from it.
     */
    private final File intermediateDirectory;
    private final Supplier<Stream> streamSupplier;
    private final Supplier<JobPropertyResult> jobPropertyResultSupplier;
    private final Supplier<JobBuildInfo> jobBuildInfoSupplier;
    private final Supplier<File> configurationFileSupplier;

    @VisibleForTesting
    public static final TaskInfo TASK_INFO = new TaskInfo("Upload job", "Upload job data for analysis");

    /**
     * Both server URLs must be non-null and non-empty, otherwise IllegalArgumentException; every
     * other argument must be non-null.
     */
    public UploadJobTask(Analyzer analyzer, ProgressFeedback uploadProgressFeedback,
            String serverURLApi, String serverURLWebsite, File intermediateDirectory,
            Supplier<Stream> streamSupplier, Supplier<JobPropertyResult> jobPropertyResultSupplier,
            Supplier<JobBuildInfo> jobBuildInfoSupplier, Supplier<File> configurationFileSupplier ){
        this.analyzer = Preconditions.checkNotNull(analyzer);
        this.uploadProgressFeedback = Preconditions.checkNotNull(uploadProgressFeedback);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(serverURLApi));
        this.serverURLApi = serverURLApi;
        Preconditions.checkArgument(!Strings.isNullOrEmpty(serverURLWebsite));
        this.serverURLWebsite = serverURLWebsite;
        this.intermediateDirectory = Preconditions.checkNotNull(intermediateDirectory);
        this.streamSupplier = Preconditions.checkNotNull(streamSupplier);
        this.jobPropertyResultSupplier = Preconditions.checkNotNull(jobPropertyResultSupplier);
        this.jobBuildInfoSupplier = Preconditions.checkNotNull(jobBuildInfoSupplier);
        this.configurationFileSupplier = Preconditions.checkNotNull(configurationFileSupplier);
    }

    @Override
    public TaskInfo getTaskInfo(){
        return TASK_INFO;
    }

    @Override
    public boolean execute() throws Exception {
        // Only the job properties are taken from the job property result, so the result object
        // itself must be non-null by now.
        Job job = new Job(streamSupplier.get(), jobPropertyResultSupplier.get().getJobProperties(),
                jobBuildInfoSupplier.get());
        analyzer.uploadJob(serverURLApi, serverURLWebsite, intermediateDirectory, job,
                configurationFileSupplier.get(), uploadProgressFeedback);
        // Upload failures surface only as exceptions; reaching this line always yields true.
        return true;
    }
}
