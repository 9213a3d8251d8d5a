/*
 * Builds Jersey client filters that turn upload and download byte counts into ProgressFeedback
 * calls and abort a transfer when the calling thread is interrupted. Each factory method creates
 * one ContainerListener and wraps it in a ConnectionListenerFilter whose OnStartConnectionListener
 * hands that same listener to every request passing through the filter. Uploads report onStarted
 * with the caller-supplied size when a request starts, while downloads report it from
 * onReceiveStart with the size the connection supplies. Every percentage comes from
 * getPercentCompleted, and each feedback call is skipped when progressFeedback is null, so that
 * argument may be omitted. Each factory comes in two forms, one taking the project's Logger and
 * one taking an slf4j ILoggerFactory.
 */
package com.drarinex.caas.client.common.impl;

import com.drarinex.caas.client.common.ProgressFeedback;
import com.drarinex.caas.common.Logger;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.filter.ClientFilter;
import com.sun.jersey.api.client.filter.ConnectionListenerFilter;
import com.sun.jersey.api.client.filter.ContainerListener;
import com.sun.jersey.api.client.filter.OnStartConnectionListener;

import org.slf4j.ILoggerFactory;

/**
 * Filters for interacting with ClientResponse or ClientRequest
 */
public class ClientFilterUtils {

    /**
     * Creates an upload container listener.
     * 
     * @param logger
     *            to use
     * @param progressFeedback
     *            to use
     * @param totalUploadBytes
     *            denoting the size of the upload we're performing
     * @return ClientFilter
     */
    public static ClientFilter createUploadContainerListener(final Logger logger,
                                                             final ProgressFeedback progressFeedback,
                                                             final long totalUploadBytes) {
        // Created once per filter, so every request sent through the returned filter reports into
        // this one listener.
        final ContainerListener listener = new ContainerListener() {
            @Override
            public void onSent(final long entityDelta, final long totalUploadSoFar) {
                // Thread.interrupted() clears the interrupt flag as it reads it, so the
                // interruption is then signalled only by this unchecked exception propagating out
                // of the callback.
                if (Thread.interrupted()) {
                    throw new ClientInterruptedException("The calling thread has been interrupted", null);
                }
                // The percentage uses the fixed totalUploadBytes given to the factory, e.g. 250 of
                // 1000 bytes sent gives 25.
                final int percentCompleted = getPercentCompleted(totalUploadBytes, totalUploadSoFar);
                if (null != progressFeedback) {
                    progressFeedback.onProgress(entityDelta, totalUploadSoFar, percentCompleted);
                }
            }

            @Override
            public void onFinish() {
                logger.debug(String.format("Upload complete"));
                if (null != progressFeedback) {
                    progressFeedback.onFinished();
                }
            }
        };
        // The upload size is already known, so onStarted fires here, once per request and before
        // any onSent call.
        return new ConnectionListenerFilter(new OnStartConnectionListener() {
            @Override
            public ContainerListener onStart(final ClientRequest cr) {
                if (null != progressFeedback) {
                    progressFeedback.onStarted(totalUploadBytes);
                }
                return listener;
            }
        });
    }

    /**
     * Same upload listener as the Logger form, except that messages go to an slf4j logger obtained
     * from the factory.
     */
    public static ClientFilter createUploadContainerListener(final ILoggerFactory loggerFactory,
                                                             final ProgressFeedback progressFeedback,
                                                             final long totalUploadBytes) {
        final ContainerListener listener = new ContainerListener() {
            // Obtained when the listener is built, named after the anonymous listener class.
            private final org.slf4j.Logger logger = loggerFactory.getLogger(this.getClass().getName());

            @Override
            public void onSent(final long entityDelta, final long totalUploadSoFar) {
                if (Thread.interrupted()) {
                    throw new ClientInterruptedException("The calling thread has been interrupted", null);
                }
                final int percentCompleted = getPercentCompleted(totalUploadBytes, totalUploadSoFar);
                if (null != progressFeedback) {
                    progressFeedback.onProgress(entityDelta, totalUploadSoFar, percentCompleted);
                }
            }

            @Override
            public void onFinish() {
                logger.debug(String.format("Upload complete"));
                if (null != progressFeedback) {
                    progressFeedback.onFinished();
                }
            }
        };
        return new ConnectionListenerFilter(new OnStartConnectionListener() {
            @Override
            public ContainerListener onStart(final ClientRequest cr) {
                if (null != progressFeedback) {
                    progressFeedback.onStarted(totalUploadBytes);
                }
                return listener;
            }
        });
    }

