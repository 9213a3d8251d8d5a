package com.drarinex.caas.client.common.commandline;

/**
 * Interface representing {@code error()} for handling possible {@code Exception} errors.
 * @param <T> Class for exception handled by this implementation
 */
public interface ErrorHandler<T extends Exception> {

	/**
	 * handle {@code Exception} as needed.
	 * @param error {@code Exception} to be handled
	 * @throws Exception to be handled at higher level, if needed
	 */
	void error(T error) throws Exception;
}
