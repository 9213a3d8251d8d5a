package com.drarinex.caas.client.common.impl;

import com.drarinex.caas.client.common.JobPropertyResult;
import com.drarinex.caas.client.common.JobPropertySource;
import com.drarinex.caas.client.common.domain.JobProperties;
import com.drarinex.caas.client.common.domain.Property;
import com.google.common.base.Preconditions;

/**
 * Supplies a fixed set of job properties given at construction.
 */
public class BuiltinJobPropertySource implements JobPropertySource {

    private JobProperties jobProperties;

    /**
     * Creates and instance of this class which will gather job properties from the given job properties.
     *
     * @param jobProperties The dictionary containing the built-in job properties.
     * @throws java.lang.NullPointerException if <b>jobProperties</b> is <b>null</b>.
     */
    public BuiltinJobPropertySource(JobProperties jobProperties) {
        // Allow jobproperties to be empty
        this.jobProperties = Preconditions.checkNotNull(jobProperties);
    }

    /**
     * @return The job properties that were provided to the constructor as its sole argument.
     */
    @Override
    public JobPropertyResult sourceJobProperties() {
        return new JobPropertyResult(jobProperties);
    }

    /**
     * @return A user friendly description of the built-in job properties.
     */
    @Override
    public String getUserFriendlyDescription() {
        // Joins keys with commas and drops the trailing comma. Keys "a" and "b" give "Built-in job
        // properties: a,b". No properties give "Built-in job properties: ".
        StringBuffer sb = new StringBuffer();
        for (Property property : jobProperties) {
            sb.append(property.getKey());
            sb.append(',');
        }
        if (sb.length() > 0)
            sb.deleteCharAt(sb.length() - 1);
        return String.format("Built-in job properties: %s", sb.toString());
    }
}
