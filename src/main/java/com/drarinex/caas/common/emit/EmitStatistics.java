package com.drarinex.caas.common.emit;

/**
 * Emit statistics as bundled during emit database creation.
 */
public class EmitStatistics {
  /**
   * All four totals are fixed at construction and never validated, so negative or inconsistent
   * counts pass through unchanged.
   */
  private final long blankLines;
  private final long commentLines;
  private final long codeLines;
  private final long inlineCommentLines;

  /**
   * Create a new EmitStatistics object.
   *
   * @param blankLines Total blank lines across all source files.
   * @param commentLines Total comment lines across all source files.
   * @param codeLines Total lines of code across all source files.
   * @param inlineCommentLines Total lines of inline comments across all source files.
   */
  public EmitStatistics(long blankLines, long commentLines, long codeLines, long inlineCommentLines) {
    // The four arguments are all longs in positional order (blank, comment, code, inline), so
    // swapping two at a call site still compiles.
    this.blankLines = blankLines;
    this.commentLines = commentLines;
    this.codeLines = codeLines;
    this.inlineCommentLines = inlineCommentLines;
  }

  /**
   * Get total blank lines.
   *
   * @return total blank lines across all source files.
   */
  public long getTotalBlankLines() {
    return blankLines;
  }

  /**
   * Get total lines of code.
   *
   * @return total lines of code across all source files.
   */
  public long getTotalLinesOfCode() {
    return codeLines;
  }

  /**
   * Get total comment lines.
   *
   * @return total comment lines across all source files.
   */
  public long getTotalLinesOfComments() {
    return commentLines;
  }

  /**
   * Get total inline comment lines.
   *
   * @return total inline comment lines across all source files.
   */
  public long getTotalLinesOfInlineComments() {
    return inlineCommentLines;
  }
}
