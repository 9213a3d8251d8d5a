package com.drarinex.caas.client.common;

/**
 * Shows the progress of an operation in steps.
 */
public interface Ticker {
	/**
	 * Called once before the first step.
	 */
	void start();

	/**
	 * Called for each step done.
	 */
	void increment();

	/**
	 * Called once when the operation is done.
	 */
	void complete();
}
