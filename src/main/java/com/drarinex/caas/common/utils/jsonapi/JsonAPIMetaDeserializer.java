/*
 * Jackson deserializer for MetaData that ignores the parser's content and yields null for every
 * meta value it is asked to read, so no MetaData is ever built from JSON here.
 */
package com.drarinex.caas.common.utils.jsonapi;

import com.drarinex.caas.common.utils.jsonapi.domain.MetaData;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class JsonAPIMetaDeserializer extends JsonDeserializer<MetaData>
{

	@Override
	public MetaData 
	deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException 
	{
		return null;
	}

}
