/*
 * Contract for finding the object an id denotes, given its target type and deserialization path,
 * signalling failure with JsonAPIObjectResolutionFailedException.
 */
package com.drarinex.caas.common.utils.jsonapi;

import java.io.Serializable;

public interface JsonAPIObjectIDResolver extends Serializable
{
	public Object resolveObjectFor(Object id, Class<?> type, String deserializationPath, JsonAPIDeserializationContext jsonAPIDeserializationContext) throws JsonAPIObjectResolutionFailedException;
}
