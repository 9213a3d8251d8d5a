/*
 * Forwards every resolveObjectFor call unchanged to a replaceable inner resolver, which starts as
 * the no-op resolver.
 */
package com.drarinex.caas.common.utils.jsonapi;

/**
 * Delegates to a {@link JsonAPIObjectIDResolver} instance which can be swapped around as needed. Defaults to a
 * {@link JsonAPINoopObjectIDResolver}.
 */
public class JsonAPIDelegatingObjectIDResolver implements JsonAPIObjectIDResolver {
    private static final long serialVersionUID = -7537714053399688690L;

    private JsonAPIObjectIDResolver jsonAPIObjectIDResolver = new JsonAPINoopObjectIDResolver();

    /**
     * Takes effect from the next resolve call; passing null makes later calls fail with a
     * NullPointerException.
     */
    public void setJsonAPIObjectIDResolver(final JsonAPIObjectIDResolver jsonAPIObjectIDResolver) {
        this.jsonAPIObjectIDResolver = jsonAPIObjectIDResolver;
    }

    @Override
    public Object resolveObjectFor(Object id, Class<?> type, String deserializationPath,
                                   JsonAPIDeserializationContext jsonAPIDeserializationContext)
            throws JsonAPIObjectResolutionFailedException {

        return jsonAPIObjectIDResolver.resolveObjectFor(id, type, deserializationPath, jsonAPIDeserializationContext);

    }
}
