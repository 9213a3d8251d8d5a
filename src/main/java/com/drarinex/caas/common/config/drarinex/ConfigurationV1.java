/*
 * Holds one version-1 configuration as Jackson reads it and merges two configurations into a new
 * one. mergedWith combines each part by its own rule. Analysis settings and job properties
 * delegate to their own mergedWith when this side has a value, and otherwise take the other
 * side's. The stream must match when both sides set it, and the triage and filter lists are
 * concatenated with this side first. Fields are null when absent, except the two lists, which the
 * no-argument constructor starts empty.
 */
package com.drarinex.caas.common.config.drarinex;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

/**
 * Version 1 of the configuration, holding analysis settings, triage actions, filter actions, the stream
 * name and job properties.
 */
public class ConfigurationV1 implements Configuration {
    
    @JsonInclude(value=JsonInclude.Include.NON_EMPTY)
    @JsonProperty
    @Valid
    private AnalysisSettings analysisSettings;
    
    @JsonInclude(value=JsonInclude.Include.NON_EMPTY)
    @JsonProperty
    @Valid
    private List<TriageAction> triage;

    @JsonInclude(value=JsonInclude.Include.NON_EMPTY)
    @JsonProperty
    @Valid
    private List<FilterAction> filters;
    
    @JsonInclude(value=JsonInclude.Include.NON_EMPTY)
    @JsonProperty
    @Valid
    private String stream;
    
    @JsonInclude(value=JsonInclude.Include.NON_EMPTY)
    @JsonProperty
    @Valid
    private JobProperties jobProperties;

    /**
     * Keeps the lists as passed, without copying them; mergedWith calls getTriage and getFilters
     * on both sides and appends their contents.
     */
    @VisibleForTesting
    public ConfigurationV1(
            AnalysisSettings analysisSettings,
            List<TriageAction> triage, 
            List<FilterAction> filters, 
            String stream, 
            JobProperties jobProperties
        ) {
        this.analysisSettings = analysisSettings;
        this.triage = triage;
        this.filters = filters;
        this.stream = stream;
        this.jobProperties = jobProperties;
    }
    
    public ConfigurationV1(
            AnalysisSettings analysisSettings,
            String stream,
            JobProperties jobProperties
        ) {
        // Runs the no-argument constructor first, so that triage and filters start as empty lists
        // that mergedWith can append to.
        this();
        
        this.analysisSettings = analysisSettings;
        this.stream = stream;
        this.jobProperties = jobProperties;
    }
    
    public ConfigurationV1() {
        triage = new ArrayList<TriageAction>();
        filters = new ArrayList<FilterAction>();
    }

    /**
     * Get the settings that affect the analysis run on the CAS server.
     */
    @Override
    public AnalysisSettings getAnalysisSettings() {
        return analysisSettings;
    }
    
    /**
     * @return The list of triage actions, if any, defined in the configuration.
     */
    @Override
    public List<TriageAction> getTriage() {
        return triage;
    }
    
    /**
     * @return The list of filter actions, if any, defined in the configuration.
     */
    @Override
    public List<FilterAction> getFilters() {
        return filters;
    }
    
    @Override
    public String getStream() {
        return stream;
    }
    
    @Override
    public JobProperties getJobProperties() {
        return jobProperties;
    }
    
    // Accepts and ignores the property so that configurations defining it still deserialize.
    public void setCodeSpotterConfigurationVersion(String codeSpotterConfigurationVersion) {
    }
    
    @Override
    public Configuration mergedWith(Configuration other) throws MergeFailedException {
        // Returns this same instance, not a copy.
        if (other == null) {
            return this;
        }
        
        // With no settings on this side, the other side's object is used as is; otherwise
        // AnalysisSettings.mergedWith yields true when either side disables FindBugs.
        AnalysisSettings mergedAnalysisSettings = 
                analysisSettings != null ? analysisSettings.mergedWith(other.getAnalysisSettings()) : other.getAnalysisSettings();
        
        String mergedStream = mergeStreams(stream, other.getStream());
        
        // JobProperties.mergedWith adds into this configuration's own map and returns it, so
        // merging changes this instance's job properties, and it throws MergeFailedException on a
        // value conflict.
        JobProperties mergedJobProperties = 
                jobProperties != null ? (jobProperties.mergedWith(other.getJobProperties())) : other.getJobProperties();
        
        ConfigurationV1 res = new ConfigurationV1(mergedAnalysisSettings, mergedStream, mergedJobProperties);
        
        // Concatenation keeps duplicates: triage [A] merged with [A, B] gives [A, A, B].
        res.triage.addAll(getTriage());
        res.triage.addAll(other.getTriage());
        
        res.filters.addAll(getFilters());
        res.filters.addAll(other.getFilters());
        
        return res;
    }
    
    /**
     * Returns whichever stream is set and accepts equal streams, using an exact, case-sensitive
     * comparison. For example, "main" with null gives "main", and "main" with "dev" throws.
     */
    private static String mergeStreams(String thisStream, String otherStream) throws MergeFailedException {
        if (null == thisStream && null == otherStream) {
            return null;
        }
        
        if (null == thisStream) {
            return otherStream;
        }
        
        if (null == otherStream) {
            return thisStream;
        }
        
        if (!thisStream.equals(otherStream)) {
            throw new MergeFailedException(
                    String.format("The stream '%s' in this configuration instance is not equal to the stream specified " +
                            "for the other configuration instance '%s' and so the configuration instances cannot be " +
                            "merged.", thisStream, otherStream));
        }
        
        return thisStream;
    }
    
}
