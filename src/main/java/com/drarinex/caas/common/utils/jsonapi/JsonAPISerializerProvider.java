/*
 * Serializes a root value as JSON API output. When root wrapping applies, it opens an outer object
 * and records requested expands and selected fields in tries on the generator's serialization
 * context. It then checks requested fields against those the type's serializer reports as
 * accessible, and writes meta and links before the wrapped value. The links and meta serializers
 * travel through createInstance and the with methods, so both must be set before serializeValue
 * runs. The generator must be a JsonAPIJsonGenerator carrying a context, whose path is entered by
 * root name and restored afterwards.
 */
package com.drarinex.caas.common.utils.jsonapi;

import com.drarinex.caas.common.utils.jsonapi.domain.Links;
import com.drarinex.caas.common.utils.jsonapi.domain.MetaData;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.io.SerializedString;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.DefaultSerializerProvider;
import com.fasterxml.jackson.databind.ser.SerializerFactory;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;

/**
 * An implementation of DefaultSerializerProvider that intercepts the serialisation process so that it can inspect retrieved
 * JsonAPIHasMetaData objects to determine which fields must be serialized and which are not accessible by the caller.
 */
public class JsonAPISerializerProvider extends DefaultSerializerProvider
{
	private static final long			serialVersionUID	   = 1L;

	private final JsonAPILinksSerializer	 jsonAPILinksSerializer;

	private final JsonAPIMetaSerializer	  jsonAPIMetaSerializer;

	/**
	 * Leaves both serializers null, so serializeValue fails its state checks until
	 * withJsonAPILinksSerializer and withJsonAPIMetaSerializer have supplied them.
	 */
	public JsonAPISerializerProvider()
	{
		jsonAPILinksSerializer = null;
		jsonAPIMetaSerializer = null;
	}

	protected JsonAPISerializerProvider(final SerializerProvider src, final SerializationConfig config, final SerializerFactory f,
		final JsonAPILinksSerializer jsonAPILinksSerializer, final JsonAPIMetaSerializer jsonAPIMetaSerializer)
	{
		super(src, config, f);

		this.jsonAPILinksSerializer = jsonAPILinksSerializer;
		this.jsonAPIMetaSerializer = jsonAPIMetaSerializer;
	}

	@Override
	public JsonAPISerializerProvider createInstance(final SerializationConfig config, final SerializerFactory jsf)
	{
		// Jackson builds a fresh provider through this method for each serialization call, so the
		// two serializers must be passed on or the copy would fail its state checks.
		return new JsonAPISerializerProvider(this, config, jsf, jsonAPILinksSerializer, jsonAPIMetaSerializer);
	}

	public JsonAPISerializerProvider withJsonAPILinksSerializer(final JsonAPILinksSerializer jsonAPILinksSerializer)
	{
		// Returns a new provider and leaves this one unchanged, so the caller must keep the
		// returned instance.
		return new JsonAPISerializerProvider(this, _config, _serializerFactory, jsonAPILinksSerializer, jsonAPIMetaSerializer);
	}

	public JsonAPISerializerProvider withJsonAPIMetaSerializer(final JsonAPIMetaSerializer jsonAPIMetaSerializer)
	{
		return new JsonAPISerializerProvider(this, _config, _serializerFactory, jsonAPILinksSerializer, jsonAPIMetaSerializer);
	}

