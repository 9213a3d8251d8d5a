/*
 * Logging contract with four levels; error and debug also accept a throwable.
 */
package com.drarinex.caas.common;

public interface Logger {

	void info(String description);

	void warning(String description);

	void error(String message);

	void error(Throwable exc);

	void debug(String message);

	void debug(Throwable exc);
}
