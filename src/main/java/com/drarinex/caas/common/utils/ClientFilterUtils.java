/*
 * Builds Jersey ConnectionListenerFilter instances that turn upload and download byte counts into
 * calls on an optional ProgressFeedback, with a rounded percentage. Each factory call creates one
 * ContainerListener, which the returned filter hands out from onStart for every request it
 * handles. Requests through the same filter therefore share that listener and, for downloads, its
 * stored total. Both listeners check for thread interruption on every progress event and end the
 * transfer with ClientInterruptedException.
 */
package com.drarinex.caas.common.utils;

import com.drarinex.caas.client.common.impl.ClientInterruptedException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.filter.ClientFilter;
import com.sun.jersey.api.client.filter.ConnectionListenerFilter;
import com.sun.jersey.api.client.filter.ContainerListener;
import com.sun.jersey.api.client.filter.OnStartConnectionListener;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

public class ClientFilterUtils {

	/**
	 * @param progressFeedback may be null, but if non-null it has no timeout -- it needs to return quickly
	 * or uploading will be slow/delayed
	 */
	public static ClientFilter createUploadContainerListener(ILoggerFactory loggerFactory, final ProgressFeedback progressFeedback, final long totalUploadBytes) {
		// Upload percentages use the totalUploadBytes passed to the factory, because the listener
		// is given no total of its own.
		ContainerListener listener = new ContainerListener() {
			@SuppressWarnings("hiding")
			private final Logger logger = loggerFactory.getLogger(getClass().getName());

			@Override
			public void onSent(long delta, long bytes) {
				// Thread.interrupted() clears the interrupt flag while testing it; the exception
				// thrown here leaves the transfer mid-stream.
				if (Thread.interrupted()) {
					throw new ClientInterruptedException("The calling thread has been interrupted", null);
				}
				int percentComplete = getPercentCompleted(totalUploadBytes, bytes);
				if (null!=progressFeedback) {
					progressFeedback.onProgress(delta, bytes, percentComplete);
				}
			}

			@Override
			public void onFinish() {
				logger.debug("Upload complete");
				if (null!=progressFeedback) {
					progressFeedback.onFinished();
				}
			}};
		return new ConnectionListenerFilter(new OnStartConnectionListener() {
			@Override
			public ContainerListener onStart(ClientRequest cr) {
				// For uploads the start is reported when the connection opens, since the total is
				// already known from the argument.
				if (null!=progressFeedback) {
					progressFeedback.onStarted(totalUploadBytes);
				}
				return listener;
			}});
	}

	/**
	 * @param progressFeedback may be null, but if non-null it has no timeout -- it needs to return quickly
	 * or downloading will be slow/delayed
	 */
	public static ClientFilter createDownloadContainerListener(ILoggerFactory loggerFactory, final ProgressFeedback progressFeedback) {
		ContainerListener listener = new ContainerListener() {
			@SuppressWarnings("hiding")
			private final Logger logger = loggerFactory.getLogger(getClass().getName());
			private long totalBytes;

			@Override
			public void onReceiveStart(long totalBytes) {
				// The total is kept in a field so later onReceived calls can compute percentages;
				// it is overwritten at each download start.
				this.totalBytes = totalBytes;
				logger.debug(String.format("Download started, totalBytes:%d", totalBytes));
				if (null!=progressFeedback) {
					progressFeedback.onStarted(totalBytes);
				}
			}

			@Override
			public void onReceived(long delta, long bytes) {
				if (Thread.interrupted()) {
					throw new ClientInterruptedException("The calling thread has been interrupted", null);
				}
				int percentComplete = getPercentCompleted(totalBytes, bytes);
				if (null!=progressFeedback) {
					progressFeedback.onProgress(delta, bytes, percentComplete);
				}
			}

			@Override
			public void onFinish() {
				logger.debug(String.format("Download complete"));
				if (null!=progressFeedback) {
					progressFeedback.onFinished();
				}
			}};
		return new ConnectionListenerFilter(new OnStartConnectionListener() {
			@Override
			public ContainerListener onStart(ClientRequest cr) {
				return listener;
			}});
	}
	
	/**
	 * A total of zero or less gives 0 instead of a division by it. Otherwise completed/total*100
	 * is rounded in float, e.g. 1 of 3 gives 33.3 → 33, and 2 of 3 gives 66.7 → 67.
	 */
	private static int getPercentCompleted(long total, long completed) {
		return 0>=total?0:Math.round((1f*completed/(1f*total))*100);
	}
}
