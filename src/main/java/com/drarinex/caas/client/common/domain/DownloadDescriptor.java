package com.drarinex.caas.client.common.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Where to download a file from (a pre-signed URL), and the version of what it holds.
 */
public class DownloadDescriptor {

    @JsonProperty
    private String url;

    @JsonProperty
    private String version;

    /**
     * Used by the mapper.
     */
    protected DownloadDescriptor() {
    }

    public String getUrl() {
        return url;
    }

    /**
     * @return the version of the file, e.g. of the tools bundle. May be null.
     */
    public String getVersion() {
        return version;
    }
}
