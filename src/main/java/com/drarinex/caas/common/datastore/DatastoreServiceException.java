/*
 * Checked exception for datastore failures, optionally tagged with an error type (client, service
 * or unknown) and a reason that can single out permission denials.
 */
package com.drarinex.caas.common.datastore;

public class DatastoreServiceException extends Exception {

    private static final long serialVersionUID = 1L;
    /**
     * Stays null when either of the two shorter constructors is used, so callers must handle a
     * null type and reason.
     */
    private ErrorType errorType;
    private ErrorReason errorReason;

    public enum ErrorType {
        CLIENT, SERVICE, UNKNOWN
    }

    public enum ErrorReason {
        PERMISSION_DENIED, UNKNOWN
    }

    public DatastoreServiceException(String message) {
        super(message);
    }

    public DatastoreServiceException(String message, Throwable t) {
        super(message, t);
    }

    public DatastoreServiceException(String message, Throwable t,
            ErrorType errorType, ErrorReason errorReason) {
        super(message, t);
        this.errorType = errorType;
        this.errorReason = errorReason;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public ErrorReason getErrorReason() {
        return errorReason;
    }

}
