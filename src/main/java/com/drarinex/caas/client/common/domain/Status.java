package com.drarinex.caas.client.common.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The server status returned for a client type and version: the instructions the client must follow
 * before it goes on.
 */
public class Status {

    @JsonProperty
    private List<Instruction> instructions;

    /**
     * Used by the mapper.
     */
    protected Status() {
    }

    /**
     * @return the instructions in the order the server gave them. May be null.
     */
    public List<Instruction> getInstructions() {
        return instructions;
    }
}
