/*
 * Holds one version-1 configuration document: optional analysis settings plus lists of triage and
 * filter entries, each checked by bean validation through @Valid. Instances come from Jackson or
 * the constructors, and mergedWith builds a new configuration without changing either list it
 * reads.
 */
package com.drarinex.caas.common.config.codespotter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

/**
 * A JSON document to triage CodeSpotter issues.
 * Example:
 * {
 * triage: [
 * {action:"suppress", issueKey:"00428e37623fd77b1bb54a1942b7afd5", comment:"This Taint was cleaned because..."}
 * ]
 * }
 */
public class CodeSpotterConfigurationV1 implements CodeSpotterConfiguration {

    /**
     * NON_EMPTY leaves this key out of written JSON when the value is null or empty.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty
    @Valid
    private AnalysisSettings analysisSettings;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty
    @Valid
    private List<TriageAction> triage;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty
    @Valid
    private List<FilterAction> filters;

    @VisibleForTesting
    public CodeSpotterConfigurationV1(AnalysisSettings analysisSettings, List<TriageAction> triage, List<FilterAction> filters) {
        this.analysisSettings = analysisSettings;
        this.triage = triage;
        this.filters = filters;
    }

    /**
     * Chains to the no-argument constructor first, so both lists start as new empty ArrayLists
     * that mergedWith can append to.
     */
    public CodeSpotterConfigurationV1(AnalysisSettings analysisSettings) {
        this();
        this.analysisSettings = analysisSettings;
    }

    public CodeSpotterConfigurationV1() {
        this.triage = new ArrayList<>();
        this.filters = new ArrayList<>();
    }

    @Override
    public AnalysisSettings getAnalysisSettings() {
        return analysisSettings;
    }

    @Override
    public List<TriageAction> getTriage() {
        return triage;
    }

    @Override
    public List<FilterAction> getFilters() {
        return filters;
    }

    @Override
    public CodeSpotterConfiguration mergedWith(CodeSpotterConfiguration other) {
        if (other == null) {
            return this;
        }
        // Settings merge from this side when it has them; otherwise the other's settings are taken
        // as they are. Lists are concatenated this-first and duplicates are kept, so triage [a]
        // merged with [b] gives [a, b].
        CodeSpotterConfigurationV1 res = new CodeSpotterConfigurationV1(
                analysisSettings != null ? analysisSettings.mergedWith(other.getAnalysisSettings()) : other.getAnalysisSettings()
        );
        res.triage.addAll(getTriage());
        res.triage.addAll(other.getTriage());
        res.filters.addAll(getFilters());
        res.filters.addAll(other.getFilters());
        return res;
    }
}