    /**
     * Creates a download container listener.
     * 
     * @param legacyLogger
     *            to use
     * @param progressFeedback
     *            to use
     * @return ClientFilter
     */
    public static ClientFilter createDownloadContainerListener(final Logger legacyLogger,
                                                               final ProgressFeedback progressFeedback) {
        // Unlike the upload listener, the total is not known when the filter is made and is
        // captured per transfer in onReceiveStart.
        final ContainerListener listener = new ContainerListener() {
            private long totalBytes;

            @Override
            public void onReceiveStart(final long totalBytes) {
                // Kept so later onReceived calls can compute a percentage; because the listener is
                // shared, each new download overwrites the value for all requests on this filter.
                this.totalBytes = totalBytes;
                legacyLogger.debug(String.format("Download started, totalBytes:%d", totalBytes));
                if (null != progressFeedback) {
                    progressFeedback.onStarted(totalBytes);
                }
            }

            @Override
            public void onReceived(final long delta, final long totalReceivedSoFar) {
                // Checked on every received chunk, so an interrupt stops the read at the next
                // chunk and clears the thread's interrupt flag.
                if (Thread.interrupted()) {
                    throw new ClientInterruptedException("The calling thread has been interrupted", null);
                }
                // On a fresh listener where onReceiveStart has not yet run, totalBytes is still 0
                // and the reported percentage is 0.
                final int percentCompleted = getPercentCompleted(totalBytes, totalReceivedSoFar);
                if (null != progressFeedback) {
                    progressFeedback.onProgress(delta, totalReceivedSoFar, percentCompleted);
                }
            }

            @Override
            public void onFinish() {
                legacyLogger.debug(String.format("Download complete"));
                if (null != progressFeedback) {
                    progressFeedback.onFinished();
                }
            }
        };
        // No onStarted call here, since the download start is reported from onReceiveStart once
        // the size is known.
        return new ConnectionListenerFilter(new OnStartConnectionListener() {
            @Override
            public ContainerListener onStart(final ClientRequest cr) {
                return listener;
            }
        });
    }

    /**
     * slf4j form of the download listener, with the same behaviour as the Logger form.
     */
    public static ClientFilter createDownloadContainerListener(final ILoggerFactory loggerFactory,
                                                               final ProgressFeedback progressFeedback) {
        final ContainerListener listener = new ContainerListener() {
            private long totalBytes;
            private final org.slf4j.Logger logger = loggerFactory.getLogger(this.getClass().getName());

            @Override
            public void onReceiveStart(final long totalBytes) {
                this.totalBytes = totalBytes;
                logger.debug(String.format("Download started, totalBytes:%d", totalBytes));
                if (null != progressFeedback) {
                    progressFeedback.onStarted(totalBytes);
                }
            }

            @Override
            public void onReceived(final long delta, final long totalReceivedSoFar) {
                if (Thread.interrupted()) {
                    throw new ClientInterruptedException("The calling thread has been interrupted", null);
                }
                final int percentCompleted = getPercentCompleted(totalBytes, totalReceivedSoFar);
                if (null != progressFeedback) {
                    progressFeedback.onProgress(delta, totalReceivedSoFar, percentCompleted);
                }
            }

            @Override
            public void onFinish() {
                logger.debug(String.format("Download complete"));
                if (null != progressFeedback) {
                    progressFeedback.onFinished();
                }
            }
        };
        return new ConnectionListenerFilter(new OnStartConnectionListener() {
            @Override
            public ContainerListener onStart(final ClientRequest cr) {
                return listener;
            }
        });
    }

    /**
     * Converts progress to a whole percentage rounded to nearest, e.g. total 3 and completed 2
     * give 0.6667 * 100 = 66.67, reported as 67. A total of zero or less, including
     * ProgressFeedback.UNKNOWN (-1), yields 0 instead of being divided by.
     */
    private static int getPercentCompleted(final long total,
                                           final long completed) {
        // Multiplying by 1.0f forces float division; plain long division would give 0 for any
        // partial transfer.
        return total <= 0 ? 0 : Math.round((completed / (total * 1.0f)) * 100);
    }
}
