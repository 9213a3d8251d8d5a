/*
 * Value object that Jackson serializes, holding an upload target (object key, URL, request
 * headers, bucket) together with an access key, secret key, session token and expiration. All
 * fields are final and set once by the constructor, but the headers map and Date are stored and
 * returned as passed, so callers share those objects. The root name is only used when the mapper
 * turns on root wrapping.
 */
package com.drarinex.caas.common.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.Date;
import java.util.Map;

@JsonRootName("RoleAssumerS3UploadDescriptor")
public class RoleAssumerS3UploadDescriptor {

    @JsonProperty
    private final String key;

    @JsonProperty
    private final String url;

    @JsonProperty
    private final Map<String, String> headers;

    @JsonProperty
    private final String bucket;

    @JsonProperty
    private final String awsAccessKey;

    @JsonProperty
    private final String awsSecretKey;

    @JsonProperty
    private final String sessionToken;

    @JsonProperty
    private final Date expiration;

    protected RoleAssumerS3UploadDescriptor() {
        this(null, null, null, null, null, null, null, null);
    }

    public RoleAssumerS3UploadDescriptor(String key, String url, Map<String, String> headers, String bucket,
                                         String awsAccessKey, String awsSecretKey, String sessionToken, Date expiration) {
        this.key = key;
        this.url = url;
        this.headers = headers;
        this.bucket = bucket;
        this.awsAccessKey = awsAccessKey;
        this.awsSecretKey = awsSecretKey;
        this.sessionToken = sessionToken;
        this.expiration = expiration;
    }

    public String getKey() {
        return key;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getBucket() {
        return bucket;
    }

    public String getAwsAccessKey() {
        return awsAccessKey;
    }

    public String getAwsSecretKey() {
        return awsSecretKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public Date getExpiration() {
        return expiration;
    }
}
