package com.drarinex.caas.client.common.impl;

import com.drarinex.caas.client.common.JobPropertyResult;
import com.drarinex.caas.client.common.JobPropertySource;
import com.drarinex.caas.client.common.domain.JobProperties;
import com.drarinex.caas.client.common.domain.Property;
import com.drarinex.caas.common.config.drarinex.Configuration;
import com.drarinex.caas.common.config.drarinex.JobPropertyValue;

import java.util.Map;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * A class that provides job properties defined in the configuration.
 */
public class ConfiguredJobPropertySource implements JobPropertySource {

    private final Logger logger;

    private final Configuration configuration;

    /**
     * Creates a new instance of this class.
     *
     * @param loggerFactory The logger factory to use for logging. Cannot be <b>null</b>.
     * @param configuration The configuration obtained from a configuration source. This can be <b>null</b>, in which case no jobs
     * properties will be returned.
     * @throws NullPointerException Thrown if <i>loggerFactory</i> arguments is <b>null</b>.
     */
    public ConfiguredJobPropertySource(ILoggerFactory loggerFactory, Configuration configuration) {
        // The configuration is not checked, and null means no properties.
        logger = loggerFactory.getLogger(getClass().getName());
        this.configuration = configuration;
    }

    /**
     * @return The job properties defined in the configuration.
     */
    @Override
    public JobPropertyResult sourceJobProperties() {
        // With no configuration, or no or empty jobProperties, the result wraps null. If entries
        // exist but all are blank, it wraps an empty JobProperties instead.
        JobPropertyResult jobPropertyResult = null;

        JobProperties jobProperties = new JobProperties();
        final com.drarinex.caas.common.config.drarinex.JobProperties configuredJobProperties =
                null == configuration ? null : configuration.getJobProperties();
        if (null != configuredJobProperties && !configuredJobProperties.isEmpty()) {
            logger.info("The following job properties specified via configuration will be submitted with the job:");
            for (Map.Entry<String, JobPropertyValue> entry : configuredJobProperties.entrySet()) {
                final String jobPropertyName = entry.getKey();
                final JobPropertyValue jobPropertyValue = entry.getValue();
                final String value = jobPropertyValue.getValue();
                // Whitespace-only values such as "  " are dropped with a warning. Other values are
                // added untrimmed.
                if (null == value || value.trim().isEmpty()) {
                    logger.warn(String.format(
                        "The job property '%s' specified via configuration will be ignored because it's value is null or consists solely of whitespace.",
                        jobPropertyName));
                } else {
                    jobProperties.add(new Property(jobPropertyName, value));
                    // Property values are written to the info log as given.
                    logger.info(String.format("    %s: %s", jobPropertyName, value));
                }
            }

            jobPropertyResult = new JobPropertyResult(jobProperties);
        } else {
            jobPropertyResult = new JobPropertyResult(null);
        }

        return jobPropertyResult;
    }

    /**
     * @return A user friendly description of the how job properties are gathered by this class.
     */
    @Override
    public String getUserFriendlyDescription() {
        return "Job properties specified in the configuration using a \"jobProperties\" entry";
    }
}
