package com.drarinex.caas.common.impl;

import com.drarinex.caas.common.EnvironmentVariables;

/**
 * Implementation of {@link EnvironmentVariables} based on {@link System#getenv(String)}.
 * 
 */
public class EnvironmentVariablesImpl implements EnvironmentVariables {

	@Override
	public String getString(final String environmentVariableName) {
		return System.getenv(environmentVariableName);
	}

}
