package com.drarinex.caas.common.utils.jsonapi;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.JsonGeneratorDelegate;

/**
 * A generator that writes through another one and carries the JSON API serialization context,
 * which the JSON API serializers and filter read and update while writing.
 */
public class JsonAPIJsonGenerator extends JsonGeneratorDelegate {

	private JsonAPISerializationContext context;

	public JsonAPIJsonGenerator(JsonGenerator jsonGenerator) {
		super(jsonGenerator);
	}

	public JsonAPISerializationContext getContext() {
		return context;
	}

	public void setContext(JsonAPISerializationContext context) {
		this.context = context;
	}
}
