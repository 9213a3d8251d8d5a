package com.drarinex.caas.common.utils.jsonapi;

import com.fasterxml.jackson.databind.cfg.ConfigFeature;

public enum JsonAPIDeserializationFeature implements ConfigFeature {

    /**
     * If a property is expected to be deserialized as a reference (id) but contains an expanded object instead, fail fast. This is not semantically sound as "id" and "expanded" objects
     * are different according to JSONApi, so we should treat them differently.
     */
    FAIL_ON_DESERIALIZATION_OF_EXPANDED_REFERENCES(false);

    private final boolean defaultState;

    JsonAPIDeserializationFeature(boolean defaultState) {

        this.defaultState = defaultState;
    }

    @Override
    public boolean enabledByDefault() {
        return defaultState;
    }

    @Override
    public int getMask() {
        return 1 << ordinal();
    }

}
