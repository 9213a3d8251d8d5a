/*
 * Represents a suppress triage entry: an issue key and an optional comment, built by Jackson
 * through the no-argument constructor or directly through the two-argument one.
 */
package com.drarinex.caas.common.config.codespotter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotBlank;
import org.hibernate.validator.constraints.SafeHtml;

/**
 * TriageActionSuppress is an implementation of TriageAction for a suppression entry.
 * Example:
 * { "issueKey":"767a9a428a940cb5314deba79c765f44", "comment": "This issue was triaged by ..." }
 */
public class TriageActionSuppress implements TriageAction {

    /**
     * Validation requires exactly 32 hexadecimal characters, upper or lower case.
     */
    @JsonProperty
    @NotBlank
    @Length(min = 32, max = 32, message = "must be an MD5 string")
    @Pattern(regexp = "[a-fA-F\\d]+", message = "must be an MD5 string")
    private String issueKey;

    @JsonProperty
    @SafeHtml
    private String comment;

    public TriageActionSuppress() {
    }

    /**
     * Only null is rejected here, with NullPointerException; the key's format is checked by bean
     * validation alone.
     */
    public TriageActionSuppress(String issueKey, String comment) {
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
