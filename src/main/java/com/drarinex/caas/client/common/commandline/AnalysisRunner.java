package com.drarinex.caas.client.common.commandline;

import static com.drarinex.caas.common.utils.StringUtils.S_NL;
import static com.google.common.base.Preconditions.checkNotNull;

import com.drarinex.caas.client.common.ClientError;
import com.drarinex.caas.client.common.ClientErrorReporter;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * This class handles the logic for running our static analysis.
 * It's responsible for running each task - pulling in and
 * correctly handling errors - and for handling any
 * uncaught error.
 */
public class AnalysisRunner implements Callable<Void> {

  private final List<Task> tasks;
  private final ProgressLogger progressLogger;
  private final Map<Class<? extends Exception>, ErrorHandler<? extends Exception>> errorHandlers;
  private final ClientErrorReporter clientErrorReporter;

  private Logger logger;

  public AnalysisRunner(final ILoggerFactory logFactory,
                        final List<Task> tasks,
                        final ProgressLogger progressLogger,
                        final Map<Class<? extends Exception>, ErrorHandler<? extends Exception>> errorHandlers,
                        final ClientErrorReporter clientErrorReporter) {

    this.logger = checkNotNull(logFactory).getLogger(this.getClass().getName());
    this.tasks = checkNotNull(tasks);
    this.progressLogger = checkNotNull(progressLogger);
    this.errorHandlers = checkNotNull(errorHandlers);
    this.clientErrorReporter = checkNotNull(clientErrorReporter);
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

  /**
   * Runs the tasks in the specified order, stopping after the first task
   * that reports it should not continue.
   *
   * @return nothing
   * @throws Exception when a task fails and no error handler is registered for it
   */
  @Override
  public Void call() throws Exception {

    try {

      for (Task task : tasks) {

        // Execute the task
        progressLogger.taskStarted(task.getTaskInfo());
        final boolean keepGoing = task.execute();
        progressLogger.taskCompleted();

        if (!keepGoing) {
          return null;
        }
      }
    } catch (Exception e) {
      @SuppressWarnings("unchecked") ErrorHandler<Exception> errorHandler =
          (ErrorHandler<Exception>)getErrorHandler(errorHandlers, e);

      final ClientError clientError = clientErrorReporter.logException(e);
      handleClientErrorPersistence(clientError);

      // If we don't find an error handler here, we should
      // bubble this back out to the caller.
      if (null == errorHandler) {
        throw e;
      }

      errorHandler.error(e);
    }

    return null;
  }

  protected void handleClientErrorPersistence(final ClientError clientError) {
    if (clientError.isMessageLogged()) {
      logger.error(
          "The Code Advisor On Demand plugin has encountered a problem. We have " +
              "logged the details of the error to our server for investigation. {}{}" +
              " To see what was logged, please see {}",
          S_NL,
          S_NL,
          clientError.getPathToLoggedMetadata().getAbsolutePath());
    }
  }

  private static ErrorHandler<? extends Throwable> getErrorHandler(
      final Map<Class<? extends Exception>, ErrorHandler<? extends Exception>> errorHandlers,
      final Exception exception) {

    /**
     * Walk up the exception's class hierarchy looking for a registered error handler
     */
    ErrorHandler<? extends Throwable> errorHandler = null;
    Class<?> clazz = exception.getClass();
    while (!(clazz.getName().equals(Throwable.class.getName()))) {
      errorHandler = errorHandlers.get(clazz);
      if (null != errorHandler) {
        break;
      }

      clazz = clazz.getSuperclass();
    }

    return errorHandler;
  }
}
