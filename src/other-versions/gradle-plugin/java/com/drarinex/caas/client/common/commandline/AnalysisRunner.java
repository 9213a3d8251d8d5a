/*
 * Runs a list of tasks in order, reporting each task's start and completion to a progress logger.
 * Any exception is sent to a handler chosen by its class. A task that returns false ends the run
 * early. A handled exception also ends the run, while an exception with no matching handler
 * propagates out of call.
 */
package com.drarinex.caas.client.common.commandline;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class AnalysisRunner implements Callable<Void> {
    private final List<Task> tasks;

    private final ProgressLogger progressLogger;
    private final Map<Class<? extends Exception>, ErrorHandler<? extends Exception>> errorHandlers;

    public AnalysisRunner(List<Task> tasks,
                          ProgressLogger progressLogger,
                          Map<Class<? extends Exception>, ErrorHandler<? extends Exception>> errorHandlers) {
        this.tasks = Preconditions.checkNotNull(tasks);
        this.progressLogger = Preconditions.checkNotNull(progressLogger);
        this.errorHandlers = Preconditions.checkNotNull(errorHandlers);
    }

    @VisibleForTesting
    public List<Task> getTasks() {
        return tasks;
    }

    @VisibleForTesting
    public ProgressLogger getProgressLogger() {
        return progressLogger;
    }

    @VisibleForTesting
    public Map<Class<? extends Exception>, ErrorHandler<? extends Exception>> getErrorHandlers() {
        return errorHandlers;
    }

    @Override
    public Void call() throws Exception {
        try {
            for (Task task : this.tasks) {
                this.progressLogger.taskStarted(task.getTaskInfo());
                boolean keepGoing = task.execute();
                // Reached only when execute returns normally, so a task that throws never has its
                // completion reported.
                this.progressLogger.taskCompleted();
                if (!keepGoing) {
                    break;
                }
            }
        } catch (Exception e) {

            @SuppressWarnings("unchecked")
			ErrorHandler<Exception> errorHandler = (ErrorHandler<Exception>)getErrorHandler(this.errorHandlers, e);

            // No handler is registered for the exception's class or for any superclass below
            // Throwable, so the original exception is rethrown unchanged.
            if (null == errorHandler) {
                throw e;
            }

            // The handler is called once and the remaining tasks are skipped; call then returns
            // null as if the run had finished.
            errorHandler.error(e);
        }
        return null;
    }

    /**
     * Walks from the exception's own class up the superclass chain and returns the first
     * registered handler, or null if none is found. For example, a FileNotFoundException with only
     * IOException registered misses on its own class and then hits on IOException. Throwable
     * itself is never looked up, because the loop stops once it reaches it.
     */
    private static ErrorHandler<? extends Throwable> getErrorHandler(Map<Class<? extends Exception>, ErrorHandler<? extends Exception>> errorHandlers, Exception e) {
        ErrorHandler<? extends Throwable> errorHandler = null;
        Class<?> clazz = e.getClass();
        do {
            errorHandler = errorHandlers.get(clazz);
            if (null == errorHandler) {
                clazz = clazz.getSuperclass();
            } else {
                break;
            }
        } while (!clazz.getName().equals(Throwable.class.getName()));
        return errorHandler;
    }

}
