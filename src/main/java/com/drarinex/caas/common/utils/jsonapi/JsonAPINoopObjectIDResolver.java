/*
 * Resolver that declines every lookup: whatever id, type, path or context it receives,
 * resolveObjectFor returns null and never throws.
 */
package com.drarinex.caas.common.utils.jsonapi;

public class JsonAPINoopObjectIDResolver implements JsonAPIObjectIDResolver
{
	private static final long serialVersionUID = 7344875146720690411L;

	@Override
	public Object 
	resolveObjectFor(Object id, Class<?> type, String deserializationPath, JsonAPIDeserializationContext jsonAPIDeserializationContext) 
	{
		return null;
	}

}
