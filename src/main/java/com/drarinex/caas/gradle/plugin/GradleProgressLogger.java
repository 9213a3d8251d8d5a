/*
 * Reports task progress through Gradle by opening a new progress operation for each task and
 * keeping only the current one. taskStarted creates and starts it from the task's descriptions,
 * and taskCompleted completes it and clears the reference. A taskCompleted call therefore needs a
 * taskStarted before it.
 */
package com.drarinex.caas.gradle.plugin;

import com.drarinex.caas.client.common.commandline.ProgressLogger;
import com.drarinex.caas.client.common.commandline.TaskInfo;
import com.google.common.base.Preconditions;

import org.gradle.internal.logging.progress.ProgressLoggerFactory;

public class GradleProgressLogger implements ProgressLogger {
    private final ProgressLoggerFactory progressLoggerFactory;
    /**
     * Null before the first task and after each completion; set only by taskStarted.
     */
    private org.gradle.internal.logging.progress.ProgressLogger currentProgressLogger;

    public GradleProgressLogger(ProgressLoggerFactory progressLoggerFactory) {
        this.progressLoggerFactory = Preconditions.checkNotNull(progressLoggerFactory);
    }

    @Override
    public void taskStarted(TaskInfo taskInfo) {
        currentProgressLogger = progressLoggerFactory.newOperation(taskInfo.getShortDescription());
        currentProgressLogger.start(taskInfo.getDescription(), taskInfo.getShortDescription());
    }

    @Override
    public void taskCompleted() {
        // Throws IllegalStateException when no task is open, for example on a second taskCompleted
        // in a row.
        Preconditions.checkState(null != currentProgressLogger);
        currentProgressLogger.completed();
        // Clearing the reference lets the check above catch a repeated completion.
        currentProgressLogger = null;
    }
}
