package com.drarinex.caas.common.utils.jsonapi;

import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.Serializable;

/**
 * Extends a Jackson {@link JsonDeserializer} and adds a distinct base type for JsonAPI data
 * deserializers.
 */
public abstract class JsonAPIDataDeserializer extends JsonDeserializer<Object>
    implements Serializable {

  private static final long serialVersionUID = 3056265384510516360L;

}
