/*
 * Writes a MetaData map as a JSON "meta" field whose object holds one member per entry, emitting
 * values that parse as long integers as JSON numbers and all other values as strings.
 */
package com.drarinex.caas.common.utils.jsonapi;

import com.drarinex.caas.common.utils.jsonapi.domain.MetaData;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

public class JsonAPIMetaSerializer extends JsonSerializer<MetaData> implements Serializable
{

	private static final long serialVersionUID = 2256746188878095339L;
		
	@Override
	public void 
	serialize(MetaData value, JsonGenerator jgen, SerializerProvider provider) 
	throws IOException,
	JsonProcessingException 
	{
		// Writes the field name itself, so the generator must already be inside an open object
		// when this serializer runs.
		jgen.writeFieldName("meta");
		jgen.writeStartObject();
		for (Map.Entry<String, String> entry : value.entrySet()) {
			jgen.writeFieldName(entry.getKey());
			try {
				// Example: "42" becomes 42, while "4.2", "abc" or "99999999999999999999" (past the
				// long range) throw NumberFormatException and are written as strings instead.
				jgen.writeNumber(Long.parseLong(entry.getValue()));
			}
			catch (NumberFormatException e) {
				jgen.writeString(entry.getValue());
			}
		}
		jgen.writeEndObject();	
	}

}
