package com.drarinex.caas.common.datastore.impl;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.event.ProgressListenerCallbackExecutor;
import com.google.common.base.Preconditions;

/**
 * This class differs from the ProgressListenerCallbackExecutor class in that the progressChanged method
 * on this class is not itself asynchronous (as it is in the aforementioned AWS class that this derives from).
 * Instead, the progressChanged method simply delegates to the ProgressListener instance that this class
 * was created with.
 */
public class SynchronousProgressListenerCallbackExecutor extends ProgressListenerCallbackExecutor {

    final private ProgressListener progressListener;

    public SynchronousProgressListenerCallbackExecutor(ProgressListener progressListener) {
        super(progressListener);

        this.progressListener = Preconditions.checkNotNull(progressListener);
    }

    @Override
    public void progressChanged(ProgressEvent progressEvent) {
        progressListener.progressChanged(progressEvent);
    }
}
