package com.drarinex.caas.client.common.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Whether this client version is compatible with the server.
 */
public class CompatibilityInstruction extends Instruction {

    /** The compatibility of the client with the server. UPGRADE_REQUIRED stops the run. */
    public enum Compatibility {
        OK, UPGRADE_ADVISED, UPGRADE_REQUIRED, UNKNOWN
    }

    @JsonProperty
    private Compatibility compatibility;

    /**
     * Used by the mapper.
     */
    protected CompatibilityInstruction() {
    }

    public Compatibility getCompatibility() {
        return compatibility;
    }
}
