/*
 * Drains a child process's standard output and error on two background threads. Each line goes to
 * its own target stream and, when one was given, to a shared combined stream. Callers hand over
 * both process streams, call start, wait with readAll until both streams end, then call stop,
 * which resets the handler so the same instance can take new streams for the next process. The
 * started flag enforces that order: the stream setters work only while stopped, and readAll and
 * stop only while started.
 */
package com.drarinex.caas.common.exec.impl;

import com.drarinex.caas.common.utils.StringUtils;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

public class ExecuteStreamHandlerImpl implements ExecuteStreamHandler {
    private final Logger logger;
    private final OutputStream stdout;
    private final OutputStream stderr;
    private final OutputStream combinedOutput;

    // To prevent concurrent writes from stdout and stderr onto the combined output.
    private Object combinedOutputLock = new Object();

    private InputStream inputStream;
    private InputStream errorStream;
    private Thread inputDrainerThread;
    private Thread errorDrainerThread;
    private boolean started = false;

    /**
     * stdout and stderr are required; combinedOutputStream may be null, in which case lines go
     * only to their own stream.
     */
    public ExecuteStreamHandlerImpl(ILoggerFactory loggerFactory,
                                    OutputStream stdout,
                                    OutputStream stderr,
                                    OutputStream combinedOutputStream) {
        Preconditions.checkNotNull(loggerFactory, "loggerFactory");
        Preconditions.checkNotNull(stdout, "stdout");
        Preconditions.checkNotNull(stderr, "stderr");

        this.logger = loggerFactory.getLogger(getClass().getName());

        this.stdout = stdout;
        this.stderr = stderr;
        this.combinedOutput = combinedOutputStream;
    }

    /**
     * Hands over the reference to the output stream of the subprocess.
     *
     * @param inputStream the <code>InputStream</code> where the handler can
     *                    read
     */
    @Override
    public void setProcessInputStream(InputStream inputStream) {
        if (started) {
            throw new IllegalStateException("setProcessInputStream cannot be called after stream handler already started");
        }

        Preconditions.checkNotNull(inputStream, "inputStream");
        this.inputStream = inputStream;
    }

    /**
     * Hands over the reference to the error stream of the subprocess.
     *
     * @param errorStream the <code>InputStream</code> where the handler
     *                    can read the standard error of the subprocess
     */
    @Override
    public void setProcessErrorStream(InputStream errorStream) {
        if (started) {
            throw new IllegalStateException("setProcessErrorStream cannot be called after stream handler already started");
        }

        Preconditions.checkNotNull(errorStream, "errorStream");
        this.errorStream = errorStream;
    }

    /**
     * Both drainer threads call this, so the lock keeps one thread's line from being mixed into
     * the other's; each call writes one whole line.
     */
    protected void writeToCombinedOutputStream(byte[] bytes) throws IOException {
        // To have a single thread own the output stream when writing out.
        synchronized (combinedOutputLock) {
            if (combinedOutput != null) {
                combinedOutput.write(bytes);
            }
        }
    }

    /**
     * Return the handler used to capture standard output.
     */
    @Override
    public OutputStream getStandardOutput() {
        return stdout;
    }

    /**
     * Return the handler used to capture standard error.
     */
    @Override
    public OutputStream getStandardError() {
        return stderr;
    }

    @Override
    public void start() {
        if (started) {
            throw new IllegalStateException("stream handler already started");
        }

        if (null == inputStream || null == errorStream) {
            throw new IllegalStateException("setProcessInputStream and setProcessErrorStream must be called prior to calling the start method");
        }

        started = true;

        // Each process stream gets its own thread, so neither pipe has to wait for the other to be
        // read.
        InputStreamDrainer inputDrainer = new InputStreamDrainer(inputStream, stdout);
        inputDrainerThread = new Thread(inputDrainer);
        inputDrainerThread.start();

        InputStreamDrainer errorDrainer = new InputStreamDrainer(errorStream, stderr);
        errorDrainerThread = new Thread(errorDrainer);
        errorDrainerThread.start();
    }

    @Override
    public void readAll() throws InterruptedException {
        if (!started) {
            throw new IllegalStateException("stream handler not started");
        }

        // Each drainer ends when its scanner reaches end of stream, so these joins return once the
        // child has closed both streams.
        inputDrainerThread.join();
        errorDrainerThread.join();
    }

    @Override
    public void stop(long timeout) throws InterruptedException {
        if (!started) {
            throw new IllegalStateException("stream handler not started");
        }

        // Clearing the flag and both streams lets the setters and start be called again for
        // another process.
        started = false;
        inputStream = null;
        errorStream = null;

        // Each drainer is interrupted and waited on for at most timeout milliseconds; a thread
        // still running after that is no longer tracked.
        inputDrainerThread.interrupt();
        inputDrainerThread.join(timeout);
        inputDrainerThread = null;

        errorDrainerThread.interrupt();
        errorDrainerThread.join(timeout);
        errorDrainerThread = null;
    }

    protected class InputStreamDrainer implements Runnable {
        private final OutputStream output;
        private final Scanner inputScanner;

        protected InputStreamDrainer(InputStream input, OutputStream output) {
            this.output = output;
            this.inputScanner = new Scanner(input, Charsets.UTF_8.name());
        }

        @Override
        public void run() {
            try {
                while (inputScanner.hasNextLine()) {
                    // Scanner strips the line terminator, so each line is re-terminated with
                    // StringUtils.S_NL and re-encoded as UTF-8. A final line without a terminator
                    // gains one, and the same bytes go to both the target and the combined stream.
                    byte[] line = String.format("%s%s", inputScanner.nextLine(), StringUtils.S_NL).getBytes(Charsets.UTF_8);
                    output.write(line);
                    writeToCombinedOutputStream(line);
                }
            } catch (IOException e) {
                logger.error(String.format("IO error when reading process output. - %s", e.getMessage()), e);
            }
        }
    }
}
