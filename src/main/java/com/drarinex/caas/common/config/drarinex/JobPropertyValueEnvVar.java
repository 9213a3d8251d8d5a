/*
 * A job property value that names an environment variable and reads it again on each getValue
 * call. The value can therefore differ between calls, and it is null when the variable is unset.
 */
package com.drarinex.caas.common.config.drarinex;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.hibernate.validator.constraints.NotBlank;

public class JobPropertyValueEnvVar implements JobPropertyValue {
    
    @JsonProperty
    @NotBlank
    private final String env;
    
    public JobPropertyValueEnvVar(String env) {
        this.env = env;
    }

    @Override
    public String getValue() {
        return System.getenv(env);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        JobPropertyValueEnvVar otherJobPropertyValueEnvVar = (JobPropertyValueEnvVar) other;
        // Equality and hashCode use only the variable name, not the value it currently holds.
        return env.equals(otherJobPropertyValueEnvVar.env);
    }

    @Override
    public int hashCode() {
        return env.hashCode();
    }
    
}
