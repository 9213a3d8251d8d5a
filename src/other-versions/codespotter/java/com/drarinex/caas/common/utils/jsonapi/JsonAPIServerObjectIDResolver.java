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

import java.util.Set;
import java.util.TreeSet;

/**
 * Implementation for servers.
 * 
 * Does not attempt to resolve if a path that should not be resolved is encountered during deserialization
 * 
 * Does a simple "find and replace" for deserialization path in href
 * 
 */
public class JsonAPIServerObjectIDResolver<T> implements JsonAPIObjectIDResolver {

	private static final long serialVersionUID = 5583601845986982597L;

	private final JsonAPIObjectIDEncoder<T> objectIDEncoder;
	private Set<String> pathsNotToResolve = new TreeSet<String>();
	private Client client = null;

	public JsonAPIServerObjectIDResolver(final JsonAPIObjectIDEncoder<T> objectIDEncoder) {

		this.objectIDEncoder = objectIDEncoder;
	}

	public void setPathsNotToResolve(final String... paths) {

		pathsNotToResolve.clear();

		for (final String path : paths) {

			pathsNotToResolve.add(path);
		}
	}

	public void setClient(final Client client) {
		this.client = client;
	}

	@Override
	public Object resolveObjectFor(final Object id, final Class<?> type, final String deserializationPath,
			final JsonAPIDeserializationContext jsonAPIDeserializationContext)
			throws JsonAPIObjectResolutionFailedException {
		Preconditions.checkState(null != client,
				"Client must have been set before objects can be resolved by this resolver");

		Preconditions.checkNotNull(type);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(deserializationPath));
		Preconditions.checkNotNull(jsonAPIDeserializationContext);

		Object object = null;

		//The object cannot be resolved if id is null or if the current deserialization path should not be resolved. 
		//In these cases, null is returned
		if (null != id && !pathsNotToResolve.contains(deserializationPath)) {

			//Get the encoded ID for this object
			String encodedID = null;
			try {

				encodedID = objectIDEncoder.encodeID((T) id);

			} catch (final ClassCastException e) {

				throw new IllegalArgumentException(
						"id does not have the correct type for this resolver - Deserialization path is "
								+ deserializationPath);
			}

			//Get the url for this object 
			final Links links = jsonAPIDeserializationContext.getLinks();

			Preconditions.checkState(null != links,
					"Context links cannot be null. - Deserialization path is " + deserializationPath);

			final Link link = links.get(deserializationPath);

			Preconditions.checkState(null != link,
					"Link for path cannot be null. - Deserialization path is " + deserializationPath);

			final String href = link.getHref();

			Preconditions.checkState(!Strings.isNullOrEmpty(href),
					"No href found for link. - Deserialization path is " + deserializationPath);

			//Assumes placeholder for id in href is {<<Deserialization Path>>}
			final String idPlaceholder = "{" + deserializationPath + "}";

			Preconditions.checkState(href.contains(idPlaceholder),
					"Link href does not contain expected object id placeholder. Expected to find place holder "
							+ idPlaceholder + " in href. href is " + href + ". - Deserialization path is "
							+ deserializationPath);

			//Find and replace idPlaceholder with encoded id, escaped as a path segment, in url
			final String url = href.replace(idPlaceholder, UrlEscapers.urlPathSegmentEscaper().escape(encodedID));

			//Get the object at the url and deserialize it 
			final WebResource objectResource = client.resource(url);

			try {
				object = objectResource.accept("application/json").get(type);
			} catch (final UniformInterfaceException e) {
				throw new JsonAPIObjectResolutionFailedException(e);
			} catch (ClientHandlerException e) {
				throw new JsonAPIObjectResolutionFailedException(e);
			}
		}

		return object;
	}
}
