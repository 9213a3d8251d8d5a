package com.drarinex.caas.common.exec;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public interface ExecutorFactory {

    /// Use this method to create an Executor where your standard output and error will
    /// simply be going to standard out and error respectively. You can optionally hand in an
    /// @param commandLineOutputStream (like a file stream for example) to capture just the
    /// command line.
    Executor createExecutorForSystemStreams(OutputStream commandLineOutputStream);

    /// Use this method to create an executor if you care what the output streams are.
    /// You can optionally hand in an @param commandLineOutputStream to capture just the
    /// command line.
    Executor createExecutor(OutputStream stdOut, OutputStream stdErr, OutputStream commandLineOutputStream);

    /**
     * Captures stdout and stderr in memory as UTF-8 text, together with the exit status. Nothing
     * is echoed, because no command-line stream is used.
     */
    ExecutorResult execute(CommandLine commandLine) throws ExecuteException, UnsupportedEncodingException;
}
