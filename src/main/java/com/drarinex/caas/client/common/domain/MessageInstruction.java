package com.drarinex.caas.client.common.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A message from the server to show to the user.
 */
public class MessageInstruction extends Instruction {

    /** The level at which a message is shown. */
    public enum MessageType {
        INFO, WARNING, ERROR
    }

    @JsonProperty
    private MessageType messageType;

    @JsonProperty
    private String message;

    /**
     * Used by the mapper.
     */
    protected MessageInstruction() {
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public String getMessage() {
        return message;
    }
}
