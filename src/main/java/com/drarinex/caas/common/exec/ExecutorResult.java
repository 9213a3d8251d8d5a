package com.drarinex.caas.common.exec;

/**
 * The exit status and the captured standard output and error text of a finished command.
 */
public class ExecutorResult {

    private final int returnCode;
    private final String stdOut;
    private final String stdErr;

    public ExecutorResult(int returnCode, String stdOut, String stdErr) {
        this.returnCode = returnCode;
        this.stdOut = stdOut;
        this.stdErr = stdErr;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getStdOut() {
        return stdOut;
    }

    public String getStdErr() {
        return stdErr;
    }
}
