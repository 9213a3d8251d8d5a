/*
 * Reads a root-wrapped JSON object one member at a time. Reserved JSON API keys go to the injected
 * data deserializer, and the root-name member goes to the supplied Jackson deserializer. A fresh
 * JsonAPIDeserializationContext is stored as a context attribute before anything is read, and it
 * collects any Links found, so later code can look it up under the same attribute key. The parser
 * must start on START_OBJECT and is left on the matching END_OBJECT.
 */
package com.drarinex.caas.common.utils.jsonapi;

import com.drarinex.caas.common.utils.jsonapi.domain.Links;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.io.SerializedString;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.util.RootNameLookup;

import java.io.IOException;
import java.io.Serializable;

/**
 * Unwraps a root-wrapped JSON object while handling the JSON API top-level keys e.g. "links".
 * The members are tested in the same manner as the root name.  Reserved keys are processed
 * as JSON API objects; any other key must match the expected root name.
 */

public class JsonAPIReader implements Serializable {

	private static final long serialVersionUID = 4837999443587955490L;

	/**
	 * Handles reserved top-level members, and its result decides the branch: null is ignored,
	 * Links is kept, and any other type fails.
	 */
	private final JsonAPIDataDeserializer jsonAPIDataDeserializer;
	
	public JsonAPIReader(JsonAPIDataDeserializer jsonAPIDataDeserializer) {
		this.jsonAPIDataDeserializer = jsonAPIDataDeserializer;
	}

    public Object unwrapAndDeserialize(JsonParser jp, DeserializationContext ctxt, DeserializationConfig config,
                JavaType rootType, JsonDeserializer<Object> deser, 
                RootNameLookup rootNames) throws IOException, JsonParseException, JsonMappingException
        {
            Object value = null;
            
            JsonAPIDeserializationContext jsonAPIDeserializationContext = new JsonAPIDeserializationContext();
            // Set before any member is read so that deserializers called below can reach the same
            // context through ctxt.
            ctxt.setAttribute(JsonAPIConstants.JSON_API_DESERIALIZATION_CONTEXT_ATTR, jsonAPIDeserializationContext);
             
            if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
            	throw JsonMappingException.from(jp,
            			"Current token not START_OBJECT as expected  but " + jp.getCurrentToken());
            }
            	
           	// Moves onto the first FIELD_NAME, or straight to END_OBJECT for {}, in which case
           	// null is returned.
           	jp.nextToken();
            while (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
            	String fieldName = jp.getCurrentName();
            	// Advances to the member's value, which is where both deserializers expect to
            	// start.
            	jp.nextToken();
    
            	if (JsonAPIUtils.isReservedTopLevelKey(fieldName)) {
            		Object jsonAPIObject = jsonAPIDataDeserializer.deserialize(jp, ctxt);
            		if (null != jsonAPIObject) {
            			if (jsonAPIObject instanceof Links) {
            				jsonAPIDeserializationContext.setLinks((Links)jsonAPIObject);
            			} else {
            				throw new RuntimeException("Unknown JSON API object " + jsonAPIObject.getClass().getName());
            			}
            		}
            	} else {
            		// An explicit root name in the config wins; otherwise the name is derived from
            		// the root type.
            		String expName = config.getRootName();
            		if (expName == null) {
            			SerializedString rootName = rootNames.findRootName(rootType, config);
            			expName = rootName.getValue();
            		}
            		if (!expName.equals(fieldName)) {
            			throw JsonMappingException.from(jp, 
            					"Root name '"+fieldName+"' does not match expected ('"
            					+expName+"') for type "+rootType);
            		}
            		// If the root name appears more than once, the last value read is the one
            		// returned.
            		value = deser.deserialize(jp, ctxt);
            	}
            	
            	// Deserializers stop on the value's last token, so this step reaches the next
            	// FIELD_NAME or the closing END_OBJECT.
            	jp.nextToken();
            }
            
            if (jp.getCurrentToken() != JsonToken.END_OBJECT) {
            	throw JsonMappingException.from(jp, "Current token not END_OBJECT as expected  but " + 
                                                     jp.getCurrentToken());
            }

            return value;
        }
}
