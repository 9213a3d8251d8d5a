package com.drarinex.caas.common.impl;

import com.drarinex.caas.common.EnvironmentVariables;
import com.drarinex.caas.common.utils.ConfigUtils;

/**
 * Default implementation based off ConfigUtils
 */
public class EnvironmentVariablesImpl implements EnvironmentVariables {
    @Override
    public String getValue(String... environmentVariables) {
        return ConfigUtils
                .valueOfFirstNonNullAndNonEmptyEnvironmentVariable(
                        environmentVariables
                );
    }

    @Override
    public String getName(String... environmentVariables) {
        return ConfigUtils
                .nameOfFirstNonNullAndNonEmptyEnvironmentVariable(
                        environmentVariables
                );
    }
}
