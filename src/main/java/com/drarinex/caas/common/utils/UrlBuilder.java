/*
 * Builds a URL string by chaining appends onto one mutable buffer. createFromUrl seeds the buffer
 * with a trimmed base URL, and appendUrlPart joins path segments by adding a slash only when the
 * buffer does not already end with one.
 */
package com.drarinex.caas.common.utils;

public class UrlBuilder {

	private final StringBuilder builder;

	public UrlBuilder() {
		this.builder = new StringBuilder();
	}

	public static UrlBuilder createFromUrl(final String url) {
		String normalizedURL;

		// Normalize the URL: drop a single trailing "/"
		final String trimmedURL = url.trim();
		if (trimmedURL.endsWith("/")) {
			// Cut off the last character
			normalizedURL = trimmedURL.substring(0, trimmedURL.length() - 1);
		} else {
			normalizedURL = trimmedURL;
		}
		return (new UrlBuilder()).append(normalizedURL);
	}

	public UrlBuilder append(final String text) {
		this.builder.append(text);
		return this;
	}

	public UrlBuilder append(final char ch) {
		this.builder.append(ch);
		return this;
	}

	public UrlBuilder appendUrlPart(final String urlPart) {
		if (length() == 0 || charAt(length() - 1) != '/') {
			append('/');
		}
		append(urlPart);
		return this;
	}

	public int length() {
		return this.builder.length();
	}

	public char charAt(final int index) {
		return this.builder.charAt(index);
	}

	@Override
	public String toString() {
		return this.builder.toString();
	}
}
