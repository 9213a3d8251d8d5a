/*
 * Holds two analysis options that Jackson reads and writes, leaving out a false flag and an empty
 * jwasActivationCode, and combines two instances with mergedWith; a null other returns this same
 * instance.
 */
package com.drarinex.caas.common.config.codespotter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public class AnalysisSettings {

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonProperty
    private boolean disableFindBugs = false;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty
    private String jwasActivationCode = "";

    public AnalysisSettings() {
    }

    public AnalysisSettings(boolean disableFindBugs, String jwasActivationCode) {
        this.disableFindBugs = disableFindBugs;
        this.jwasActivationCode = jwasActivationCode;
    }

    public String getJwasActivationCode() {
        return jwasActivationCode;
    }

    public boolean isDisableFindBugs() {
        return disableFindBugs;
    }

    public AnalysisSettings mergedWith(AnalysisSettings other) {
        if (other == null) {
            return this;
        }
        // The flag is true if either side sets it, and this code wins unless it is empty, so ""
        // merged with "X" gives "X" while "A" merged with "B" keeps "A".
        return new AnalysisSettings(
                disableFindBugs || other.isDisableFindBugs(),
                jwasActivationCode.isEmpty() ? other.getJwasActivationCode() : jwasActivationCode
        );
    }
}
