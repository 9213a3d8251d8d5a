/*
 * Keeps deserialization feature flags as an immutable bitmask, with one bit per feature taken from
 * its mask. with and without build a new config only when the bits actually change and otherwise
 * return this same instance; isEnabled tests the feature's bit.
 */
package com.drarinex.caas.common.utils.jsonapi;

import java.io.Serializable;

/**
 * Similar implementation to Jackson's DeserializationConfig
 *
 */
public class JsonAPIDeserializationConfig implements Serializable {
    private static final long serialVersionUID = -7901709451705478998L;

    private final int deserializationFeatures;

    /**
     * Starts with every bit clear, so each feature is disabled here whatever its enabledByDefault
     * says.
     */
    public JsonAPIDeserializationConfig() {
        deserializationFeatures = 0;
    }

    protected JsonAPIDeserializationConfig(int deserializationFeatures) {
        this.deserializationFeatures = deserializationFeatures;
    }

    public JsonAPIDeserializationConfig with(JsonAPIDeserializationFeature feature) {
        int newDeserializationFeatures = deserializationFeatures | feature.getMask();
        // Example: with mask 1 already set, 1 | 1 equals 1, so this instance is reused rather than
        // copied.
        if (newDeserializationFeatures == deserializationFeatures) {
            return this;
        }

        return new JsonAPIDeserializationConfig(newDeserializationFeatures);
    }

    public JsonAPIDeserializationConfig without(JsonAPIDeserializationFeature feature) {

        int newDeserializationFeatures = deserializationFeatures & ~feature.getMask();
        if (newDeserializationFeatures == deserializationFeatures) {
            return this;
        }

        return new JsonAPIDeserializationConfig(newDeserializationFeatures);
    }

    public boolean isEnabled(JsonAPIDeserializationFeature feature) {
        return (deserializationFeatures & feature.getMask()) != 0;
    }

}
