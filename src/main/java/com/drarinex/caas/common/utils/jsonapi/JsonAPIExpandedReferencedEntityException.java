package com.drarinex.caas.common.utils.jsonapi;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * If JsonAPIDeserializationContext is configured to {@code FAIL_ON_DESERIALIZATION_OF_EXPANDED_REFERENCES},
 * this Exception will be thrown if an expanded referenced is detected.
 */
public class JsonAPIExpandedReferencedEntityException extends JsonProcessingException {
    private static final long serialVersionUID = -1713856266788553474L;

    private final String path;

    public JsonAPIExpandedReferencedEntityException(final String msg,
                                                    final JsonLocation loc,
                                                    final String path) {
        super(msg, loc);
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
