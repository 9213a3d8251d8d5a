package com.drarinex.caas.client.common.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The state of a job on the server.
 */
public class JobStatus {

    /** The states of a job. */
    public enum State {
        QUEUED, RUNNING, COMPLETED, FAILED
    }

    @JsonProperty
    private State state;

    @JsonProperty
    private int progress;

    /**
     * Used by the mapper.
     */
    protected JobStatus() {
    }

    public JobStatus(State state, int progress) {
        this.state = state;
        this.progress = progress;
    }

    @JsonIgnore
    public boolean isFailed() {
        return State.FAILED == state;
    }
}
