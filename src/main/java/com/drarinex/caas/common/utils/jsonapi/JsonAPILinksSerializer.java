/*
 * Writes a Links map as a links object, each key followed by its Link written through the injected
 * link serializer, in the map's iteration order.
 */
package com.drarinex.caas.common.utils.jsonapi;

import com.drarinex.caas.common.utils.jsonapi.domain.Link;
import com.drarinex.caas.common.utils.jsonapi.domain.Links;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

public class JsonAPILinksSerializer extends JsonSerializer<Links> implements Serializable
{
    private static final long serialVersionUID = 980031938735791864L;
    private final JsonAPILinkSerializer jsonAPILinkSerializer;

    public JsonAPILinksSerializer(final JsonAPILinkSerializer jsonAPILinkSerializer) {
        this.jsonAPILinkSerializer = jsonAPILinkSerializer;
    }

    @Override
    public void serialize(final Links value,
                          final JsonGenerator jgen,
                          final SerializerProvider provider) throws IOException, JsonProcessingException {

        // The property name is written here, so the caller must be inside an object and must not
        // have written a name for this value already.
        jgen.writeFieldName("links");
        jgen.writeStartObject();

        for (Map.Entry<String, Link> entry : value.entrySet()) {

            jgen.writeFieldName(entry.getKey());
            jsonAPILinkSerializer.serialize(entry.getValue(), jgen, provider);

        }

        jgen.writeEndObject();

    }

}
