package com.drarinex.caas.common.utils.jsonapi;

import com.drarinex.caas.common.utils.jsonapi.domain.Link;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.io.Serializable;

/**
 * Writes a link as an object of its string fields, {@code href} and {@code type}; the
 * counterpart of {@link JsonAPILinkDeserializer}, which reads only string fields, so absent
 * (null) fields are left out.
 */
public class JsonAPILinkSerializer extends JsonSerializer<Link> implements Serializable
{
    private static final long serialVersionUID = -3164528376154021147L;

    @Override
    public void serialize(final Link value,
                          final JsonGenerator jgen,
                          final SerializerProvider provider) throws IOException, JsonProcessingException {
        jgen.writeStartObject();
        if (null != value.getHref()) {
            jgen.writeStringField("href", value.getHref());
        }
        if (null != value.getType()) {
            jgen.writeStringField("type", value.getType());
        }
        jgen.writeEndObject();
    }

}
