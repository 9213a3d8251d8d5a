/*
 * Records which dot-separated field paths are accessible, storing each path as a split sequence in
 * a trie. A new instance treats every field as accessible. Only after clearAllFieldsAccessible
 * does isFieldAccessible consult the stored paths. Paths added while all fields are accessible are
 * still stored and listed, but they do not change any answer until clearAllFieldsAccessible is
 * called.
 */
package com.drarinex.caas.common.utils.jsonapi;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class FieldAccessibilityResultImpl implements FieldAccessibilityResult {
	private boolean allFieldsAccessible;
	private Trie<String> accessibleFields;
	
	public FieldAccessibilityResultImpl() {
		allFieldsAccessible = true;
		accessibleFields = new Trie<String>();
	}
	
	public void clearAllFieldsAccessible() {
		allFieldsAccessible = false;
	}
	
	public Collection<String> getAccessibleFields() {
		List<String> accessibleFields = new ArrayList<String>();
		// Each stored sequence is re-joined with dots, so "a.b" comes back out as "a.b"; the order
		// follows the trie's getSequences.
		for (List<String> sequence : this.accessibleFields.getSequences()) {
			accessibleFields.add(Joiner.on('.').join(sequence));
		}
		return accessibleFields;
	}
	
	public void addAccessibleField(String field) {
		// Guava's Splitter keeps empty segments, so "a..b" is stored as ["a", "", "b"].
		accessibleFields.add(Splitter.on('.').splitToList(field));
	}
	
	public void addAccessibleFields(Collection<String> fields) {
		for (String field : fields) {
			addAccessibleField(field);
		}
	}
	
	public boolean isFieldAccessible(String field) {
		// A null or empty field throws IllegalArgumentException even when all fields are
		// accessible, because this check runs first.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(field));
		
		boolean accessible = false;
		if (allFieldsAccessible) {
			accessible = true;
		} else if (!accessibleFields.isEmpty()) {
			List<String> fieldParts = Splitter.on('.').splitToList(field);
			accessible = accessibleFields.hasPrefix(fieldParts, Trie.MatchMode.EXACT);
		}
		return accessible;
	}

	public boolean areAllFieldsAccessible() {
		return allFieldsAccessible;
	}
	
	public String getAccessibleFieldsAsCommaSeparatedString() {
		return Joiner.on(',').join(getAccessibleFields());
	}
}
