/*
 * Answers whether a dot-separated field path may be accessed, and lists the accessible paths.
 */
package com.drarinex.caas.common.utils.jsonapi;

public interface FieldAccessibilityResult {
	public boolean isFieldAccessible(String field);
	public boolean areAllFieldsAccessible();
	public String getAccessibleFieldsAsCommaSeparatedString();
}
