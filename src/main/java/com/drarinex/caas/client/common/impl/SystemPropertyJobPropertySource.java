package com.drarinex.caas.client.common.impl;

import com.drarinex.caas.client.common.JobPropertyResult;
import com.drarinex.caas.client.common.JobPropertySource;
import com.drarinex.caas.client.common.domain.JobProperties;
import com.drarinex.caas.client.common.domain.Property;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Map;
import java.util.Properties;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * A job property source that gathers properties from system properties. The name of the job property is assumed to be
 * whatever appears after the configured system property prefix. Only system properties with this prefix and some
 * characters after it will be used. For example, with a prefix of "cas_job_prop_" a system property named
 * "cas_job_prop_Foo" would define a job property named "Foo".
 */
public class SystemPropertyJobPropertySource implements JobPropertySource {

    private final Logger logger;
    private final String systemPropertyPrefix;

    public SystemPropertyJobPropertySource(ILoggerFactory loggerFactory, String systemPropertyPrefix) {
        logger = loggerFactory.getLogger(getClass().getName());
        // The prefix must be non-null and non-empty; an empty prefix would match every system
        // property.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(systemPropertyPrefix));
        this.systemPropertyPrefix = systemPropertyPrefix;
    }
    
    @Override
    public JobPropertyResult sourceJobProperties() {
        JobProperties jobProperties = new JobProperties();
        
        boolean headerLogged = false;
        
        Properties properties = System.getProperties();
        // Iteration follows the order of the system Properties table, which is not defined, so job
        // properties and log lines come out in no set order.
        for (Map.Entry<Object,Object> property : properties.entrySet()) {
            String key = property.getKey().toString();
            
            // Requiring characters after the prefix skips a property named exactly the prefix,
            // which would give an empty job property name.
            if (key.startsWith(systemPropertyPrefix) && key.length() > systemPropertyPrefix.length()) {
                // The header is logged at most once, and only when a prefixed property is found,
                // so nothing is logged when none match.
                if (!headerLogged) {
                    headerLogged = true;
                    logger.info(String.format(
                            "The following job properties specified via system properties (because one or more system " +
                            "properties start with '%s') will be submitted with the job:",
                            systemPropertyPrefix)
                            );
                }
                
                String value = property.getValue().toString();
                // A value that is empty or only whitespace is dropped with a warning instead of
                // being sent as a job property.
                if (null == value || value.trim().isEmpty()) {
                    logger.warn(String.format(
                            "The job property specified by the system property '%s' will be ignored because it's " +
                            "value is null or consists solely of whitespace.",
                            key)
                            );
                } else {
                    // With prefix "cas_job_prop_", the key "cas_job_prop_Foo" gives the name
                    // "Foo"; the value is kept untrimmed.
                    String jobPropertyName = key.substring(systemPropertyPrefix.length());
                    jobProperties.add(new Property(jobPropertyName, value));
                    logger.info(String.format("    %s: %s", jobPropertyName, value));
                }
            }
        }
        
        return new JobPropertyResult(jobProperties);
    }

    @Override
    public String getUserFriendlyDescription() {
        return String.format("System properties prefixed with '%s'", systemPropertyPrefix);
    }
    
}
