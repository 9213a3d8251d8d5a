/*
 * Runs a CommandLine as a child process and returns its exit code, first logging the working
 * directory and the command. It configures a ProcessBuilder through a small wrapper and starts the
 * process. It then hands the stdout and stderr pipes to the stream handler and waits for both
 * streams to end before waiting for the exit status. The handler is always stopped and the process
 * destroyed afterwards. IO failures and interruptions surface as ExecuteException, with the
 * original exception as cause. The wrapper and the handler are held per instance and reconfigured
 * on each call.
 */
package com.drarinex.caas.common.exec.impl;

import com.drarinex.caas.common.Messages;
import com.drarinex.caas.common.exec.CommandLine;
import com.drarinex.caas.common.exec.ExecuteException;
import com.drarinex.caas.common.exec.Executor;
import com.drarinex.caas.common.utils.StringUtils;
import com.google.common.base.Charsets;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

public class ExecutorImpl implements Executor {
    private final Logger logger;

    /**
     * Handles the standard output and error streams of the process.
     */
    private final ExecuteStreamHandler executeStreamHandler;

    private final ProcessBuilderWrapper processBuilderWrapper;

    /**
     * May be null; when set, the working directory and command lines are written to it before each
     * process starts.
     */
    private final OutputStream commandLineOutputStream;

    public ExecutorImpl(ILoggerFactory loggerFactory, ExecuteStreamHandler executeStreamHandler, OutputStream commandLineOutputStream) {
        this.logger = loggerFactory.getLogger(getClass().getName());
        this.executeStreamHandler = executeStreamHandler;
        this.processBuilderWrapper = new ProcessBuilderWrapper(new ProcessBuilder());
        this.commandLineOutputStream = commandLineOutputStream;
    }

    /**
     * Allows injecting a ProcessBuilderWrapper.
     */
    protected ExecutorImpl(ILoggerFactory loggerFactory, ExecuteStreamHandler executeStreamHandler, ProcessBuilderWrapper processBuilderWrapper, OutputStream commandLineOutputStream) {
        this.logger = loggerFactory.getLogger(getClass().getName());
        this.executeStreamHandler = executeStreamHandler;
        this.processBuilderWrapper = processBuilderWrapper;
        this.commandLineOutputStream = commandLineOutputStream;
    }

    @Override
    public ExecuteStreamHandler getExecuteStreamHandler() {
        return this.executeStreamHandler;
    }

    /**
     * Create an external process and return the exit value.
     *
     * @param command the command and its arguments to launch as
     *                {@link CommandLine}, must not be <code>null</code>
     * @return the exit code
     * @throws ExecuteException when the process fails to launch or its execution is interrupted.
     */
    @Override
    public int execute(CommandLine command) throws ExecuteException {
        // Both helpers always throw, so -1 is never returned; a successful run returns the child's
        // exit code.
        int result = -1;
        try {
            result = internalExecute(command, this.executeStreamHandler, this.processBuilderWrapper);
        } catch (IOException e) {
            createAndThrowExecuteException(e);
        } catch (InterruptedException e) {
            createAndThrowExecuteException(e);
        }
        return result;
    }

    protected int internalExecute(CommandLine command, ExecuteStreamHandler executeStreamHandler, ProcessBuilderWrapper processBuilder) throws IOException, InterruptedException {
        int result = -1;
        // Both messages go to the debug log and, when the stream is set, to the command-line
        // stream, each followed by StringUtils.S_NL.
        String workingDirectoryLogMessage = "Working directory:" + command.getWorkingDirectory();
        String commandLogMessage = "Command:" + command.getCommand();
        logger.debug(workingDirectoryLogMessage);
        logger.debug(commandLogMessage);

        if (null != this.commandLineOutputStream) {
            this.commandLineOutputStream.write((workingDirectoryLogMessage + StringUtils.S_NL).getBytes(Charsets.UTF_8));
            this.commandLineOutputStream.write((commandLogMessage + StringUtils.S_NL).getBytes(Charsets.UTF_8));
        }

        // The argument array is a fresh copy taken from CommandLine, and its first element is the
        // program; the wrapper overwrites the command and directory from the previous call.
        processBuilder.command(Arrays.asList(command.getArguments()), command.getWorkingDirectory());
        Process process = processBuilder.start();
        // Process.getInputStream is the child's standard output; both pipes must be set before
        // start, or the handler throws.
        executeStreamHandler.setProcessInputStream(process.getInputStream());
        executeStreamHandler.setProcessErrorStream(process.getErrorStream());

        try {
            executeStreamHandler.start();
            // readAll comes before waitFor, so all output has been copied before the exit code is
            // returned.
            executeStreamHandler.readAll();
            result = process.waitFor();
        } finally {
            // Stop runs even when reading or waiting is interrupted, resetting the handler for the
            // next execute. Each drainer gets up to 100 ms. The process is destroyed too, so an
            // interrupted run leaves no child running; after a normal exit this only closes its pipes.
            executeStreamHandler.stop(100);
            process.destroy();
        }

        return result;
    }

    /**
     * The message is taken from the Messages bundle and formatted with the cause's message;
     * initCause keeps the original exception attached.
     */
    private void createAndThrowExecuteException(InterruptedException e) throws ExecuteException {
        ExecuteException executeException = new ExecuteException(String.format(Messages.getString("ExecutorImpl.InterruptedWhileRunningCommandError"), e.getMessage()));
        executeException.initCause(e);
        throw executeException;
    }

    private void createAndThrowExecuteException(IOException e) throws ExecuteException {
        ExecuteException executeException = new ExecuteException(String.format(Messages.getString("ExecutorImpl.IOErrorRunningCommand"), e.getMessage()));
        executeException.initCause(e);
        throw executeException;
    }

    /**
     * Thin layer over ProcessBuilder, so process creation can be replaced through the protected
     * constructor; the getters expose what the last command call set.
     */
    protected class ProcessBuilderWrapper {
        private final ProcessBuilder processBuilder;

        public ProcessBuilderWrapper(ProcessBuilder processBuilder) {
            this.processBuilder = processBuilder;
        }

        public void command(List<String> arguments, File workingDirectory) {
            processBuilder.command(arguments);
            processBuilder.directory(workingDirectory);
        }

        public Process start() throws IOException {
            return processBuilder.start();
        }

        public List<String> getArguments() {
            return processBuilder.command();
        }

        public File getWorkingDirectory() {
            return processBuilder.directory();
        }
    }
}
