/*
 * Jackson's bean deserializer with the same two JsonAPI steps. Before it delegates in deserialize
 * and deserializeWithType, it checks the context's expanded-reference rule. It then hands super a
 * context from withParentDeserializer(this), so nested reads run under that derived context.
 * Object-ID references are resolved through the injected resolver. Jackson builds variants through
 * withObjectIdReader, withIgnorableProperties and unwrappingDeserializer. Each of these is
 * overridden to return this subclass and copy the resolver, so no variant loses the JsonAPI
 * behavior.
 */
package com.drarinex.caas.common.utils.jsonapi;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.BeanDeserializer;
import com.fasterxml.jackson.databind.deser.impl.BeanPropertyMap;
import com.fasterxml.jackson.databind.deser.impl.ObjectIdReader;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.util.NameTransformer;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.HashSet;

/**
 * A deserializer for data beans. Object IDs encountered during deserialization are resolved to objects
 * through the {@link JsonAPIObjectIDResolver}.
 */
public class JsonAPIBeanDeserializer extends BeanDeserializer {
	private static final long serialVersionUID = -3482653022339879965L;
	
	/**
	 * Shared by every variant built from this instance; each copy constructor carries it over from
	 * src.
	 */
	private final JsonAPIObjectIDResolver jsonAPIObjectIDResolver;

	public JsonAPIBeanDeserializer(BeanDeserializer src, JsonAPIObjectIDResolver jsonAPIObjectIDResolver) {
		super(src);
		this.jsonAPIObjectIDResolver = jsonAPIObjectIDResolver;
	}

	/**
	 * The base copy constructors do not know about the resolver, so each one here copies it
	 * explicitly after super.
	 */
	protected JsonAPIBeanDeserializer(JsonAPIBeanDeserializer src, ObjectIdReader objectIdReader) {
		super(src, objectIdReader);
		jsonAPIObjectIDResolver = src.jsonAPIObjectIDResolver;
	}

	protected JsonAPIBeanDeserializer(JsonAPIBeanDeserializer src, HashSet<String> properties) {
		super(src, properties);
		jsonAPIObjectIDResolver = src.jsonAPIObjectIDResolver;
	}

	protected JsonAPIBeanDeserializer(JsonAPIBeanDeserializer src, NameTransformer nameTransformer) {
		super(src, nameTransformer);
		jsonAPIObjectIDResolver = src.jsonAPIObjectIDResolver;
	}

	/**
	 * The base versions of these three factory methods build a plain BeanDeserializer; overriding
	 * them keeps the JsonAPI checks and resolver in variants Jackson creates.
	 */
	@Override
	public JsonAPIBeanDeserializer withObjectIdReader(ObjectIdReader objectIdReader) {
		return new JsonAPIBeanDeserializer(this, objectIdReader);
	}

	@Override
	public JsonAPIBeanDeserializer withIgnorableProperties(HashSet<String> properties) {
		return new JsonAPIBeanDeserializer(this, properties);
	}

	@Override
	public JsonAPIBeanDeserializer unwrappingDeserializer(NameTransformer nameTransformer) {
		return new JsonAPIBeanDeserializer(this, nameTransformer);
	}

	@Override
	public Object deserialize(JsonParser jp, DeserializationContext ctxt) throws JsonProcessingException, IOException {
		// The cast below depends on this. Any other context type fails with
		// IllegalArgumentException before any tokens are read.
		Preconditions.checkArgument(ctxt instanceof JsonAPIDefaultDeserializationContext);

		JsonAPIDefaultDeserializationContext jsonAPIDefaultDeserializationContext = (JsonAPIDefaultDeserializationContext)ctxt;

		// The check uses the context as passed in. If it fails, the exception carries the parser
		// location and path, and no bean is built.
		if (!jsonAPIDefaultDeserializationContext.shouldDeserializeExpandedReference(jp)) {
			throw new JsonAPIExpandedReferencedEntityException("An expanded referenced entity was encountered during deserialization and JsonAPIDeserializationFeature.FAIL_ON_DESERIALIZATION_OF_EXPANDED_REFERENCES has been enabled.", jp.getCurrentLocation(), JsonAPIUtils.getDeserializationPath(ctxt));
		}
		// Super receives the derived context, not ctxt, so nested deserializers run under the
		// context returned by withParentDeserializer(this).
		return super.deserialize(jp, jsonAPIDefaultDeserializationContext.withParentDeserializer(this));
	}

	@Override
	public Object deserializeWithType(JsonParser jp, DeserializationContext ctxt, TypeDeserializer typeDeserializer)
			throws JsonProcessingException, IOException {
		Preconditions.checkArgument(ctxt instanceof JsonAPIDefaultDeserializationContext);

		JsonAPIDefaultDeserializationContext jsonAPIDefaultDeserializationContext = (JsonAPIDefaultDeserializationContext)ctxt;

		if (!jsonAPIDefaultDeserializationContext.shouldDeserializeExpandedReference(jp)) {
			throw new JsonAPIExpandedReferencedEntityException("An expanded referenced entity was encountered during deserialization and JsonAPIDeserializationFeature.FAIL_ON_DESERIALIZATION_OF_EXPANDED_REFERENCES has been enabled.", jp.getCurrentLocation(), JsonAPIUtils.getDeserializationPath(ctxt));
		}

		// Same steps as deserialize, but keeps the type deserializer for polymorphic values.
		return super.deserializeWithType(jp, jsonAPIDefaultDeserializationContext.withParentDeserializer(this), typeDeserializer);
	}

	/**
	 * Exposes the bean properties of this deserializer.
	 */
	public BeanPropertyMap getBeanProperties() {
		// Returns the same map instance this deserializer uses for its properties.
		return _beanProperties;
	}

	/**
	 * Runs instead of building a bean when the input holds only an object ID. Reads the reference,
	 * then asks the resolver for the existing object of this bean's raw class at the current path.
	 */
	protected Object deserializeFromObjectId(JsonParser jp,DeserializationContext ctxt) throws IOException, JsonProcessingException {
		Object id = _objectIdReader.readObjectReference(jp, ctxt);
		String path = JsonAPIUtils.getDeserializationPath(ctxt);
		Object object = null;
		try {
			// The JsonAPI context comes from a context attribute; if that attribute is absent, the
			// cast yields null and null is passed on to the resolver.
			object = jsonAPIObjectIDResolver.resolveObjectFor(id, _beanType.getRawClass(), path, (JsonAPIDeserializationContext)ctxt.getAttribute(JsonAPIConstants.JSON_API_DESERIALIZATION_CONTEXT_ATTR));
		} catch (JsonAPIObjectNotFoundException e) {
			// Resolver failures are rethrown as JsonMappingException tied to the parser location.
			// A not-found error keeps its message; any other failure names the ID.
			throw JsonMappingException.from(jp, e.getMessage(), e);
		} catch (JsonAPIObjectResolutionFailedException e) {
			throw JsonMappingException.from(jp, "Failed to resolve object for object ID " + id, e);
		}
		return object;
	}

}
