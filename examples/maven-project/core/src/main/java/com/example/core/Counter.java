/*
 * Counts word occurrences in a HashMap: add increments a word's count and count reads it back,
 * with unseen words reading as zero.
 */
package com.example.core;

import java.util.HashMap;
import java.util.Map;

/** Counts words. */
public class Counter {
	private final Map<String, Integer> counts = new HashMap<String, Integer>();

	public void add(String word) {
		Integer count = counts.get(word);
		// A word seen for the first time starts at 1.
		counts.put(word, null == count ? 1 : count + 1);
	}

	public int count(String word) {
		Integer count = counts.get(word);
		return null == count ? 0 : count;
	}
}
