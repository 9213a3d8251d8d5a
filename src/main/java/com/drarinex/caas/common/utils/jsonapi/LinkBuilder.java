/*
 * Builds a Link whose href is the base URL followed by path parts in the order they were added,
 * with an optional type attached. Plain parts are URL-encoded with the charset given to build,
 * while parts wrapped in the template markers are appended verbatim.
 */
package com.drarinex.caas.common.utils.jsonapi;

import com.drarinex.caas.common.utils.jsonapi.domain.Link;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class LinkBuilder {
	private final String baseURL;
	private final List<String> pathParts = new ArrayList<String>();
	private String type;

	public LinkBuilder(final String baseURL) {
		this.baseURL = baseURL;
	}

	public LinkBuilder addPathPart(final String pathPart) {
		pathParts.add(pathPart);

		return this;
	}

	public LinkBuilder addPathPartTemplate(final String pathPart) {

		final String templatedPathPart = String.format("%s%s%s", JsonAPIConstants.START_TEMPLATE_PATH_PART, pathPart,
				JsonAPIConstants.END_TEMPLATE_PATH_PART);

		addPathPart(templatedPathPart);

		return this;
	}

	public LinkBuilder withType(final String type) {
		this.type = type;
		return this;
	}

	public Link build(final String charset) throws UnsupportedEncodingException {
		final StringBuilder hrefBuilder = new StringBuilder();

		hrefBuilder.append(baseURL);

		// Drops one trailing slash so the slash before each part isn't doubled; baseURL must be
		// non-empty for this charAt.
		if (hrefBuilder.charAt(hrefBuilder.length() - 1) == '/') {
			hrefBuilder.deleteCharAt(hrefBuilder.length() - 1);
		}

		for (final String pathPart : pathParts) {
			hrefBuilder.append("/");

			// A part needs both markers to skip encoding, which keeps the markers themselves from
			// being escaped.
			if (pathPart.startsWith(JsonAPIConstants.START_TEMPLATE_PATH_PART)
					&& pathPart.endsWith(JsonAPIConstants.END_TEMPLATE_PATH_PART)) {

				hrefBuilder.append(pathPart);
			} else {

				// Form encoding writes a space as '+', which a path reads literally
				hrefBuilder.append(URLEncoder.encode(pathPart, charset).replace("+", "%20"));
			}
		}

		return new Link(hrefBuilder.toString(), type);
	}
}
