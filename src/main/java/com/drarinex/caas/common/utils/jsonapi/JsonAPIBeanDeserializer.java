/*
 * Bean deserializer that carries a JsonAPIObjectIDResolver through every copy Jackson makes of it.
 * Each entry point first asks the JsonAPIDefaultDeserializationContext whether an expanded
 * referenced entity may be read here, and throws if not. It then continues the standard bean
 * deserialization with a context that records this deserializer as the parent. Object-id values
 * are resolved by JsonAPIUtils with the stored resolver and the bean's raw class.
 */
package com.drarinex.caas.common.utils.jsonapi;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.BeanDeserializer;
import com.fasterxml.jackson.databind.deser.impl.BeanPropertyMap;
import com.fasterxml.jackson.databind.deser.impl.ObjectIdReader;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.util.NameTransformer;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.HashSet;

public class JsonAPIBeanDeserializer extends BeanDeserializer {

	private static final long serialVersionUID = -3482653022339879965L;
	/**
	 * Set once per instance and copied into every variant made by the copy constructors below.
	 */
	private final JsonAPIObjectIDResolver jsonAPIObjectIDResolver;

	/**
	 * Wraps a BeanDeserializer Jackson has already built and copies its state, then adds the
	 * resolver.
	 */
	public JsonAPIBeanDeserializer(BeanDeserializer src,
			final JsonAPIObjectIDResolver jsonAPIObjectIDResolver) {
		super(src);
		this.jsonAPIObjectIDResolver = jsonAPIObjectIDResolver;
	}

	/**
	 * Each protected copy constructor takes the resolver from its source, so a variant keeps id
	 * resolution.
	 */
	protected JsonAPIBeanDeserializer(JsonAPIBeanDeserializer src,
			ObjectIdReader objectIdReader) {
		super(src, objectIdReader);
		jsonAPIObjectIDResolver = src.jsonAPIObjectIDResolver;
	}

	protected JsonAPIBeanDeserializer(JsonAPIBeanDeserializer src,
			HashSet<String> ignorableProps) {
		super(src, ignorableProps);
		jsonAPIObjectIDResolver = src.jsonAPIObjectIDResolver;
	}

	protected JsonAPIBeanDeserializer(JsonAPIBeanDeserializer src,
			NameTransformer unwrapper) {
		super(src, unwrapper);
		jsonAPIObjectIDResolver = src.jsonAPIObjectIDResolver;
	}

	/**
	 * Jackson derives variants through these factory methods. Overriding them keeps the subclass
	 * type, so derived deserializers still perform the expanded-reference check.
	 */
	@Override
	public JsonAPIBeanDeserializer withObjectIdReader(
			ObjectIdReader objectIdReader) {
		return new JsonAPIBeanDeserializer(this, objectIdReader);
	}

	/**
	 * Same pattern as withObjectIdReader, here for a changed set of ignorable properties.
	 */
	@Override
	public JsonAPIBeanDeserializer withIgnorableProperties(
			HashSet<String> ignorableProps) {
		return new JsonAPIBeanDeserializer(this, ignorableProps);
	}

	/**
	 * Same pattern, here for an unwrapping variant with renamed properties.
	 */
	@Override
	public JsonAPIBeanDeserializer unwrappingDeserializer(
			NameTransformer unwrapper) {
		return new JsonAPIBeanDeserializer(this, unwrapper);
	}

	/**
	 * This method will disallow deserialization of expanded objects if
	 * JsonAPIDeserializationFeature.FAIL_ON_DESERIALIZATION_OF_EXPANDED_REFERENCES is enabled.
	 */
	@Override
	public Object deserialize(JsonParser jp, DeserializationContext ctxt)
			throws JsonProcessingException, IOException {
		// The DeserializationContext must be a JsonAPIDefaultDeserializationContext; disallow 
		// expanded objects from being deserialized (when that feature is enabled).
		Preconditions.checkArgument(ctxt instanceof JsonAPIDefaultDeserializationContext);
		// The cast cannot fail, because the precondition above has passed.
		final JsonAPIDefaultDeserializationContext jsonAPIDefaultDeserializationContext = ((JsonAPIDefaultDeserializationContext )ctxt);
		// The check runs before super consumes any tokens, so a rejected entity is reported at its
		// start.
		if( !jsonAPIDefaultDeserializationContext.shouldDeserializeExpandedReference(jp) ){
			throw new JsonAPIExpandedReferencedEntityException(
					"An expanded referenced entity was encountered during deserialization "
					+ "and JsonAPIDeserializationFeature."
					+ "FAIL_ON_DESERIALIZATION_OF_EXPANDED_REFERENCES has been enabled.",
			jp.getCurrentLocation(),
			JsonAPIUtils.getDeserializationPath(ctxt));
		}		
		// The derived context records this deserializer as the parent, and super receives that
		// context instead of ctxt, so deserializers it calls for nested values can see this
		// parent.
		final DeserializationContext parentCtx = jsonAPIDefaultDeserializationContext.withParentDeserializer(this);
		return super.deserialize(jp, parentCtx);
	}		

	@Override
	public Object deserializeWithType(JsonParser jp, DeserializationContext ctxt, TypeDeserializer typeDeserializer)
			throws JsonProcessingException, IOException {
		// The DeserializationContext must be a JsonAPIDefaultDeserializationContext; disallow 
		// expanded entities from being deserialized (when that feature is enabled).
		Preconditions.checkArgument(ctxt instanceof JsonAPIDefaultDeserializationContext);
		// Same cast as in deserialize, guarded by the precondition just above.
		final JsonAPIDefaultDeserializationContext jsonAPIDefaultDeserializationContext = ((JsonAPIDefaultDeserializationContext )ctxt);
		if( !jsonAPIDefaultDeserializationContext.shouldDeserializeExpandedReference(jp) ){
			// The same rejection as in deserialize, for values that carry type information.
			throw new JsonAPIExpandedReferencedEntityException(
					"An expanded referenced entity was encountered during deserialization "
					+ "and JsonAPIDeserializationFeature."
					+ "FAIL_ON_DESERIALIZATION_OF_EXPANDED_REFERENCES has been enabled.",
			jp.getCurrentLocation(),
			JsonAPIUtils.getDeserializationPath(ctxt));
		}		
		// The typed path records the parent the same way before the base class reads the type id.
		final DeserializationContext parentCtx = jsonAPIDefaultDeserializationContext.withParentDeserializer(this);
		return super.deserializeWithType(jp, parentCtx, typeDeserializer);
	}
	
	/**
	 * Makes the protected property map readable from outside the deserializer hierarchy.
	 */
	public BeanPropertyMap getBeanProperties(){
		return _beanProperties;
	}
	
	@Override 
	protected Object deserializeWithObjectId(JsonParser p, DeserializationContext ctxt)
			throws JsonProcessingException,	IOException {
		// Delegates to the base behaviour without change.
		return super.deserializeWithObjectId(p, ctxt);
	}	
	
	protected Object deserializeFromObjectId(final JsonParser jp, final DeserializationContext ctxt)
			throws IOException, JsonProcessingException
	{
		// The bean's own raw class is the target type here, where JsonAPIAbstractDeserializer uses
		// its base type.
		return JsonAPIUtils.deserializeFromObjectID(jp, ctxt, _objectIdReader, jsonAPIObjectIDResolver, _beanType.getRawClass());
	}		
}
