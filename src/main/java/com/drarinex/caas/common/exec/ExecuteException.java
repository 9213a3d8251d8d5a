package com.drarinex.caas.common.exec;

//////////////////////////////////////////////////////////////////////////////////////////////////
///
/// Exception thrown to inform that a command could not be executed successfully.
///
//////////////////////////////////////////////////////////////////////////////////////////////////
public class ExecuteException extends Exception {
    /**
     * Carries a failure to launch or finish a command; ExecutorImpl attaches the underlying cause.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Only a message is taken here, so callers set the cause afterwards with initCause.
     */
    public ExecuteException(String message) {
        super(message);
    }
}
