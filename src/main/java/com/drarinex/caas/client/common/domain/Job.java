package com.drarinex.caas.client.common.domain;

import com.drarinex.caas.common.domain.RoleAssumerS3UploadDescriptor;
import com.fasterxml.jackson.annotation.JsonIdentityReference;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An analysis job. The client posts a new job, uploads the intermediate directory through the
 * upload descriptor the server returns, and then puts the job back queued (or failed).
 */
public class Job {

    /** Given by the server. */
    @JsonProperty
    private String id;

    /** The stream the job is assigned to, written as its id. Null for the "Unsorted" stream. */
    @JsonProperty
    @JsonIdentityReference(alwaysAsId = true)
    private Stream stream;

    @JsonProperty
    private JobStatus status;

    @JsonProperty
    private JobProperties jobProperties;

    @JsonProperty
    private JobBuildInfo buildInfo;

    /** The Base64 MD5 of the uploaded intermediate directory zip. */
    @JsonProperty
    private String intermediateDirectoryMD5;

    /** Where to upload the intermediate directory zip. Given by the server. */
    @JsonProperty
    private RoleAssumerS3UploadDescriptor intermediateDirectoryUploadDescriptor;

    @JsonProperty
    private JobFailureInfo failureInfo;

    /**
     * Used by the mapper.
     */
    protected Job() {
    }

    /**
     * A new job with no status.
     *
     * @param stream the stream, or null for none.
     * @param jobProperties the job properties. May be null.
     * @param buildInfo what the emit produced, or null if it did not run.
     */
    public Job(Stream stream, JobProperties jobProperties, JobBuildInfo buildInfo) {
        this.stream = stream;
        this.jobProperties = jobProperties;
        this.buildInfo = buildInfo;
    }

    public String getId() {
        return id;
    }

    /**
     * @return the status, or null for a job never queued or failed.
     */
    public JobStatus getStatus() {
        return status;
    }

    public void setIntermediateDirectoryMD5(String intermediateDirectoryMD5) {
        this.intermediateDirectoryMD5 = intermediateDirectoryMD5;
    }

    public RoleAssumerS3UploadDescriptor getIntermediateDirectoryUploadDescriptor() {
        return intermediateDirectoryUploadDescriptor;
    }

    public JobFailureInfo getFailureInfo() {
        return failureInfo;
    }

    /**
     * Marks the job queued for analysis.
     */
    public void queue() {
        status = new JobStatus(JobStatus.State.QUEUED, 0);
    }

    /**
     * Marks the job failed for the given reason.
     */
    public void fail(JobFailureInfo failureInfo) {
        this.failureInfo = failureInfo;
        status = new JobStatus(JobStatus.State.FAILED, 0);
    }
}
