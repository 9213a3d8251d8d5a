/*
 * Forwards every object-ID resolution to a resolver supplied through the setter, so the actual
 * resolver can be chosen or swapped after construction.
 */
package com.drarinex.caas.common.utils.jsonapi;

public class JsonAPIDelegatingObjectIDResolver implements JsonAPIObjectIDResolver {
  private static final long             serialVersionUID            = -7537714053399688690L;

  private JsonAPIObjectIDResolver       jsonAPIObjectIDResolver     = null;

  public void setJsonAPIObjectIDResolver(JsonAPIObjectIDResolver jsonAPIObjectIDResolver) {
    this.jsonAPIObjectIDResolver = jsonAPIObjectIDResolver;
  }

  @Override
  public Object resolveObjectFor(Object id,
                                 Class<?> type,
                                 String deserializationPath,
                                 JsonAPIDeserializationContext jsonAPIDeserializationContext)
    throws JsonAPIObjectResolutionFailedException {
    // The setter must have been called first; while the field is still null, this call throws a
    // NullPointerException.
    return jsonAPIObjectIDResolver.resolveObjectFor(id, type, deserializationPath, jsonAPIDeserializationContext);
  }
}
