/*
 * Adapts the progress callbacks of a transfer to a text ticker drawn on the given stream, and logs
 * each retry. The ticker exists only after onStarted, so onProgress and onFinished depend on that
 * call coming first. The upload flag chooses between the upload and download retry messages.
 */
package com.drarinex.caas.maven.plugin;

import com.drarinex.caas.client.common.Ticker;
import com.drarinex.caas.client.common.impl.TextTicker;
import com.drarinex.caas.common.utils.ProgressFeedback;

import java.io.PrintStream;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

public class MavenProgressFeedback implements ProgressFeedback {

    private Logger logger;
    private boolean upload;
    private PrintStream out;
    private Ticker ticker;

    public MavenProgressFeedback(final ILoggerFactory loggerFactory, final boolean upload, final PrintStream out) {
        this.logger = loggerFactory.getLogger(getClass().getName());
        this.upload = upload;
        this.out = out;
    }

    @Override
    public void onStarted(final long totalBytes) {
        // A new ticker is built on each start, sized by the total byte count, replacing any
        // earlier one.
        ticker = new TextTicker(out, totalBytes);
        ticker.start();
    }

    @Override
    public void onProgress(final long delta, final long bytesSoFar, final int percentComplete) {
        // Advances the ticker once per byte of the delta, for example 4096 calls for a 4096-byte
        // chunk; bytesSoFar and percentComplete are not used.
        for (long i = 0; i < delta; i++) {
            ticker.increment();
        }
    }

    @Override
    public void onFinished() {
        ticker.complete();
    }

    @Override
    public void onRestarted(final int attemptNumber, final int totalAttempts) {

        // Both messages are format strings that receive the attempt number and the total attempt
        // count, in that order.
        if (upload) {
            logger.error(String.format(Messages.getString("DrarinexMojo.UploadRetryError"), attemptNumber, totalAttempts));
        } else {
            logger.error(String.format(Messages.getString("DrarinexMojo.DownloadRetryError"), attemptNumber, totalAttempts));
        }
    }
}
