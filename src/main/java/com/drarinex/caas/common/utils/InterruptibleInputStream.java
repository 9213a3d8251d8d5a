package com.drarinex.caas.common.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * A stream whose reads fail with an {@link InterruptedIOException} once the reading thread has
 * been interrupted, so that a transfer reading from it stops. The thread stays interrupted.
 */
public class InterruptibleInputStream extends FilterInputStream {

	public InterruptibleInputStream(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		checkInterrupted();
		return super.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		checkInterrupted();
		return super.read(b, off, len);
	}

	private static void checkInterrupted() throws InterruptedIOException {
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedIOException("The reading thread has been interrupted");
		}
	}
}
