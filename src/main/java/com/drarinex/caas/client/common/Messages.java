/*
 * Serves this package's user texts from the messages resource bundle, loaded once at class
 * initialisation; format fills placeholders such as {0} through MessageFormat.
 */
package com.drarinex.caas.client.common;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The texts of this package, read from its {@code messages.properties} bundle.
 */
public final class Messages {

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.drarinex.caas.client.common.messages");

	private Messages() {
	}

	public static String getString(final String key) {
		// An unknown key throws MissingResourceException.
		return RESOURCE_BUNDLE.getString(key);
	}

	public static String format(final String key, final Object... arguments) {
		return MessageFormat.format(getString(key), arguments);
	}
}
