package com.drarinex.caas.common.config.codespotter;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/**
 * An abstract base representation for any version of a CodeSpotter triage JSON document.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "codeSpotterConfigurationVersion")
@JsonSubTypes({
        @JsonSubTypes.Type(value = CodeSpotterConfigurationV1.class, name = "1")
})
public interface CodeSpotterConfiguration {
    AnalysisSettings getAnalysisSettings();

    List<TriageAction> getTriage();

    List<FilterAction> getFilters();

    CodeSpotterConfiguration mergedWith(CodeSpotterConfiguration other);
}
