package com.drarinex.caas.client.common.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * What the client reports to the server's logging endpoint about a failure: the client, its build tool and the
 * exception.
 */
public class ClientLoggerMetadata {

    @JsonProperty
    private final String clientID;

    @JsonProperty
    private final String buildTool;

    @JsonProperty
    private final String exceptionClass;

    @JsonProperty
    private final String message;

    @JsonProperty
    private final String stackTrace;

    public ClientLoggerMetadata(String clientID, String buildTool, String exceptionClass, String message,
                                String stackTrace) {
        this.clientID = clientID;
        this.buildTool = buildTool;
        this.exceptionClass = exceptionClass;
        this.message = message;
        this.stackTrace = stackTrace;
    }
}
