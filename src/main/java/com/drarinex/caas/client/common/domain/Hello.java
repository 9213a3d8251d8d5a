package com.drarinex.caas.client.common.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The server's welcome for the authenticated user.
 */
public class Hello {

    @JsonProperty
    private String userName;

    @JsonProperty
    private String userFullName;

    /**
     * Used by the mapper.
     */
    protected Hello() {
    }

    public String getUserName() {
        return userName;
    }

    /**
     * @return the user's full name. May be null or empty, then the user name is shown.
     */
    public String getUserFullName() {
        return userFullName;
    }
}
