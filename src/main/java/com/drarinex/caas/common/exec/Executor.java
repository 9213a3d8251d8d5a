package com.drarinex.caas.common.exec;

import com.drarinex.caas.common.exec.impl.ExecuteStreamHandler;

///////////////////////////////////////////////////////////////////////////
///
/// Abstraction for running a system command. The client will typically
/// give the executor a streamHandler that can handle the streaming of
/// the stdout and stderr of the command.
///
///////////////////////////////////////////////////////////////////////////
public interface Executor {

    ExecuteStreamHandler getExecuteStreamHandler();

    /**
     * Runs the command to completion and returns its exit code. Launch I/O errors and interruption
     * surface as ExecuteException.
     */
    int execute(CommandLine commandLine) throws ExecuteException;
}
