/*
 * Writes each log message to standard error as one line tagged with its level, the current date
 * and the calling thread's name. The throwable variants first log the exception's localized
 * message at their level, then print its stack trace to the same stream.
 */
package com.drarinex.caas.common.impl;

import com.drarinex.caas.common.Logger;

import java.util.Date;

public class ConsoleLogger implements Logger {

	@Override
	public void info(String description) {
		helpLog("INFO", description);
	}

	@Override
	public void warning(String description) {
		helpLog("WARNING", description);
	}

	@Override
	public void error(String message) {
		helpLog("ERROR", message);
	}

	@Override
	public void error(Throwable exc) {
		error(exc.getLocalizedMessage());
		exc.printStackTrace(System.err);
	}

	@Override
	public void debug(String message) {
		helpLog("DEBUG", message);
	}

	@Override
	public void debug(Throwable exc) {
		debug(exc.getLocalizedMessage());
		exc.printStackTrace(System.err);
	}

	/**
	 * Shared formatter for all levels, e.g. info("x") on thread main prints "[INFO]
	 * [<Date.toString()>] [Thread main] x", and a null description prints as "null".
	 */
	protected void helpLog(String type, String description) {
		System.err.println(String.format("[%s] [%s] [Thread %s] %s", type, (new Date().toString()),
				Thread.currentThread().getName(), description));
	}
}
