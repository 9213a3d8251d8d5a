/*
 * Turns a compile failure carried by an EmitFailedException into a failed Job and hands it, with
 * the emit's intermediate directory, to the Analyzer's uploadJob. Nothing happens unless the
 * exception is a compile failure and its intermediate directory exists as a directory. An upload
 * error is logged and not rethrown, so the caller carries on with its own handling of the original
 * failure.
 */
package com.drarinex.caas.client.common.impl.utils;

import com.drarinex.caas.client.common.Analyzer;
import com.drarinex.caas.client.common.EmitFailedException;
import com.drarinex.caas.client.common.Messages;
import com.drarinex.caas.client.common.ServerCommunicationFailedException;
import com.drarinex.caas.client.common.domain.Job;
import com.drarinex.caas.client.common.domain.JobFailureInfo;
import com.drarinex.caas.client.common.domain.JobProperties;
import com.drarinex.caas.common.utils.ProgressFeedback;

import java.io.File;

import org.slf4j.Logger;

/**
 * Utility class for handling the failure scenario for an {@link EmitFailedException}
 */
public class Utils
{
    public static void handleEmitFailure(EmitFailedException emitFailedException, Logger logger, Analyzer analyzer, String serverURLApi, String serverURLWebsite, ProgressFeedback progressFeedback)
    {
        // Other emit failures are left entirely to the caller; this method neither logs nor
        // uploads them.
        if (emitFailedException.isCompileFailure())
        {
            File intermediateDirectory = emitFailedException.getIntermediateDirectory();
            // isDirectory() is false for a missing path or a plain file, so those are skipped
            // along with a null directory.
            if (null != intermediateDirectory && intermediateDirectory.isDirectory())
            {
                Job job = new Job(null, new JobProperties(), null);

                // The thread group may be null, so its name is only read when a group is present.
                ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
                JobFailureInfo jobFailureInfo = new JobFailureInfo("Job failed due to a Drarinex compiler error.",
                        emitFailedException.getMessage(),
                        Thread.currentThread().getId(),
                        null == threadGroup ? null : threadGroup.getName(),
                        Thread.currentThread().getName(),
                        com.drarinex.caas.common.utils.Utils.exceptionToString(emitFailedException),
                        com.drarinex.caas.common.utils.Utils.getCurrentStackTrace(1),
                        null);

                // The job is marked failed before the upload, so the job passed to uploadJob
                // already holds this failure info.
                job.fail(jobFailureInfo);

                try
                {
                    analyzer.uploadJob(serverURLApi, serverURLWebsite, intermediateDirectory, job, null, progressFeedback);
                }
                catch (ServerCommunicationFailedException e)
                {
                    // Only logged, so a diagnostics upload problem never replaces the emit failure
                    // the caller is already handling.
                    logger.error(Messages.format("AnalyzerImpl.ErrorUploadingEmitForDiagnostics", e.getMessage()), e);
                }
            }
        }
    }
}
