/*
 * A suppress triage action holding an issue key and an optional comment. Jackson fills the fields
 * through the no-argument constructor, while code can use the two-argument one.
 */
package com.drarinex.caas.common.config.drarinex;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotBlank;
import org.hibernate.validator.constraints.SafeHtml;

/**
 * This triage action indicates that the issue defined by the issueKey should be suppressed.
 */
public class TriageActionSuppress implements TriageAction {

    /**
     * Bean validation requires exactly 32 characters, each one a hex digit in either case; 31 hex
     * characters fail the length check.
     */
    @JsonProperty
    @NotBlank
    @Length(min=32,max=32, message = "must be an MD5 string")
    @Pattern(regexp = "[a-fA-F\\d]+", message = "must be an MD5 string")
    private String issueKey;
    
    // The comment may be null.
    @JsonProperty
    @SafeHtml
    private String comment;

    /**
     * Leaves both fields null, so for Jackson-built instances only bean validation enforces the
     * issue key.
     */
    public TriageActionSuppress() {
    }
    
    public TriageActionSuppress(String issueKey, String comment) {
        // Only null is rejected here; the format of the key is checked only by bean validation.
        Preconditions.checkNotNull(issueKey);
        this.issueKey = issueKey;
        this.comment = comment;
    }
    
    @Override
    public String getIssueKey() {
        return issueKey;
    }

    @Override
    public String getComment() {
        return comment;
    }
    
}
