/*
 * Extends Jackson's ObjectMapper so that every reader it hands out is a JsonAPIObjectReader, and
 * so that root-value deserialization run by the mapper itself goes through
 * JsonAPIReader.unwrapAndDeserialize. Each reader factory asks the superclass for a normal
 * ObjectReader and rewraps it with the mapper's current JsonAPIDeserializationConfig and the
 * shared JsonAPIReader. configure changes which config object the mapper holds, while a reader
 * keeps the reference it was given when created, so features should be set before readers are
 * obtained.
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
	private static final long		serialVersionUID			= 7917547371226865464L;

	/**
	 * Not final because configure replaces it; each reader factory passes along whatever value is
	 * held at that moment.
	 */
	protected JsonAPIDeserializationConfig	jsonAPIDeserializationConfig	= new JsonAPIDeserializationConfig();

	/**
	 * Shared by the mapper and every reader it creates; it does the root-level
	 * unwrap-and-deserialize work.
	 */
	protected final JsonAPIReader			jsonAPIReader;

	@SuppressWarnings ("deprecation")
	public JsonAPIObjectMapper(final JsonAPIReader jsonAPIReader, final DefaultDeserializationContext defaultDeserializationContext)
	{
		// With a null JsonFactory and a null serializer provider, Jackson builds its defaults. The
		// given context is the prototype from which per-call deserialization contexts are made,
		// and those must be JsonAPIDefaultDeserializationContext instances or
		// _unwrapAndDeserialize fails its precondition.
		super(null, null, defaultDeserializationContext);

		this.jsonAPIReader = jsonAPIReader;
	}
	
	@SuppressWarnings("deprecation")
	public JsonAPIObjectMapper(final JsonAPIReader jsonAPIReader, final JsonFactory jsonFactory,
		final DefaultDeserializationContext defaultDeserializationContext)
	{
		// Same as above, but parsers come from the caller-supplied JsonFactory.
		super(jsonFactory, null, defaultDeserializationContext);

		this.jsonAPIReader = jsonAPIReader;
	}
	
	@Override
	public ObjectReader reader()
	{
		// The superclass builds the reader with the mapper's DeserializationConfig; rewrapping
		// keeps that config and adds the JSON:API pieces. Every reader factory below repeats these
		// two steps, so none returns a plain ObjectReader.
		final ObjectReader objectReader = super.reader();
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
    }

	@Override
    public ObjectReader reader( final DeserializationFeature feature )
	{
		final ObjectReader objectReader = super.reader(feature);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
    }

	@Override
	public ObjectReader reader( final DeserializationFeature first, final DeserializationFeature ... other )
	{
		final ObjectReader objectReader = super.reader(first, other);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
	}

	@Override
    public ObjectReader readerForUpdating( final Object valueToUpdate )
	{
		final ObjectReader objectReader = super.readerForUpdating(valueToUpdate);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
    }

	@Override
    public ObjectReader reader( final JavaType type )
	{
		final ObjectReader objectReader = super.reader(type);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
    }

	@Override
    public ObjectReader reader( final Class<?> type )
	{
		final ObjectReader objectReader = super.reader(type);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
    }

	@Override
    public ObjectReader reader( final TypeReference<?> type )
	{
		final ObjectReader objectReader = super.reader(type);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
    }

	@Override
    public ObjectReader reader( final JsonNodeFactory f )
	{
		final ObjectReader objectReader = super.reader(f);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
    }

	@Override
    public ObjectReader reader( final FormatSchema schema )
	{
		final ObjectReader objectReader = super.reader(schema);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
    }

	@Override
    public ObjectReader reader( final InjectableValues injectableValues )
	{
		final ObjectReader objectReader = super.reader(injectableValues);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
    }

	@Override
    public ObjectReader readerWithView( final Class<?> view )
	{
		final ObjectReader objectReader = super.readerWithView(view);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
    }

	@Override
    public ObjectReader reader( final Base64Variant defaultBase64 )
	{
		final ObjectReader objectReader = super.reader(defaultBase64);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
    }

	@Override
    public ObjectReader reader( final ContextAttributes attrs )
	{
		final ObjectReader objectReader = super.reader(attrs);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
    }
	
	public JsonAPIObjectMapper configure( final JsonAPIDeserializationFeature f, final boolean state )
	{
		// Only the value returned by with or without is kept, so it must be assigned back.
		// Returning this lets calls chain, e.g. mapper.configure(a, true).configure(b, false).
		jsonAPIDeserializationConfig = state ? jsonAPIDeserializationConfig.with(f) : jsonAPIDeserializationConfig.without(f);
		return this;
	}
	
	@Override
    protected Object _unwrapAndDeserialize( final JsonParser jp, final DeserializationContext ctxt, final DeserializationConfig config,
            final JavaType rootType, final JsonDeserializer<Object> deser )
	throws IOException, JsonParseException, JsonMappingException
	{
		// Throws IllegalArgumentException when the context is of another type, since the JSON:API
		// config can only be attached to a JsonAPIDefaultDeserializationContext.
		Preconditions.checkArgument(ctxt instanceof JsonAPIDefaultDeserializationContext);

		final JsonAPIDefaultDeserializationContext jsonAPIDefaultDeserializationContext = (JsonAPIDefaultDeserializationContext)ctxt;
		// Hands the parse to jsonAPIReader with a context carrying the mapper's current config,
		// plus the mapper's DeserializationConfig and _rootNames, so the root-name lookup uses
		// this mapper's cache.
		return jsonAPIReader.unwrapAndDeserialize(jp, jsonAPIDefaultDeserializationContext.withJsonAPIDeserializationConfig
			(jsonAPIDeserializationConfig), config, rootType, deser, _rootNames);
    }
}
