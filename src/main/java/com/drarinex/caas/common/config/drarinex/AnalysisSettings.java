package com.drarinex.caas.common.config.drarinex;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * This class holds settings that control which checkers get executed.
 * <p>
 * NOTE TO SUBCLASSES - IF THE DEFAULT PROPERTY VALUES ARE CHANGED, UPDATE THE CONFIGUATION JSON SCHEMA.
 */
public class AnalysisSettings {

    /**
     * With NON_DEFAULT, false is left out of the output, and only true is written.
     */
    @JsonInclude(value=JsonInclude.Include.NON_DEFAULT)
    @JsonProperty
    private boolean disableFindBugs;

    public AnalysisSettings() {
        this(false);
    }

    public AnalysisSettings(boolean disableFindBugs) {
        this.disableFindBugs = disableFindBugs;
    }

    public boolean isDisableFindBugs() {
        return disableFindBugs;
    }
    
    public AnalysisSettings mergedWith(AnalysisSettings other) {
        if (other == null) {
            return this;
        }
        
        // The merged value is true when either side sets it; a null other returns this same
        // instance.
        return new AnalysisSettings(disableFindBugs || other.isDisableFindBugs());
    }
    
}
