/*
 * Holds an optional nested FindBugs configuration, set by constructor or setter and bound as a
 * JSON property.
 */
package com.drarinex.caas.common.config.codespotter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.Valid;

/**
 * Sub Config class for analysis setting
 */
public class AnalysisSettingsConfiguration {
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty
    @Valid
    private FindBugsConfiguration findBugs;

    public AnalysisSettingsConfiguration() {
        this(null);
    }

    public AnalysisSettingsConfiguration(FindBugsConfiguration findBugsConfiguration) {
        findBugs = findBugsConfiguration;
    }

    public FindBugsConfiguration getFindBugs() {
        return findBugs;
    }

    public void setFindBugs(FindBugsConfiguration findBugsConfiguration) {
        findBugs = findBugsConfiguration;
    }
}
