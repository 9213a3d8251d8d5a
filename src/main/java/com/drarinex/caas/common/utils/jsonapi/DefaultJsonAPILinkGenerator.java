/*
 * Builds a JsonAPI Link from an additional-link annotation by resolving its relative href against
 * the request's base URI. Hrefs that look absolute, or that mix a query string with the {id}
 * template, are rejected up front. The href is then split on '/', and each segment is added to a
 * LinkBuilder; any segment containing {id} has it replaced by the identity key and is added as a
 * template. The link type is taken from the annotation and the link is built with UTF-8 encoding.
 */
package com.drarinex.caas.common.utils.jsonapi;

import com.drarinex.caas.common.utils.jsonapi.annotation.JsonAPIAdditionalLink;
import com.drarinex.caas.common.utils.jsonapi.domain.Link;

import java.io.UnsupportedEncodingException;

/**
 * Default strategy for additional JsonAPI link generation.
 */
public class DefaultJsonAPILinkGenerator implements JsonAPILinkGenerator {

	@Override
	public Link getLink(JsonAPIAdditionalLink jsonAPIAdditionalLink,
			JsonAPIUriInfo jsonAPIUriInfo, String identityLinkKey, Class<?> entityClazz) {
		String hrefAsString = jsonAPIAdditionalLink.href();
		if (isAbsoluteURI(hrefAsString)) {
			throw new IllegalArgumentException("@JsonAPIAdditionalLink annotation href's cannot be absolute.");
		}
		int queryParamsIdx = hrefAsString.indexOf('?');
		// The call is rejected only when both '?' and {id} appear. A query without {id}, as in
		// "a/b?c=d", stays inside the last path segment "b?c=d".
		if (queryParamsIdx != -1 && hrefAsString.contains("{id}")) {
			throw new IllegalArgumentException("@JsonAPIAdditionalLink annotation href's cannot contain query parameters with the special {id} template parameter.");
		}
		LinkBuilder linkBuilder = new LinkBuilder(jsonAPIUriInfo.getBaseUri().toString());
		// For example, "orders/{id}/items" gives ["orders", "{id}", "items"]. A leading '/'
		// produces an empty first element, which is passed to addPathPart.
		String[] pathParts = hrefAsString.split("/");
		for (String pathPart : pathParts) {
			if (pathPart.contains("{id}")) {
				// A null identity key means the entity has no identity property, so {id} has no
				// value to take.
				if (null == identityLinkKey) {
					throw new IllegalArgumentException(
							String.format("The type '%s' has a @JsonAdditionalLink or " +
									"@JsonAPIAdditionalLinks annotation containing an href " +
									"with the {id} template paramater and is missing the " +
									"@JsonIdentityInfo annotation. Use of the {id} template " +
									"parameter with addtional links annotations is only supported " +
									"on types that have an identity property.", entityClazz.getName()));
				}
				// replaceAll substitutes every {id} in the segment. With key "k", "{id}-{id}"
				// becomes "k-k".
				linkBuilder.addPathPartTemplate(pathPart.replaceAll("\\{id\\}", identityLinkKey));
			} else {
				linkBuilder.addPathPart(pathPart);
			}
		}
		try {
			return linkBuilder.withType(jsonAPIAdditionalLink.type()).build("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java platforms are required to support UTF-8, so this checked exception is rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}

	private boolean isAbsoluteURI(String uri) {
		return uri.contains("://");
	}
}
