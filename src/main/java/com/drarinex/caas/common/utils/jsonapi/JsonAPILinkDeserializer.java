/*
 * Reads one link object of string fields into a Link, keeping href and type and skipping any other
 * string fields; any non-string value fails the parse.
 */
package com.drarinex.caas.common.utils.jsonapi;

import com.drarinex.caas.common.utils.jsonapi.domain.Link;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class JsonAPILinkDeserializer extends JsonDeserializer<Link> {

    @Override
    public Link deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {

        String href = null;
        String type = null;

        // The caller must already have moved the parser onto the link's opening brace.
        if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
            throw JsonMappingException.from(jp, "Current token not START_OBJECT as expected (for link object) but " + jp.getCurrentToken());
        }

        // Each pass reads a field name, then its value, and the loop stops at the first non-field
        // token. A repeated href or type keeps the last value.
        while (jp.nextToken() == JsonToken.FIELD_NAME) {
            final String fieldName = jp.getCurrentName();
            if (jp.nextToken() == JsonToken.VALUE_STRING) {

                if(fieldName.equals("href")){
                    href = jp.getValueAsString();
                }

                if(fieldName.equals("type")){
                    type = jp.getValueAsString();
                }

            } else {
                // can only handle string field, fail otherwise
                throw JsonMappingException.from(jp, "Current token not VALUE_STRING as expected (while parsing link) for field " + fieldName + " but " + jp.getCurrentToken());

            }

        }

        // On success the parser rests on this END_OBJECT, so an enclosing reader can continue with
        // nextToken. A missing href or type reaches Link as null.
        if (jp.getCurrentToken() != JsonToken.END_OBJECT) {
            throw JsonMappingException.from(jp, "Current token not END_OBJECT as expected (for link object) but " + jp.getCurrentToken());
        }

        return new Link(href, type);

    }

}
