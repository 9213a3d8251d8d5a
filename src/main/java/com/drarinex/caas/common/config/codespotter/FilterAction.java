/*
 * Holds one filter entry, a file path and an issue type, filled only by Jackson because there are
 * no setters or constructors; validation limits each string to 1 to 32767 characters.
 */
package com.drarinex.caas.common.config.codespotter;

import com.drarinex.caas.common.annotations.validation.ValidRegex;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.SafeHtml;

public class FilterAction {

    @JsonProperty
    @SafeHtml
    @ValidRegex
    @Length(min = 1, max = Short.MAX_VALUE)
    private String filePath;

    @JsonProperty
    @SafeHtml
    @Length(min = 1, max = Short.MAX_VALUE)
    private String issueType;

    public String getFilePath() {
        return filePath;
    }

    public String getIssueType() {
        return issueType;
    }

}
