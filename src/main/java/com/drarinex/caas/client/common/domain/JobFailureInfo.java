package com.drarinex.caas.client.common.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Why a job failed on the client, sent with the job for diagnostics.
 */
public class JobFailureInfo {

    @JsonProperty
    private String summary;

    @JsonProperty
    private String message;

    @JsonProperty
    private long threadId;

    @JsonProperty
    private String threadGroup;

    @JsonProperty
    private String threadName;

    @JsonProperty
    private String exceptionText;

    @JsonProperty
    private String stackTrace;

    /** Any further text about the failure. May be null. */
    @JsonProperty
    private String additionalInfo;

    /**
     * Used by the mapper.
     */
    protected JobFailureInfo() {
    }

    public JobFailureInfo(String summary, String message, long threadId, String threadGroup, String threadName,
            String exceptionText, String stackTrace, String additionalInfo) {
        this.summary = summary;
        this.message = message;
        this.threadId = threadId;
        this.threadGroup = threadGroup;
        this.threadName = threadName;
        this.exceptionText = exceptionText;
        this.stackTrace = stackTrace;
        this.additionalInfo = additionalInfo;
    }
}
