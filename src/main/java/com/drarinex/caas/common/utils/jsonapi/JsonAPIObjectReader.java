/*
 * Keeps JSON:API handling alive on Jackson's immutable ObjectReader. Every fluent method that
 * derives a new reader is overridden to call the superclass and rewrap the result with the same
 * JsonAPIDeserializationConfig and JsonAPIReader. Without that rewrap, the derived reader would be
 * a plain ObjectReader and root-value deserialization would skip JsonAPIReader. Root
 * deserialization on a wrapped reader is sent to JsonAPIReader.unwrapAndDeserialize with a context
 * that carries this reader's config.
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

public class JsonAPIObjectReader extends ObjectReader
{

	/**
	 * Passed unchanged to every reader derived from this one.
	 */
	protected final JsonAPIDeserializationConfig	jsonAPIDeserializationConfig;

	protected final JsonAPIReader					jsonAPIReader;

	private static final long						serialVersionUID	= -3658673420196301422L;
	
	public JsonAPIObjectReader(final ObjectReader base, final DeserializationConfig config,
		final JsonAPIDeserializationConfig jsonAPIDeserializationConfig, final JsonAPIReader jsonAPIReader)
	{
		// Copies the base reader's settings while using the given DeserializationConfig; the
		// overrides pass the base's own getConfig(), so that config carries over as is.
		super(base, config);
		
		this.jsonAPIDeserializationConfig = jsonAPIDeserializationConfig;
		this.jsonAPIReader = jsonAPIReader;
	}
	
	@Override
	public ObjectReader with( final InjectableValues injectableValues )
	{
		final ObjectReader objectReader = super.with(injectableValues);
		// Pattern shared by the derive methods: the superclass applies the change and returns a
		// plain reader, whose settings and config are then rewrapped with the same two JSON:API
		// fields.
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
	}

	@Override
    public ObjectReader with( final JsonFactory f )
	{
		final ObjectReader objectReader = super.with(f);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
    }

	@Override
    public ObjectReader with( final FormatSchema schema )
	{
		final ObjectReader objectReader = super.with(schema);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
    }

	@Override
    public ObjectReader withType( final JavaType valueType )
	{
		// Changing the target type keeps the JSON:API behaviour, e.g. reader.withType(Foo.class)
		// still sends root unwrapping through jsonAPIReader.
		final ObjectReader objectReader = super.withType(valueType);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
    }

	@Override
    public ObjectReader withType( final Class<?> valueType )
	{
		final ObjectReader objectReader = super.withType(valueType);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
    }

	@Override
    public ObjectReader withType( final Type valueType )
	{
		final ObjectReader objectReader = super.withType(valueType);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
    }

	@Override
    public ObjectReader withType( final TypeReference<?> valueTypeRef )
	{
		final ObjectReader objectReader = super.withType(valueTypeRef);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
    }

	@Override
    public ObjectReader withValueToUpdate( final Object value )
	{
		// Reading into an existing object also keeps the JSON:API unwrap path.
		final ObjectReader objectReader = super.withValueToUpdate(value);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
    }

	@Override
    public ObjectReader withFormatDetection( final DataFormatReaders readers )
	{
		final ObjectReader objectReader = super.withFormatDetection(readers);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
    }

	@Override
    public ObjectReader with( final ContextAttributes attrs )
	{
		final ObjectReader objectReader = super.with(attrs);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
    }

	@Override
	public ObjectReader withAttributes( final Map<Object, Object> attrs )
	{
		final ObjectReader objectReader = super.withAttributes(attrs);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
    }

	@Override
    public ObjectReader withAttribute( final Object key, final Object value )
	{
		final ObjectReader objectReader = super.withAttribute(key, value);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
    }

	@Override
    public ObjectReader withoutAttribute( final Object key )
	{
		final ObjectReader objectReader = super.withoutAttribute(key);
		return new JsonAPIObjectReader(objectReader, objectReader.getConfig(), jsonAPIDeserializationConfig, jsonAPIReader);
    }

	@Override
	protected ObjectReader _with( final DeserializationConfig newConfig )
	{
		// Jackson sends config-only changes, such as enabling a DeserializationFeature, through
		// _with, so this one override covers them. newConfig is passed explicitly because it is
		// the config the new reader must use.
		return new JsonAPIObjectReader(super._with(newConfig), newConfig, jsonAPIDeserializationConfig, jsonAPIReader);
	}

	@Override
	protected Object _unwrapAndDeserialize( final JsonParser jp, final DeserializationContext ctxt, final JavaType rootType,
		final JsonDeserializer<Object> deser ) throws IOException, JsonParseException, JsonMappingException
	{
		// Same rule as the mapper: the context must come from a
		// JsonAPIDefaultDeserializationContext prototype, or IllegalArgumentException is thrown.
		Preconditions.checkArgument(ctxt instanceof JsonAPIDefaultDeserializationContext);
		
		final JsonAPIDefaultDeserializationContext jsonAPIDefaultDeserializationContext = (JsonAPIDefaultDeserializationContext)ctxt;
		// Uses this reader's own _config rather than the mapper's, so features changed on the
		// reader apply during unwrapping.
		return jsonAPIReader.unwrapAndDeserialize(jp, jsonAPIDefaultDeserializationContext.withJsonAPIDeserializationConfig
				(jsonAPIDeserializationConfig), _config, rootType, deser, _rootNames);
    }	

}
