/*
 * Adapts ProgressFeedback callbacks onto one Gradle progress operation, created and labelled in
 * the constructor. onStarted starts that operation, onRestarted and onProgress post status text to
 * it, and onFinished completes it. Nothing here starts the operation other than onStarted, so
 * callers are expected to call it before the progress callbacks.
 */
package com.drarinex.caas.gradle.plugin;

import com.drarinex.caas.common.utils.ProgressFeedback;

import org.gradle.internal.logging.progress.ProgressLogger;
import org.gradle.internal.logging.progress.ProgressLoggerFactory;

public class GradleProgressFeedback implements ProgressFeedback {

    private final ProgressLogger progressLogger;
    private final String progressMessageSuffix;

    /**
     * The one shortDescription serves as the operation name, the logging header and the short
     * description.
     */
    public GradleProgressFeedback(ProgressLoggerFactory progressLoggerFactory, String shortDescription, String description, String progressMessageSuffix) {
        progressLogger = progressLoggerFactory.newOperation(shortDescription);
        progressLogger.setLoggingHeader(shortDescription);
        progressLogger.setShortDescription(shortDescription);
        progressLogger.setDescription(description);

        this.progressMessageSuffix = progressMessageSuffix;
    }

    @Override
    public void onRestarted(int attemptNumber, int totalAttempts) {
        // For example, attemptNumber 2 and totalAttempts 3 give "Retrying 2 of 3".
        progressLogger.progress(String.format("Retrying %d of %d", attemptNumber, totalAttempts));
    }

    @Override
    public void onStarted(long totalBytes) {
        progressLogger.started();
    }

    @Override
    public void onProgress(long delta, long bytesSoFar, int percentComplete) {
        // The "%%" prints a literal percent sign, so 42 with suffix "uploaded" gives "42%
        // uploaded"; delta and bytesSoFar are unused.
        progressLogger.progress(String.format("%d%% %s", percentComplete, progressMessageSuffix));
    }

    @Override
    public void onFinished() {
        progressLogger.completed();
    }
}
