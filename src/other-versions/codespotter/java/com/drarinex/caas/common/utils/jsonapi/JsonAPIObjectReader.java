/*
 * Keeps Jackson's fluent ObjectReader API while holding on to two JSON API collaborators, a
 * JsonAPIDeserializationConfig and a JsonAPIReader. Each reconfiguring method lets the superclass
 * build the adjusted reader, then wraps it in a new JsonAPIObjectReader built from that reader's
 * config and the same two collaborators. As a result, chained calls such as
 * withType(...).with(attrs) still yield this subclass. Root unwrapping is handed to JsonAPIReader,
 * which requires the deserialization context to be a JsonAPIDefaultDeserializationContext.
 */
package com.drarinex.caas.common.utils.jsonapi;

import com.fasterxml.jackson.core.FormatSchema;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.InjectableValues;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.cfg.ContextAttributes;
import com.fasterxml.jackson.databind.deser.DataFormatReaders;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

public class JsonAPIObjectReader extends ObjectReader {
	private static final long serialVersionUID = -3658673420196301422L;

	/**
	 * Attached to the deserialization context at unwrap time, and passed unchanged to every reader
	 * derived from this one.
	 */
	protected final JsonAPIDeserializationConfig jsonAPIDeserializationConfig;
	
	/**
	 * Shared by all readers derived from this one through the with and withType methods.
	 */
	protected final JsonAPIReader jsonAPIReader;
	
	public JsonAPIObjectReader(ObjectReader base, 
							   DeserializationConfig config, 
							   JsonAPIDeserializationConfig jsonAPIDeserializationConfig,
							   JsonAPIReader jsonAPIReader) {
		// Copies base's settings but uses config, which each override supplies as the freshly
		// built reader's own config.
		super(base, config);

		this.jsonAPIDeserializationConfig = jsonAPIDeserializationConfig;
		
		this.jsonAPIReader = jsonAPIReader;
	}
	
	@Override
	public ObjectReader with(InjectableValues injectableValues) {
		// The superclass applies the change, and the result is rewrapped so the returned reader
		// keeps both JSON API collaborators; the overrides below follow the same pattern.
		ObjectReader objectReader = super.with(injectableValues);

		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
	}

	@Override
	public ObjectReader with(JsonFactory f) {
		ObjectReader objectReader = super.with(f);

		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
	}

	@Override
	public ObjectReader with(FormatSchema schema) {
		ObjectReader objectReader = super.with(schema);

		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
	}

	@Override
	public ObjectReader withType(JavaType valueType) {
		// Changing the target type goes through the same rewrap, so JSON API unwrapping also
		// applies to the new type.
		ObjectReader objectReader = super.withType(valueType);

		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
	}

	@Override
	public ObjectReader withType(Class<?> valueType) {
		ObjectReader objectReader = super.withType(valueType);

		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
	}

	@Override
	public ObjectReader withType(Type valueType) {
		ObjectReader objectReader = super.withType(valueType);

		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
	}

	@Override
	public ObjectReader withType(TypeReference<?> valueTypeRef) {
		ObjectReader objectReader = super.withType(valueTypeRef);

		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
	}

	@Override
	public ObjectReader withValueToUpdate(Object value) {
		// Even a reader that updates an existing value keeps the JSON API reader in the chain.
		ObjectReader objectReader = super.withValueToUpdate(value);

		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
	}

	@Override
	public ObjectReader withFormatDetection(DataFormatReaders readers) {
		ObjectReader objectReader = super.withFormatDetection(readers);

		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
	}

	@Override
	public ObjectReader with(ContextAttributes attrs) {
		// Attribute changes are rewrapped as well; the JSON API deserialization context itself is
		// set per read by JsonAPIReader rather than through these reader-level attributes.
		ObjectReader objectReader = super.with(attrs);

		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
	}

	@Override
	public ObjectReader withAttributes(Map<Object, Object> attrs) {
		ObjectReader objectReader = super.withAttributes(attrs);

		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
	}

	@Override
	public ObjectReader withAttribute(Object key, Object value) {
		ObjectReader objectReader = super.withAttribute(key, value);

		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
	}

	@Override
	public ObjectReader withoutAttribute(Object key) {
		ObjectReader objectReader = super.withoutAttribute(key);

		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
	}

	@Override
	protected ObjectReader _with(DeserializationConfig newConfig) {
		// Jackson's internal config-change hook; here the new config is passed in directly instead
		// of being read back from the built reader.
		return new JsonAPIObjectReader(super._with(newConfig), newConfig, jsonAPIDeserializationConfig, jsonAPIReader);
	}

    protected Object _unwrapAndDeserialize(JsonParser jp, DeserializationContext ctxt, JavaType rootType,
            JsonDeserializer<Object> deser) throws IOException, JsonParseException, JsonMappingException
    {
        // Throws IllegalArgumentException for any other context type, because
        // withJsonAPIDeserializationConfig is only available on this one.
        Preconditions.checkArgument(ctxt instanceof JsonAPIDefaultDeserializationContext);
        JsonAPIDefaultDeserializationContext jsonAPIDefaultDeserializationContext = (JsonAPIDefaultDeserializationContext)ctxt;
        // _config and _rootNames are the superclass's current config and root-name cache;
        // JsonAPIReader falls back to the cache when the config sets no root name.
        return jsonAPIReader.unwrapAndDeserialize(jp, 
        									      jsonAPIDefaultDeserializationContext.withJsonAPIDeserializationConfig(jsonAPIDeserializationConfig), 
        									      _config, 
        									      rootType, 
        									      deser, 
        									      _rootNames);
    }
}
