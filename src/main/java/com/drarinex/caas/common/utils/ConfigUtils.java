package com.drarinex.caas.common.utils;

import com.google.common.base.Strings;

/**
 * Utility class for dealing with configuration, with convenience methods for environment variable lookup
 */
public class ConfigUtils {

	/**
	 * @param configuredValue a value with which the caller has been configured
	 * @param environmentVariable the name of an environment variable to read (may be <code>null</code>)
	 * @param defaultValue a default value
	 * @return the first value, if non-null and non-blank, otherwise the value of the environment variable if it is set and non-blank,
	 * otherwise the default value
	 */
	public static String getProperty(String configuredValue, String environmentVariable, String defaultValue) {
		// A null name becomes an empty array, so only configuredValue and defaultValue are
		// considered.
		return getProperty(configuredValue, null==environmentVariable?new String[0]:new String[]{environmentVariable}, defaultValue);
	}

	/**
	 * @param configuredValue a value with which the caller has been configured
	 * @param environmentVariables an array of environment variable names to read
	 * @param defaultValue a default value
	 * @return the first value, if non-null and non-blank, otherwise the value of the first environment variable (in order of the array)
	 * that is set and non-blank, otherwise the default value
	 */
	public static String getProperty(String configuredValue, String[] environmentVariables, String defaultValue) {
		// Environment variables are read even when configuredValue is set. If everything else is
		// blank, defaultValue is returned as is, even when null or blank.
		return firstNonNullAndNonBlank(configuredValue, valueOfFirstNonNullAndNonEmptyEnvironmentVariable(environmentVariables), defaultValue);
	}

	/**
	 * @return the value of the first environment variable named in the given array that is non-null and non-empty, or null if none exist
	 */
	public static String valueOfFirstNonNullAndNonEmptyEnvironmentVariable(String... environmentVariableNames) {
		for (String environmentVariableName : environmentVariableNames) {
			String value = System.getenv(environmentVariableName);
			// A value that is empty after trimming counts as unset, but the untrimmed value is
			// returned.
			if (null!=value && !Strings.isNullOrEmpty(value.trim())) {
				return value;
			}
		}
		return null;
	}

	/**
	 * @return the name of the first environment variable named in the given array that is non-null and non-empty, or null if none exist
	 */
	public static String nameOfFirstNonNullAndNonEmptyEnvironmentVariable(String... environmentVariableNames) {
		for (String environmentVariableName : environmentVariableNames) {
			String value = System.getenv(environmentVariableName);
			// Same test as the value lookup, so the name and value lookups pick the same variable.
			if (null!=value && !Strings.isNullOrEmpty(value.trim())) {
				return environmentVariableName;
			}
		}
		return null;
	}

	/**
	 * @return the first non-null and non-blank String passed in
	 */
	private static String firstNonNullAndNonBlank(String... strings) {
		for (String string : strings) {
			if (null!=string && !Strings.isNullOrEmpty(string.trim())) {
				return string;
			}
		}
		// Returns null only when every argument is null or blank.
		return null;
	}
}
