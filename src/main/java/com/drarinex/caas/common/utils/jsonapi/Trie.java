package com.drarinex.caas.common.utils.jsonapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Basic trie implementation which supports addition of new entries and testing if a prefix exists.
 * 
 * @param <T>
 *            The type of the sequence elements
 */
public class Trie<T> {
	public static enum MatchMode {
		PARTIAL, EXACT
	}

	private Node root = new Node();
	private Set<List<T>> sequences = new HashSet<List<T>>();

	/**
	 * Tests if the prefix exists in the Trie (or matches the prefix exactly in the case of {@link MatchMode#EXACT}).
	 * 
	 * {@link MatchMode#PARTIAL} matches any prefix which is contained in the Trie. {@link MatchMode#EXACT} matches only
	 * prefixes which were added via {@link #add(Iterable)}.
	 * 
	 * @param prefix
	 *            The prefix to check.
	 * @param matchMode
	 *            See {@link MatchMode}
	 * @return True if Trie contains prefix (exactly if {@link MatchMode#EXACT}), false otherwise.
	 */
	public boolean hasPrefix(final Iterable<T> prefix, final MatchMode matchMode) {

		boolean empty = true;

		//Search through trie for prefix
		Node current = root;
		for (final T entry : prefix) {

			empty = false;

			current = current.getChild(entry);

			if (null == current) {

				return false;
			}
		}

		//Check if the prefix exists 
		switch (matchMode) {

		//If we're testing for partial matches, then any non-empty input prefix which matches will return true. If we're testing for exact matches, then only added prefixes will return true.
		case PARTIAL:
			return !empty;

		case EXACT:
			return current.isEntry();

		default:
			throw new RuntimeException("Unexpected match mode " + matchMode);
		}
	}

	/**
	 * Tests if an instance of this trie is empty (contains no elements).
	 * 
	 * @return True if the trie is empty, false otherwise.
	 */
	public boolean isEmpty() {

		return root.isLeaf();
	}

	/**
	 * Adds a sequence to the trie and marks its last node as an entry.
	 * 
	 * @param sequence
	 *            The sequence to add.
	 */
	public void add(final Iterable<T> sequence) {

		final List<T> sequenceAsList = new ArrayList<T>();
		Node current = root;

		for (final T entry : sequence) {

			current = current.addChild(entry);
			sequenceAsList.add(entry);
		}

		current.makeEntry();
		sequences.add(sequenceAsList);
	}

	public Set<List<T>> getSequences() {

		return sequences;
	}

	private class Node {

		private Map<T, Node> children = new HashMap<T, Node>();
		private boolean entry = false;

		public Node() {
		}

		public Node getChild(final T value) {

			return children.get(value);
		}

		public Node addChild(final T value) {

			Node child = getChild(value);

			if (null == child) {

				child = new Node();
				children.put(value, child);
			}

			return child;
		}

		public boolean isEntry() {

			return entry;
		}

		public void makeEntry() {

			entry = true;
		}

		public boolean isLeaf() {

			return children.isEmpty();
		}
	}
}
