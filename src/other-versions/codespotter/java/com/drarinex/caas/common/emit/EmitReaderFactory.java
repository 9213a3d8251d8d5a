package com.drarinex.caas.common.emit;

import java.io.File;

/**
 * An emit reading factory.
 * Implementations of this interface create emit readers.
 */
public interface EmitReaderFactory {
  /**
   * Create an emit reader from a specific emit database instance.
   * @param pathToEmitDatabase Path to the emit database
   * @throws EmitReaderException the database could not be opened
   * @return an emit reader.
   */
  EmitReader createForDatabase(File pathToEmitDatabase) throws EmitReaderException;

  /**
   * Create an emit reader from an intermediate directory. The implementation will recursively search
   * the directory for a file named emit-db
   * @param intermediateDirectory the path to an intermediate directory
   * @throws EmitReaderException the database could not be opened
   * @return an emit reader if the database was found, null otherwise.
   * @see EmitReaderFactory#createForDatabase(File)
   */
  EmitReader createForIntermediateDir(File intermediateDirectory) throws EmitReaderException;
}
