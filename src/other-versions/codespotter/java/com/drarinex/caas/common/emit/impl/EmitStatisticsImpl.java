/*
 * Immutable holder of line counts by kind (blank, comment, code and inline comment), fixed at
 * construction and returned unchanged by the getters.
 */
package com.drarinex.caas.common.emit.impl;

import com.drarinex.caas.common.emit.EmitStatistics;

public class EmitStatisticsImpl implements EmitStatistics {

	private final long blankLines;
	private final long commentLines;
	private final long codeLines;
	private final long inlineCommentLines;

	/**
	 * The argument order is blank, comment, code, inline comment, and the values are stored as
	 * given with no range check.
	 */
	public EmitStatisticsImpl(final long blankLines, final long commentLines,
			final long codeLines, final long inlineCommentLines) {
		this.blankLines = blankLines;
		this.commentLines = commentLines;
		this.codeLines = codeLines;
		this.inlineCommentLines = inlineCommentLines;
	}

	@Override
	public long getTotalBlankLines() {
		return this.blankLines;
	}

	@Override
	public long getTotalLinesOfCode() {
		return this.codeLines;
	}

	@Override
	public long getTotalLinesOfComments() {
		return this.commentLines;
	}

	@Override
	public long getTotalLinesOfInlineComments() {
		return this.inlineCommentLines;
	}
}
