package com.drarinex.caas.common.utils.jsonapi;

import com.drarinex.caas.common.utils.jsonapi.domain.Links;

/**
 * Interface that must be implemented by any serializer that requires the JSON API
 * format.
 */
public interface JsonAPISerializer {
	/**
	 * Is the DTO an entity, as defined by JSON API
	 */
	boolean isEntity();

	/**
	 * Is the DTO a sub-resource, as defined by JSON API
	 */
	boolean isSubResource();

	/**
	 * Does the object appear within the context of another JSON API object.  For example
	 * a complex JsonObject, which only exists inside another JSON API object
	 */
	boolean isEmbedded();
	
    /**
     * Get the field accessibility of the serialization object.  This is the list of accessible (and not masked) fields 
     * @param serializationObject the object to be serialized.
     * @param serializerProvider the serializer provider that is in use for this serialization.
     * @param serializationContext the context for the object instances
     */
    public abstract FieldAccessibilityResult getFieldAccessibility(Object serializationObject, JsonAPISerializerProvider serializerProvider, JsonAPISerializationContext serializationContext) throws Exception;
    
    /**
     * Build the links element for the serialization object.  Links provide references to related entities.
     * @param serializationObject the object to be serialized.
     * @param serializerProvider the serializer provider that is in use for this serialization.
     * @param serializationContext the context for the object instances
     */
    public abstract Links buildLinks(Object serializationObject, JsonAPISerializerProvider serializerProvider, JsonAPISerializationContext serializationContext) throws Exception;
}
