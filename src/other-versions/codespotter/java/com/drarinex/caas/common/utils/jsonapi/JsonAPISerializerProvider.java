/*
 * Writes each root value in JSON API form. When root wrapping applies, it opens an object, writes
 * the meta and links blocks, then writes the root field and hands the value to the normal typed
 * serializer. The links and meta serializers travel through copies: createInstance and the two
 * with-methods each build a new provider carrying the current pair. Both must therefore be
 * supplied through the with-methods before serializeValue runs, because it rejects a null
 * serializer. The generator must be a JsonAPIJsonGenerator, whose serialization context tracks the
 * current root name and gathers expand and selected-field paths into tries.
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
 * Serializer provider that serializes root values in the JSON API format, using
 * the supplied {@link JsonAPILinksSerializer} and {@link JsonAPIMetaSerializer}.
 */

public class JsonAPISerializerProvider extends DefaultSerializerProvider {
	private static final long serialVersionUID = 1L;

	/**
	 * Both are null on an instance made by the no-argument constructor, and serializeValue fails
	 * its state checks on that, so a usable provider has to be derived through the with-methods.
	 */
	private final JsonAPILinksSerializer jsonAPILinksSerializer;
	private final JsonAPIMetaSerializer jsonAPIMetaSerializer;

	public JsonAPISerializerProvider() {
		jsonAPILinksSerializer = null;
		jsonAPIMetaSerializer = null;
	}

	/**
	 * Copy constructor behind createInstance and both with-methods; the Jackson base class takes
	 * its per-call state from src, config and f.
	 */
	protected JsonAPISerializerProvider(SerializerProvider src,
			SerializationConfig config, SerializerFactory f,
			JsonAPILinksSerializer jsonAPILinksSerializer,
			JsonAPIMetaSerializer jsonAPIMetaSerializer) {
		super(src, config, f);

		this.jsonAPILinksSerializer = jsonAPILinksSerializer;
		this.jsonAPIMetaSerializer = jsonAPIMetaSerializer;
	}

	/**
	 * Jackson asks for a fresh provider per serialization call, so the links and meta serializers
	 * are passed along here or a configured provider would lose them.
	 */
	@Override
	public JsonAPISerializerProvider createInstance(SerializationConfig config,
			SerializerFactory jsf) {
		return new JsonAPISerializerProvider(this, config, jsf,
				jsonAPILinksSerializer, jsonAPIMetaSerializer);
	}

	/**
	 * The fields are final, so this returns a new provider instead of changing this one; the
	 * current meta serializer is kept as is.
	 */
	public JsonAPISerializerProvider withJsonAPILinksSerializer(
			JsonAPILinksSerializer jsonAPILinksSerializer) {
		return new JsonAPISerializerProvider(this, _config, _serializerFactory,
				jsonAPILinksSerializer, jsonAPIMetaSerializer);
	}

	public JsonAPISerializerProvider withJsonAPIMetaSerializer(
			JsonAPIMetaSerializer jsonAPIMetaSerializer) {
		return new JsonAPISerializerProvider(this, _config, _serializerFactory,
				jsonAPILinksSerializer, jsonAPIMetaSerializer);
	}

