/*
 * Tracks the current position in the object graph during serialization as a stack of path
 * elements, mirrored as a dot-joined string. That path is tested against tries of selected fields
 * and expansions. enterContext pushes an element and enterParentContext pops one, keeping both
 * forms in step; depth is only stored for callers.
 */
package com.drarinex.caas.common.utils.jsonapi;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.LinkedList;

public class JsonAPISerializationContext implements Serializable {
	private static final long serialVersionUID = -1816027382787716736L;

	private final JsonAPIUriInfo jsonAPIUriInfo;

	private final Trie<String> selectedFields;
	private final Trie<String> expands;
	private final LinkedList<String> path = new LinkedList<String>();
	private final StringBuffer pathBuffer = new StringBuffer();

	private int depth = 0;

	public JsonAPISerializationContext(JsonAPIUriInfo jsonAPIUriInfo, Trie<String> selectedFields, Trie<String> expands) {
		this.jsonAPIUriInfo = Preconditions.checkNotNull(jsonAPIUriInfo);
		this.selectedFields = Preconditions.checkNotNull(selectedFields);
		this.expands = Preconditions.checkNotNull(expands);
	}

	public boolean isExpand() {
	    return expands.hasPrefix(path, Trie.MatchMode.EXACT);
	}

	public boolean isSelected() {
	    // An empty selection means there is no field filter, so every path counts as selected.
	    if (selectedFields.isEmpty()) {
	    	return true;
	    } 
	    return selectedFields.hasPrefix(path, Trie.MatchMode.PARTIAL);
	}

	public JsonAPIUriInfo getUriInfo() {
		return jsonAPIUriInfo;
	}

	public Trie<String> getSelectedFields() {
		return selectedFields;
	}

	public Trie<String> getExpands() {
		return expands;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public int getDepth() {
		return depth;
	}
	
	public Iterable<String> getPath() {
		return path;
	}
	
	public String getPathAsString() {
		return pathBuffer.toString();
	}
	
	public void enterContext(String pathElement) {
		// Dots go only between elements, so the first element has no leading dot: entering a and
		// then b gives a.b.
		if (path.size() > 0) {
			pathBuffer.append('.');
		}
		pathBuffer.append(pathElement);
		path.add(pathElement);
	}
	
	public String enterParentContext() {
		String lastPath = path.removeLast();
		// Deletes the popped element and, unless the path is now empty, the dot before it:
		// removing b from a.b deletes from 3-1-1=1, leaving a. On an empty path, removeLast throws
		// NoSuchElementException.
		pathBuffer.delete(pathBuffer.length() - lastPath.length() - (path.size() == 0 ? 0 : 1), pathBuffer.length());
		return lastPath;
	}
	
	public void updateContext(String pathElement) {
		enterParentContext();
		enterContext(pathElement);
	}

	/**
	 * Pops twice in total, once here and once inside updateContext, before pushing pathElement.
	 */
	public void leaveContext(String pathElement) {
		enterParentContext();
		updateContext(pathElement);
	}
}
