package com.drarinex.caas.common.emit;

import java.io.IOException;

/**
 * An emit database reader.
 */
public interface EmitReader {

  /**
   * Fetch a subset of statistics bundled at the time of emit database creation. This only returns statistics for
   * translation units that are part of the emit database.
   * @return The emit statistics
   * @throws EmitReaderException An exception occurred when reading the emit database.
   * @see EmitStatistics
   */
  EmitStatistics getStatistics() throws EmitReaderException;

  /**
   * Fetch the contents of a source file stored in the emit database.
   *  @param filename filename of the row in the FileName table
   * @return A stream that will give the contents of the file
   * @throws EmitReaderException An exception occurred when reading the emit database.
   * @throws IOException An IO Exception occurred when reading the emit database.
   * @see SourceFileContents
   */
  SourceFileContents getSourceFileContents(String filename) throws EmitReaderException, IOException;
}
