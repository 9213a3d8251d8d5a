/*
 * Turns SDK progress events into ProgressFeedback calls. It keeps a running byte total so each
 * callback gets the event's delta, the cumulative count and a percentage.
 */
package com.drarinex.caas.common.datastore.impl;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.drarinex.caas.common.utils.ProgressFeedback;
import com.google.common.base.Preconditions;

public class AmazonHttpClientProgressListener implements ProgressListener {

    private final ProgressFeedback progressFeedback;
    private final long totalBytesToTransfer;
    private final int maxRetries;

    /**
     * Cleared on each RESET event, so the percentage starts over for the new attempt.
     */
    private long totalBytesTransferred = 0l;
    private int retryCount = 0;

    public AmazonHttpClientProgressListener(ProgressFeedback progressFeedback,
            long totalBytesToTransfer, int maxRetries) {
        this.progressFeedback = Preconditions.checkNotNull(progressFeedback);
        this.totalBytesToTransfer = totalBytesToTransfer;
        this.maxRetries = maxRetries;
    }

    @Override
    public void progressChanged(ProgressEvent progressEvent) {
        int eventCode = progressEvent.getEventCode();
        //We're starting
        if (ProgressEvent.STARTED_EVENT_CODE == eventCode) {
            progressFeedback.onStarted(totalBytesToTransfer);
        }
        //Byte progress
        long bytesTransferred = progressEvent.getBytesTransferred();
        // Example: with a total of 1000, 250 already counted and an event carrying 250, the result
        // is (250+250)/1000*100 = 50. A zero total gives NaN or infinity before the int cast.
        double percentComplete =
                ((double)totalBytesTransferred + bytesTransferred)
                / totalBytesToTransfer * 100d;
        progressFeedback.onProgress(bytesTransferred,
                totalBytesTransferred + bytesTransferred,
                (int)percentComplete);
        totalBytesTransferred += bytesTransferred;
        //We're finished
        if (ProgressEvent.COMPLETED_EVENT_CODE == eventCode) {
            progressFeedback.onFinished();
        }
        //We're restarting
        if (ProgressEvent.RESET_EVENT_CODE == eventCode) {
            // A reset event's own bytes are still reported above before the total is cleared.
            retryCount++;
            progressFeedback.onRestarted(retryCount, maxRetries);
            totalBytesTransferred = 0l;
        }
    }

}
