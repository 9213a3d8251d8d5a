/*
 * Implements EnvironmentVariables by passing each list of candidate names, in the order given, to
 * ConfigUtils, with one call returning the chosen variable's value and the other its name.
 */
package com.drarinex.caas.common.impl;

import com.drarinex.caas.common.EnvironmentVariables;
import com.drarinex.caas.common.utils.ConfigUtils;

/**
 * Default implementation based off ConfigUtils
 */
public class EnvironmentVariablesImpl implements EnvironmentVariables {
    @Override
    public String getValue(String... environmentVariableNames) {
        return ConfigUtils
                .valueOfFirstNonNullAndNonEmptyEnvironmentVariable(
                        environmentVariableNames
                );
    }

    @Override
    public String getName(String... environmentVariableNames) {
        return ConfigUtils
                .nameOfFirstNonNullAndNonEmptyEnvironmentVariable(
                        environmentVariableNames
                );
    }
}
