package com.drarinex.caas.common.utils.jsonapi;

import com.drarinex.caas.common.utils.jsonapi.domain.Link;
import com.drarinex.caas.common.utils.jsonapi.domain.Links;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.net.UrlEscapers;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

/**
 * A class to handle the resolution of JSON API IDs for the client-side.
 *
 * <pre>
 * On the client-side this implementation of JsonAPIObjectIDResolver does the following:
 * <ul>
 *  <li> looks up the path in the context, which is another name for an object's link and gets its href,
 *  <li> then replaces the placeholder {path} in the link's href with the id, escaped as a path segment,
 *  <li> then, finally returns the result of a performing a GET on the resulting path.
 * </ul>
 *
 * </pre>
 */
public class JsonAPIServerObjectIDResolver<T> implements JsonAPIObjectIDResolver {
    private static final long serialVersionUID = 5583601845986982597L;

    private final JsonAPIObjectIDEncoder<T> objectIDEncoder;
    private Client client = null;

    public JsonAPIServerObjectIDResolver(JsonAPIObjectIDEncoder<T> objectIDEncoder) {
        this.objectIDEncoder = objectIDEncoder;
    }

    /**
     * Provides an instance on which {@link #resolveObjectFor(Object, Class, String, JsonAPIDeserializationContext)} can be called.
     *
     * @param client must be set before {@link #resolveObjectFor(Object, Class, String, JsonAPIDeserializationContext)} is called
     */
    public void setClient(Client client) {
        this.client = client;
    }

    /**
     * @see JsonAPIObjectIDResolver#resolveObjectFor(Object, Class, String, JsonAPIDeserializationContext)
     */
    @Override
    public Object resolveObjectFor(Object id, Class<?> type, String deserializationPath, JsonAPIDeserializationContext jsonAPIDeserializationContext) throws JsonAPIObjectResolutionFailedException {
        Preconditions.checkState(null != client, "Client must have been set before objects can be resolved by this resolver");
        Preconditions.checkNotNull(type);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(deserializationPath));
        Preconditions.checkNotNull(jsonAPIDeserializationContext);

        Object object = null;

        String encodedID = null;
        try {
            encodedID = objectIDEncoder.encodeID((T)id);
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("id does not have the correct type for this resolver. - " + e.getMessage() + " - Deserialization path is " + deserializationPath);
        }


        final Links links = jsonAPIDeserializationContext.getLinks();
        Preconditions.checkState(null != links, "Context links cannot be null. - Deserialization path is " + deserializationPath);

        final Link link = links.get(deserializationPath);
        Preconditions.checkState(null != link, "Link for path cannot be null. - Deserialization path is " + deserializationPath);

        final String href = link.getHref();
        Preconditions.checkState(!Strings.isNullOrEmpty(href), "No href found for link. - Deserialization path is " + deserializationPath);

        final String idPlaceholder = '{' + deserializationPath + '}';
        Preconditions.checkState(href.contains(idPlaceholder), "Link href does not contain expected object id placeholder. Expected to find place holder " + idPlaceholder + " in href. href is " + href + ". - Deserialization path is " + deserializationPath);

        final String url = href.replace(idPlaceholder, UrlEscapers.urlPathSegmentEscaper().escape(encodedID));

        final WebResource objectResource = client.resource(url);
        try {
            object = objectResource.accept("application/json").get(type);
        } catch (UniformInterfaceException e) {
            throw new JsonAPIObjectResolutionFailedException(e);
        } catch (ClientHandlerException e) {
            throw new JsonAPIObjectResolutionFailedException(e);
        }
        return object;
    }
}
