package com.drarinex.caas.client.common;

/**
 * Implement this interface and provide an instance to various <code>execute</code> methods to be informed about the progress of a
 * long-running operation.
 */
public interface ProgressFeedback {
    /**
     * Constant to use when the total amount of work unknown
     */
    static final int UNKNOWN = -1;

    /**
     * Denotes the operation identified by the passed operationId is restarting. A number of other events will occur following this event
     * and they will relate to the operationId passed along with this event.
     * 
     * @param operationId
     *            Unique identifier for the new operation that is restarting
     * @param operationTotal
     *            Number of operations pertaining to operationId that have occurred prior to this restart
     */
    void onRestarted(int operationId, int operationTotal);

    /**
     * Denotes work on a new operation has started.
     * 
     * @param totalBytes
     *            the total number of bytes in this operation, -1 denotes the total number of bytes is unknown
     */
    void onStarted(long totalBytes);

    /**
     * Denotes additional progress has been made.
     * 
     * @param deltaBytes
     *            since the last notification
     * @param completedBytes
     *            total processed to date, for the current operation
     * @param completed
     *            value denoting the current total bytes processed, or of the total operations, expressed as a percentage with [0-100]
     *            being valid values.
     */
    void onProgress(long deltaBytes, long completedBytes, int completed);

    /**
     * Denotes work on this operation is complete.
     */
    void onFinished();
}