	/**
	 * Serializes the value, wrapping it with the JSON API meta and links elements
	 * when root wrapping is in effect.
	 */
	public void serializeValue(JsonGenerator jgen, Object value) throws JsonGenerationException, IOException {
		// The cast to JsonAPIJsonGenerator further down, used to reach the serialization context,
		// depends on this check.
		Preconditions.checkArgument((jgen instanceof JsonAPIJsonGenerator), "jgen must be an instance of JsonAPIJsonGenerator");
		
		Preconditions.checkState(null != jsonAPILinksSerializer);
        Preconditions.checkState(null != jsonAPIMetaSerializer);

        if (value == null) {
            _serializeNull(jgen);
        } else {
			Class<?> clazz = value.getClass();
        	
            JsonSerializer<Object> typedValueSerializer =
            		findTypedValueSerializer(clazz, true, null);

            
            // A null root name defers to WRAP_ROOT_VALUE, an empty name turns wrapping off even
            // when that feature is on, and any other name forces wrapping.
            boolean wrap;
            String rootName = _config.getRootName();
            if (rootName == null) { // not explicitly specified
                wrap = _config.isEnabled(SerializationFeature.WRAP_ROOT_VALUE);
            } else if (rootName.length() == 0 ) { // empty String means explicitly disabled
                wrap = false;
            } else { // root name specified, need to use it
                wrap = true;
            }
        	// Wrapping with no explicit name takes the name Jackson's root-name lookup derives for
        	// the runtime class.
        	if (null == rootName && wrap) {
        		rootName = _rootNames.findRootName(clazz, _config).getValue();
        	}
            try {
            	JsonAPISerializationContext context = ((JsonAPIJsonGenerator)jgen).getContext();
            	Preconditions.checkState(null != context);
            	
            	// The finally block below leaves the context under the same null test, so the two
            	// conditions must stay identical or context nesting drifts.
            	if (null != rootName) {
            		context.enterContext(rootName);
            	}
            	
            	try {
            		if (wrap) { // will also force generation of a JSON object
            			jgen.writeStartObject();

            			// JSON API handling: write the meta and links before the root name field
            			if (JsonAPIUtils.isReservedTopLevelKey(rootName)) {
            				throw new JsonGenerationException(String.format("The root name '%s' is a reserved top-level JSON API key.", rootName));
            			}
            			
            			// The untyped value serializer is looked up only to test whether it is a
            			// JsonAPISerializer; other types get no meta or links, only the root
            			// field.
            			JsonSerializer<Object> valueSerializer = findValueSerializer(clazz, null);
            			if (valueSerializer instanceof JsonAPISerializer) {
            				JsonAPISerializer jsonAPISerializer = (JsonAPISerializer)valueSerializer;

            				if (jsonAPISerializer.isEntity()) {
            					JsonAPIHasMetaData valueAsJsonAPIHasMetaData =  value instanceof JsonAPIHasMetaData ? (JsonAPIHasMetaData)value : null;

            					/*
            	                 * Options (expands, fields) can be specified via the meta.
            	                 */
            				
            					MetaData metaData = null != valueAsJsonAPIHasMetaData ? valueAsJsonAPIHasMetaData.getMetaData() : null;
            					if (null != metaData) {
            						String expand = metaData.getExpand();
            						if (null != expand) {
            							// An expand of "a.b,c" adds the paths [a, b] and [c] to
            							// the context's expand trie.
            							addCommaSeparatedSequencesToTrie(context.getExpands(), expand);
            						}
            					}
	            				
            					/* 
            					 * access-level restrictions
            					 */
            				
            					FieldAccessibilityResult fieldAccessibilityResult = jsonAPISerializer.getFieldAccessibility(value, this, context);
            					String requestedFields = null == metaData ? null : metaData.getFields();
            					// When every field is accessible, the requested fields stay as the
            					// client sent them.
            					if (fieldAccessibilityResult.areAllFieldsAccessible()) {
            						if (null != requestedFields && !requestedFields.isEmpty()) {
            							metaData.setFields(requestedFields);
            						}
            					} else {
            						// With partial access the accessible field list must be stored
            						// in the value's meta, so the value has to implement
            						// JsonAPIHasMetaData.
            						if (null == valueAsJsonAPIHasMetaData) {
            							throw new JsonGenerationException(String.format("Type being serialized must implement the '%s' interface if some fields are not accessible for the type.", 
            											JsonAPIHasMetaData.class.getName()));
            						}
            					
            						if (null == metaData) {
            							metaData = new MetaData();
            							valueAsJsonAPIHasMetaData.setMetaData(metaData);
            						}
            						// One inaccessible requested field aborts the whole write;
            						// with no fields requested, the selection defaults to exactly
            						// the accessible ones.
            						if (null != requestedFields && !requestedFields.isEmpty()) {
            							String[] requestedFieldsAsArray = requestedFields.split(",");
            							for (String requestedField : requestedFieldsAsArray) {
            								if (!fieldAccessibilityResult.isFieldAccessible(requestedField)) {
            									throw new JsonGenerationException(String.format("The requested field '%s' is not an accessible field.", requestedField));
            								}
            							}
            						} else {
            							metaData.setFields(fieldAccessibilityResult.getAccessibleFieldsAsCommaSeparatedString());
            						}
            					}

            					// Selected fields enter the context trie before the meta is
            					// written; meta is written only when it exists, while links follow
            					// for every entity.
            					if (null != metaData) {
									String fields = metaData.getFields();
									if (null != fields) {
										addCommaSeparatedSequencesToTrie(context.getSelectedFields(), fields);
									}

									jsonAPIMetaSerializer.serialize(metaData, jgen, this);
								}
            			
            					Links links = jsonAPISerializer.buildLinks(value, this, context);
            			
            					jsonAPILinksSerializer.serialize(links, jgen, this);
            				}
            			}
            			if (null != rootName) {
            				jgen.writeFieldName(rootName);
            			}
            		}
                
            		// Runs whether or not the value was wrapped; without wrapping, no meta or
            		// links are written.
            		typedValueSerializer.serialize(value, jgen, this);
            		if (wrap) {
            			jgen.writeEndObject();
            		}
            	} finally {
            		if (null != rootName) {
            			context.enterParentContext();
            		}
            	}
            } catch (IOException ioe) { // IOExceptions are rethrown unwrapped
            	throw ioe;
            } catch (Exception e) { // others are wrapped
                String msg = e.getMessage();
                if (msg == null) {
                    msg = "[no message for " + e.getClass().getName() + "]";
                }
                throw new JsonMappingException(msg, e);
            }
        }
    }

	/**
	 * Exposes the same root-name lookup serializeValue uses, so callers get the name a wrapped
	 * value would be written under.
	 */
	public SerializedString findRootName(Class<?> clazz) {
		return _rootNames.findRootName(clazz, _config);
	}

	/**
	 * Each comma-separated entry becomes one dotted path, so "a.b,c" yields [a, b] and [c]; an
	 * empty entry, as in "a,,b", adds a path holding one empty string.
	 */
	private static void addCommaSeparatedSequencesToTrie(
			Trie<String> trie, String sequences) {
		String[] sequencesAsArray = sequences.split(",");
		for (String sequence : sequencesAsArray) {
			String[] sequenceEntries = sequence.split("\\.");
			trie.add(Arrays.asList(sequenceEntries));
		}
	}
}
