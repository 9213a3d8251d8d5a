package com.drarinex.caas.common.exec.impl;

import java.io.InputStream;
import java.io.OutputStream;

///////////////////////////////////////////////////////////////////////////
///
/// Handles the stdout and stderr streams of the subprocess.
/// The streams of the subprocesses are handed over to the implementors of this
/// interface.
///
///////////////////////////////////////////////////////////////////////////
public interface ExecuteStreamHandler {
	
	/**
	* Hands over the reference to the output stream of the subprocess.
	* @param inputStream the <code>InputStream</code> where the handler can read
	*           the standard output of the subprocess.
	*/
	void setProcessInputStream(InputStream inputStream);
	
	/**
	* Hands over the reference to the error stream of the subprocess.
	* @param errorStream the <code>InputStream</code> where the handler can read
	*           the standard error of the subprocess.
	*/
	void setProcessErrorStream(InputStream errorStream);

	/**
	* Return the handler used to capture standard output.
	*/
	OutputStream getStandardOutput();

	/**
	* Return the handler used to capture standard error.
	*/
	OutputStream getStandardError();

	/**
	* Start handling the streams of the subprocess.
	*/
	void start();

	/**
	 * Blocks until both process streams reach end of input. It is valid only after start.
	 */
	void readAll() throws InterruptedException;

	/**
	 * Ends handling and waits at most timeout milliseconds for each stream's handler to finish.
	 */
	void stop(long timeout) throws InterruptedException;
}