	/**
	 * Method that will try to determine how to serialize a given default Java object, and then delegate call to
	 * a matching serializer, passing object to serialize
	 */
	@Override
	public void serializeValue(final JsonGenerator jgen, final Object value) throws JsonGenerationException, IOException
	{
		// The later cast that fetches the serialization context depends on this check.
		Preconditions.checkArgument(jgen instanceof JsonAPIJsonGenerator, "jgen must be an instance of JsonAPIJsonGenerator");

		Preconditions.checkState(null != jsonAPILinksSerializer);
		Preconditions.checkState(null != jsonAPIMetaSerializer);

		if (value == null)
		{
			_serializeNull(jgen);
		}
		else
		{
			final Class<?> clazz = value.getClass();

			final JsonSerializer<Object> typedValueSerializer = findTypedValueSerializer(clazz, true, null);

			final boolean wrap;
			// A null root name defers to WRAP_ROOT_VALUE, an empty one disables wrapping, and any
			// other name forces it; for example "user" wraps even when the feature is off.
			String rootName = _config.getRootName();

			if (rootName == null)
			{
				wrap = _config.isEnabled(SerializationFeature.WRAP_ROOT_VALUE);
			}
			else if (rootName.length() == 0)
			{
				wrap = false;
			}
			else
			{
				wrap = true;
			}

			// Only when wrapping is on and no name is configured is the name derived from the
			// class.
			if (null == rootName && wrap)
			{
				rootName = _rootNames.findRootName(clazz, _config).getValue();
			}

			try
			{
				final JsonAPISerializationContext context = ((JsonAPIJsonGenerator)jgen).getContext();

				Preconditions.checkState(null != context);

				if (null != rootName)
				{
					// Entering the root name's context keeps nested field paths relative to it;
					// the finally block below leaves it again even when serialization throws.
					context.enterContext(rootName);
				}

				try
				{
					if (wrap)
					{
						jgen.writeStartObject();

						// The root key shares the outer object with linked, links and meta, so a
						// root named after one of them would clash.
						if (JsonAPIUtils.isReservedTopLevelKey(rootName))
						{
							throw new JsonGenerationException(String.format("The root name '%s' is a reserved top-level JSON API key.",
							                                                rootName));
						}

						final JsonSerializer<Object> valueSerializer = findValueSerializer(clazz, null);

						if (valueSerializer instanceof JsonAPISerializer)
						{
							final JsonAPISerializer jsonAPISerializer = (JsonAPISerializer)valueSerializer;

							if (jsonAPISerializer.isEntity())
							{
								final JsonAPIHasMetaData valueAsJsonAPIHasMetaData =
									value instanceof JsonAPIHasMetaData ? (JsonAPIHasMetaData)value : null;
								MetaData metaData = null != valueAsJsonAPIHasMetaData ? valueAsJsonAPIHasMetaData.getMetaData() : null;

								if (null != metaData)
								{
									final String expand = metaData.getExpand();
									if (null != expand)
									{
										addCommaSeparatedSequencesToTrie(context.getExpands(), expand);
									}
								}

								final FieldAccessibilityResult fieldAccessibilityResult =
									jsonAPISerializer.getFieldAccessibility(value, this, context);
								final String requestedFields = null == metaData ? null : metaData.getFields();

								// When every field is accessible, requested fields are kept as
								// given and nothing is filled in.
								if (fieldAccessibilityResult.areAllFieldsAccessible())
								{
									if (null != requestedFields && !requestedFields.isEmpty())
									{
										metaData.setFields(requestedFields);
									}
								}
								else
								{
									// Metadata is written back onto the value, which is impossible
									// unless it implements JsonAPIHasMetaData.
									if (null == valueAsJsonAPIHasMetaData)
									{
										throw new JsonGenerationException(
											String
												.format("Type being serialized must implement the '%s' interface if some fields are not accessible for the type.",
												        JsonAPIHasMetaData.class.getName()));
									}

									if (null == metaData)
									{
										metaData = new MetaData();
										valueAsJsonAPIHasMetaData.setMetaData(metaData);
									}

									// Each requested field must be accessible; with no request,
									// the accessible list itself becomes the selected fields, so
									// output is narrowed to them.
									if (null != requestedFields && !requestedFields.isEmpty())
									{
										/*
										 * The requested fields must be checked against the accessible fields.
										 */

										final String[] requestedFieldsAsArray = requestedFields.split(",");

										for (final String requestedField : requestedFieldsAsArray)
										{
											if (!fieldAccessibilityResult.isFieldAccessible(requestedField))
											{
												throw new JsonGenerationException(String.format("The requested field '%s' is not an accessible field.",
												                                                requestedField));
											}
										}
									}
									else
									{
										final String accessibleFieldsAsString =
											fieldAccessibilityResult.getAccessibleFieldsAsCommaSeparatedString();
										metaData.setFields(accessibleFieldsAsString);
									}
								}

								// Meta and links are written as siblings before the root field
								// name, so they precede the wrapped value.
								if (null != metaData)
								{
									final String fields = metaData.getFields();
									if (null != fields)
									{
										addCommaSeparatedSequencesToTrie(context.getSelectedFields(), fields);
									}

									jsonAPIMetaSerializer.serialize(metaData, jgen, this);
								}

								final Links links = jsonAPISerializer.buildLinks(value, this, context);

								jsonAPILinksSerializer.serialize(links, jgen, this);
							}
						}

						if (null != rootName)
						{
							jgen.writeFieldName(rootName);
						}
					}

					// Always runs, wrapped or not; with wrapping it writes the value under the
					// root field name opened above.
					typedValueSerializer.serialize(value, jgen, this);

					if (wrap)
					{
						jgen.writeEndObject();
					}
				}
				finally
				{
					if (null != rootName)
					{
						context.enterParentContext();
					}
				}
			}
			catch (final IOException e)
			{
				// I/O failures pass through unchanged; every other exception becomes a
				// JsonMappingException, using the class name when the message is null.
				throw e;
			}
			catch (final Exception e)
			{
				String msg = e.getMessage();
				if (msg == null)
				{
					msg = "[no message for " + e.getClass().getName() + "]";
				}
				throw new JsonMappingException(msg, e);
			}
		}
	}

	public SerializedString findRootName(final Class<?> clazz)
	{
		return _rootNames.findRootName(clazz, _config);
	}

	/**
	 * Each comma-separated item is split on dots into one trie path; for example
	 * "author.name,tags" adds ["author","name"] and ["tags"]. The dot is escaped because split
	 * takes a regular expression.
	 */
	private static void addCommaSeparatedSequencesToTrie(final Trie<String> trie, final String sequences)
	{
		final String[] sequencesAsArray = sequences.split(",");

		for (final String sequence : sequencesAsArray)
		{
			final String[] sequenceEntries = sequence.split("\\.");

			trie.add(Arrays.asList(sequenceEntries));
		}
	}
}
