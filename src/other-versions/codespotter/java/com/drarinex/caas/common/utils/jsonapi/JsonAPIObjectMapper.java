/*
 * ObjectMapper subclass that routes reading through JSON API-aware readers. Each reader factory
 * override builds the stock Jackson reader first, then wraps it, with its config, in a
 * JsonAPIObjectReader that also receives this mapper's JsonAPIDeserializationConfig and
 * JsonAPIReader. configure toggles JSON API features by replacing that config, and readers created
 * afterwards get the new one. Root unwrapping is handed to the JsonAPIReader, with a context
 * carrying the current config, and requires the deserialization context to be a
 * JsonAPIDefaultDeserializationContext.
 */
package com.drarinex.caas.common.utils.jsonapi;

import com.fasterxml.jackson.core.Base64Variant;
import com.fasterxml.jackson.core.FormatSchema;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.InjectableValues;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.cfg.ContextAttributes;
import com.fasterxml.jackson.databind.deser.DefaultDeserializationContext;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.google.common.base.Preconditions;

import java.io.IOException;

public class JsonAPIObjectMapper extends ObjectMapper
{
	private static final long serialVersionUID = 7917547371226865464L;
	
	/**
	 * Reassigned by configure rather than changed in place; each reader is handed whatever
	 * reference is current when it is created.
	 */
	protected JsonAPIDeserializationConfig jsonAPIDeserializationConfig = new JsonAPIDeserializationConfig();
	
	/**
	 * Shared by every reader this mapper creates and used for root unwrapping in
	 * _unwrapAndDeserialize.
	 */
	protected final JsonAPIReader jsonAPIReader;
	
	public 
	JsonAPIObjectMapper(
		JsonAPIReader jsonAPIReader,
		DefaultDeserializationContext defaultDeserializationContext)
	{
		// Passing null for the factory and serializer provider makes ObjectMapper create its
		// default ones, while the supplied context serves as the blueprint for each read.
		super(null, null, defaultDeserializationContext);
		this.jsonAPIReader = jsonAPIReader;
	}
	
	public 
	JsonAPIObjectMapper(
		JsonAPIReader jsonAPIReader,
		JsonFactory jsonFactory,
		DefaultDeserializationContext defaultDeserializationContext)
	{
		// Same as above but with a caller-supplied JsonFactory; the serializer provider still
		// falls back to ObjectMapper's default.
		super(jsonFactory, null, defaultDeserializationContext);
		this.jsonAPIReader = jsonAPIReader;
	}
	
	@Override
	public ObjectReader	
	reader() 
	{
		// Building through super first keeps Jackson's own reader setup; the wrapper then takes
		// that reader's config so mapper-level settings carry over.
		ObjectReader objectReader = super.reader();
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
	}
	
	@Override
	public ObjectReader
	reader(DeserializationFeature feature) 
	{
		// The inner reader's config already includes the requested feature, and the wrapper
		// inherits it.
		ObjectReader objectReader = super.reader(feature);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
	}
		
	@Override
	public ObjectReader
	reader(DeserializationFeature first, DeserializationFeature... other)
	{
		ObjectReader objectReader = super.reader(first, other);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
	}
	
	@Override
	public ObjectReader 
	readerForUpdating(Object valueToUpdate) 
	{
		// The value to update is set on the inner reader, from which the wrapper is built.
		ObjectReader objectReader = super.readerForUpdating(valueToUpdate);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
	}

	@Override
	public ObjectReader
	reader(JavaType type)
	{
		ObjectReader objectReader = super.reader(type);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
	}
	
	@Override
	public ObjectReader 
	reader(Class<?> type)
	{
		ObjectReader objectReader = super.reader(type);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
	}
	
	@Override
	public ObjectReader 
	reader(TypeReference<?> type)
	{
		ObjectReader objectReader = super.reader(type);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
	}

	@Override
	public ObjectReader 
	reader(JsonNodeFactory f) 
	{
		ObjectReader objectReader = super.reader(f);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
	}

	@Override
	public ObjectReader
	reader(FormatSchema schema)
	{
		ObjectReader objectReader = super.reader(schema);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
	}

	@Override
	public ObjectReader 
	reader(InjectableValues injectableValues) 
	{
		ObjectReader objectReader = super.reader(injectableValues);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
	}

	@Override
	public ObjectReader 
	readerWithView(Class<?> view) 
	{
		ObjectReader objectReader = super.readerWithView(view);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
	}

	@Override
	public ObjectReader 
	reader(Base64Variant defaultBase64) 
	{
		ObjectReader objectReader = super.reader(defaultBase64);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
	}

	@Override
	public ObjectReader
	reader(ContextAttributes attrs)
	{
		ObjectReader objectReader = super.reader(attrs);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
	}

	// -----------------------------------
	// Configuration
	
	public JsonAPIObjectMapper configure(JsonAPIDeserializationFeature f, boolean state) {
        // Example: configure(f, true) swaps in a config that includes f, and configure(f, false)
        // swaps in one that lacks it; returning this lets calls chain.
        jsonAPIDeserializationConfig = state ? jsonAPIDeserializationConfig.with(f) : jsonAPIDeserializationConfig.without(f);
         return this;
    }
	

	/**
	 * Has the signature of ObjectMapper's root-unwrapping hook, so it takes over that step for
	 * this mapper.
	 */
	protected Object
	_unwrapAndDeserialize(JsonParser jp, DeserializationContext ctxt,
			DeserializationConfig config, JavaType rootType, JsonDeserializer<Object> deser)
	throws IOException, JsonParseException,
	JsonMappingException
	{
		// Throws IllegalArgumentException for a context of any other type, since only the JSON API
		// context can carry the config.
		Preconditions.checkArgument(ctxt instanceof JsonAPIDefaultDeserializationContext);
		JsonAPIDefaultDeserializationContext jsonAPIDefaultDeserializationContext = (JsonAPIDefaultDeserializationContext) ctxt;
		// Passes a context carrying the mapper's current JSON API config, plus ObjectMapper's
		// root-name lookup, so the JsonAPIReader performs the unwrapping.
		return jsonAPIReader.unwrapAndDeserialize(jp, jsonAPIDefaultDeserializationContext.withJsonAPIDeserializationConfig(jsonAPIDeserializationConfig), config, rootType, deser, _rootNames);
	}
	
}
