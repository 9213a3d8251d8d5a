package com.drarinex.caas.client.common;

/**
 * The result of validating a configuration file.
 */
public interface ValidationResult {

	boolean isValid();

	/**
	 * @return what is wrong, or null if valid.
	 */
	String getProblemDescription();
}
