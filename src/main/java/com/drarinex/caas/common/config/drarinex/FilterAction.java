package com.drarinex.caas.common.config.drarinex;

import com.drarinex.caas.common.annotations.validation.ValidRegex;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.SafeHtml;

/**
 * A FilterAction defines a set of conditions for an issue that must be met in order for a fetched 
 * issue to be removed during fetching.
 */
public class FilterAction {

    /**
     * Hibernate's Length treats null as valid, so both fields are optional. When present, each
     * holds 1 to 32767 characters, and filePath must also compile as a regex.
     */
    @JsonProperty
    @SafeHtml
    @ValidRegex
    @Length(min=1,max=Short.MAX_VALUE)
    private String filePath;
    
    @JsonProperty
    @SafeHtml
    @Length(min=1,max=Short.MAX_VALUE)
    private String issueType;
    
    public String getFilePath() {
        return filePath;
    }
    
    public String getIssueType() {
        return issueType;
    }

}
