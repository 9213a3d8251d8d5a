/*
 * Holds successful and failed translation unit counts plus a language set, the same figures
 * TranslationUnitList computes. The set is stored and returned as passed.
 */
package com.drarinex.caas.common.emit;

import java.util.Set;

public class TranslationUnitStatistics {
	private final int successfulTuCount;
	private final int failedTuCount;
	private Set<String> tuLanguages;

	public TranslationUnitStatistics(int successfulTuCount, int failedTuCount, Set<String> tuLanguages) {
		super();
		this.successfulTuCount = successfulTuCount;
		this.failedTuCount = failedTuCount;
		this.tuLanguages = tuLanguages;
	}

	public int getSuccessfulTuCount() {
		return successfulTuCount;
	}

	public int getFailedTuCount() {
		return failedTuCount;
	}

	public Set<String> getTuLanguages() {
		return tuLanguages;
	}
}
