package com.drarinex.caas.common.config.drarinex;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/**
 * This class represents a configuration for the Drarinex Analysis SaaS service.
 */
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, property="configurationVersion", defaultImpl=ConfigurationV1.class)
@JsonSubTypes({
    // Documents with configurationVersion "1" map to ConfigurationV1. Documents that lack
    // configurationVersion also map to ConfigurationV1 through defaultImpl. A new version needs a
    // new name here.
    @JsonSubTypes.Type(name="1", value=ConfigurationV1.class)
})
public interface Configuration {

    /**
     * Get the settings that affect the analysis run on the CAS server.
     */
    AnalysisSettings getAnalysisSettings();
    
    /**
     * Get the list of triage actions, if any, defined in the configuration.
     */
    List<TriageAction> getTriage();

    /**
     * Get the list of filter actions, if any, defined in the configuration.
     */
    List<FilterAction> getFilters();
    
    /**
     * Get the name of the Drarinex stream associated with the builds to which this configuration
     * applies. If the stream is not specified, this method returns null.
     */
    String getStream();

    /**
     * Get the name/value pairs to be passed to the CAS server as properties associated with the
     * CAS job. If no job properties are defined in the configuration, this method returns null.
     */
    JobProperties getJobProperties();

    /**
     * Merge the current configuration instance with the specified based on the rules defined
     * by the specific implementation (e.g. {@link ConfigurationV1#mergedWith(Configuration)}).
     */
    Configuration mergedWith(Configuration other) throws MergeFailedException;

}
