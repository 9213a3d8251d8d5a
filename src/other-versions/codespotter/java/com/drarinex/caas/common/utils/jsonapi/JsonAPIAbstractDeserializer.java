/*
 * Jackson's deserializer for abstract types, with two extra steps for JsonAPI. Before a typed
 * value is read, it asks the JsonAPI context whether an expanded referenced entity may be read at
 * this point, and fails if not. When the value is only an object ID, it looks up the existing
 * object through the injected resolver instead of building one.
 * JsonAPIBeanDeserializerBuilder.buildAbstract creates it.
 */
package com.drarinex.caas.common.utils.jsonapi;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.AbstractDeserializer;
import com.fasterxml.jackson.databind.deser.BeanDeserializerBuilder;
import com.fasterxml.jackson.databind.deser.SettableBeanProperty;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Map;

/**
 * A deserializer for abstract classes. Object IDs encountered during deserialization are resolved to objects
 * through the {@link JsonAPIObjectIDResolver}.
 *
 */
public class JsonAPIAbstractDeserializer extends AbstractDeserializer {
	private static final long serialVersionUID = 3484782744490026257L;
	
	/**
	 * Set once by the constructor and used only by the object-ID lookup.
	 */
	private final JsonAPIObjectIDResolver jsonAPIObjectIDResolver;
	
	public JsonAPIAbstractDeserializer(BeanDeserializerBuilder builder, BeanDescription beanDesc, Map<String, SettableBeanProperty> backRefProps,
			JsonAPIObjectIDResolver jsonAPIObjectIDResolver) {
		super(builder, beanDesc, backRefProps);		
		this.jsonAPIObjectIDResolver = jsonAPIObjectIDResolver;
	}
	
	@Override
	public Object deserializeWithType(JsonParser jp, DeserializationContext ctxt, TypeDeserializer typeDeserializer)
			throws JsonProcessingException, IOException {
		// Any other context type fails with IllegalArgumentException before the parser is touched,
		// which makes the cast below always valid.
		Preconditions.checkArgument(ctxt instanceof JsonAPIDefaultDeserializationContext);
		
		JsonAPIDefaultDeserializationContext jsonAPIDefaultDeserializationContext = (JsonAPIDefaultDeserializationContext)ctxt;
		
		// The check runs before super reads any tokens, so a rejected entity fails with the
		// parser's current location and the deserialization path.
		if (!jsonAPIDefaultDeserializationContext.shouldDeserializeExpandedReference(jp)) {
			throw new JsonAPIExpandedReferencedEntityException("An expanded referenced entity was encountered during deserialization and JsonAPIDeserializationFeature.FAIL_ON_DESERIALIZATION_OF_EXPANDED_REFERENCES has been enabled.", jp.getCurrentLocation(), JsonAPIUtils.getDeserializationPath(ctxt));
		}
		
		return super.deserializeWithType(jp, ctxt, typeDeserializer);
	}
	
	/**
	 * Reads the reference with Jackson's object-ID reader, then resolves it against the base
	 * type's raw class, the current path and the JsonAPI context stored as a context attribute.
	 */
	protected Object _deserializeFromObjectId(JsonParser jp,DeserializationContext ctxt) throws IOException, JsonProcessingException {
		Object id = _objectIdReader.readObjectReference(jp, ctxt);
		String path = JsonAPIUtils.getDeserializationPath(ctxt);
		Object object = null;
		try {
			object = jsonAPIObjectIDResolver.resolveObjectFor(id, _baseType.getRawClass(), path, (JsonAPIDeserializationContext)ctxt.getAttribute(JsonAPIConstants.JSON_API_DESERIALIZATION_CONTEXT_ATTR));
		} catch (JsonAPIObjectNotFoundException e) {
			// A not-found error keeps its own message. Other resolution failures get a generic
			// message that names the ID. Both are rethrown as JsonMappingException tied to the
			// parser.
			throw JsonMappingException.from(jp, e.getMessage(), e);
		} catch (JsonAPIObjectResolutionFailedException e) {
			throw JsonMappingException.from(jp, "Failed to resolve object for object ID " + id, e);
		}
		return object;
	}
}
