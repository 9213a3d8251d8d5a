package com.drarinex.caas.client.common.domain;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

/**
 * A stream: the named series of analysis jobs a job is assigned to. The server gives its id; other
 * objects refer to it by that id.
 */
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
public class Stream {

    @JsonProperty
    private String id;

    @JsonProperty
    private String name;

    /**
     * Used by the mapper.
     */
    protected Stream() {
    }

    /**
     * A new stream, not yet created on the server, so without an id.
     */
    public Stream(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
