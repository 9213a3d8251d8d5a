/*
 * Builds executors whose stream handlers copy process output to the given streams. execute is the
 * convenience path: it buffers both outputs in memory, runs the command to completion and returns
 * the exit status with the decoded text.
 */
package com.drarinex.caas.common.exec.impl;

import com.drarinex.caas.common.exec.CommandLine;
import com.drarinex.caas.common.exec.ExecuteException;
import com.drarinex.caas.common.exec.Executor;
import com.drarinex.caas.common.exec.ExecutorFactory;
import com.drarinex.caas.common.exec.ExecutorResult;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.slf4j.ILoggerFactory;

public class ExecutorFactoryImpl implements ExecutorFactory {
    private final ILoggerFactory loggerFactory;

    public ExecutorFactoryImpl(ILoggerFactory loggerFactory) {
        this.loggerFactory = loggerFactory;
    }

    @Override
    public Executor createExecutorForSystemStreams(OutputStream commandLineOutputStream) {
        // The same commandLineOutputStream goes to the handler as its combined output and to the
        // executor for the command log, so it receives both the logged lines and every output
        // line.
        ExecuteStreamHandler handler = new ExecuteStreamHandlerImpl(loggerFactory, System.out, System.err, commandLineOutputStream);
        return new ExecutorImpl(loggerFactory, handler, commandLineOutputStream);
    }

    @Override
    public Executor createExecutor(OutputStream stdOut, OutputStream stdErr, OutputStream commandLineOutputStream) {
        ExecuteStreamHandler handler = new ExecuteStreamHandlerImpl(loggerFactory, stdOut, stdErr, commandLineOutputStream);
        return new ExecutorImpl(loggerFactory, handler, commandLineOutputStream);
    }

    /// Execute the command and return a result that captures the exit status, standard out and standard error
    @Override
    public ExecutorResult execute(CommandLine commandLine) throws ExecuteException, UnsupportedEncodingException {
        Preconditions.checkNotNull(commandLine, "commandLine");
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        // Passing null as the command-line stream means no combined copy and no command log; each
        // call builds a fresh executor and fresh buffers.
        Executor executor = createExecutor(stdout, stderr, null);
        int status = executor.execute(commandLine);
        // Decoding as UTF-8 matches how the drainers encoded each line.
        String stdOutText = stdout.toString(Charsets.UTF_8.name());
        String stdErrText = stderr.toString(Charsets.UTF_8.name());
        return new ExecutorResult(status, stdOutText, stdErrText);
    }
}
