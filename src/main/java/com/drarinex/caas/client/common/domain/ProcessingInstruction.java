package com.drarinex.caas.client.common.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Tells the client whether it may go on processing.
 */
public class ProcessingInstruction extends Instruction {

    @JsonProperty
    private boolean continueProcessing;

    /**
     * Used by the mapper.
     */
    protected ProcessingInstruction() {
    }

    /**
     * @return false if the client must stop.
     */
    public boolean getContinueProcessing() {
        return continueProcessing;
    }
}
