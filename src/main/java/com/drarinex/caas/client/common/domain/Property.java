package com.drarinex.caas.client.common.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One job property: a key and its value.
 */
public class Property {

    @JsonProperty
    private String key;

    @JsonProperty
    private String value;

    /**
     * Used by the mapper.
     */
    protected Property() {
    }

    public Property(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
