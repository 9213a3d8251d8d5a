/*
 * Reads a links object by mapping each field name to the Link that the injected link deserializer
 * parses from its value, and collects them into a Links.
 */
package com.drarinex.caas.common.utils.jsonapi;

import com.drarinex.caas.common.utils.jsonapi.domain.Link;
import com.drarinex.caas.common.utils.jsonapi.domain.Links;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class JsonAPILinksDeserializer extends JsonDeserializer<Links> {

    private final JsonAPILinkDeserializer jsonAPILinkDeserializer;

    public JsonAPILinksDeserializer(final JsonAPILinkDeserializer jsonAPILinkDeserializer) {
        this.jsonAPILinkDeserializer = jsonAPILinkDeserializer;
    }

    @Override
    public Links deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {

        final Links links = new Links();

        if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
            throw JsonMappingException.from(jp, "Current token not START_OBJECT as expected (for links object) but " + jp.getCurrentToken());
        }

        // The nested reader leaves the parser on the link's END_OBJECT, so the next nextToken
        // lands on the following field name or on this object's closing brace. An empty object
        // yields an empty Links.
        while (jp.nextToken() == JsonToken.FIELD_NAME) {
            final String linkKey = jp.getCurrentName();
            // Moves onto the value so the link deserializer sees its START_OBJECT; a non-object
            // value makes that deserializer throw.
            jp.nextToken();
            final Link link = jsonAPILinkDeserializer.deserialize(jp, ctxt);
            links.put(linkKey, link);

        }

        if (jp.getCurrentToken() != JsonToken.END_OBJECT) {
            throw JsonMappingException.from(jp, "Current token not END_OBJECT as expected (for links object) but " + jp.getCurrentToken());
        }

        return links;

    }

}
