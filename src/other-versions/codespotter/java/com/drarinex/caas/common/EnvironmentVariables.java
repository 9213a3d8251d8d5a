package com.drarinex.caas.common;

/**
 * Methods for interacting with environment variables
 *
 */
@SuppressWarnings("UnusedDeclaration")
public interface EnvironmentVariables {

    /**
     * @param variableName - name of environment variable
     *                     you wish to read.
     * @return the value of the environment variable (or null)
     */
	String getString(String variableName);
}
