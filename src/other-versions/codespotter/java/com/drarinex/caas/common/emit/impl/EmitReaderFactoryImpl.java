package com.drarinex.caas.common.emit.impl;

import com.drarinex.caas.common.emit.EmitReader;
import com.drarinex.caas.common.emit.EmitReaderException;
import com.drarinex.caas.common.emit.EmitReaderFactory;
import com.drarinex.caas.common.utils.FileAssertionException;
import com.drarinex.caas.common.utils.FileAssertions;

import java.io.File;
import java.io.IOException;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * An emit reading factory.
 * Creates EmitReader instances.
 */
public class EmitReaderFactoryImpl implements EmitReaderFactory {
  /** Default file name for the emit database */
  private static final String emitDatabaseFileName = "emit-db";
  private final Logger logger;

  /**
   * Construct an instance.
   *
   * @param loggerFactory Logger factory provided by external infrastructure
   */
  public EmitReaderFactoryImpl(ILoggerFactory loggerFactory) {
    this.logger = loggerFactory.getLogger(getClass().getName());
  }

  /**
   * Create an emit reader from an emit database file.
   *
   * @param pathToEmitDatabase the location of the emit db file.
   * @return an emit reader instance.
   */
  @Override
  public EmitReader createForDatabase(File pathToEmitDatabase) throws EmitReaderException {
    try {
      FileAssertions.assertIsReadableFile(pathToEmitDatabase, "emit database");
    } catch (FileAssertionException ex) {
      throw new EmitReaderException("Emit database file not readable", pathToEmitDatabase, ex);
    }
    return new EmitReaderImpl(pathToEmitDatabase);
  }

  /**
   * Create an emit reader from an intermediate directory.
   *
   * @param intermediateDirectory the cov-build intermediate directory
   * @return an emit reader instance if it is able to find the emit db, otherwise null.
   */
  @Override
  public EmitReader createForIntermediateDir(File intermediateDirectory) throws EmitReaderException {
    // A null, missing or non-directory argument yields null rather than an exception. Only I/O
    // failures during the scan throw.
    if (null == intermediateDirectory || !intermediateDirectory.exists() || !intermediateDirectory.isDirectory()) {
      return null;
    }
    try {
      File emitDb = findEmitDatabase(intermediateDirectory);
      if (null == emitDb) {
        return null;
      }
      // A database that is found but unreadable throws from createForDatabase instead of returning
      // null.
      return createForDatabase(emitDb);
    } catch (IOException ex) {
      throw new EmitReaderException("IO error occurred when searching for the emit database", ex);
    }
  }

  /**
   * Find the Emit database in the given directory.
   * This will look for files named emit-db in <b>&lt;intermediate
   * directory&gt;/emit/&lt;hostname&gt;/emit-db</b>.
   *
   * @param dir The directory to search
   * @return The emit database if found, otherwise null
   */
  protected File findEmitDatabase(File dir) throws IOException {
    // listFiles returns null on an I/O error. Turning that into an IOException means one
    // unreadable subdirectory aborts the whole search instead of being skipped.
    File[] scannedFiles = dir.listFiles();
    if (null == scannedFiles) {
      throw new IOException(String.format("IO error when scanning directory '%s'", dir.getAbsolutePath()));
    }
    // The search is depth-first in listFiles order, which is unspecified. If several emit-db files
    // qualify, the first one reached wins.
    for (File file : scannedFiles) {
      if (file.isDirectory()) {
        File emitDbFile = findEmitDatabase(file);
        if (null != emitDbFile) {
          return emitDbFile;
        }
      } else if (file.getName().equals(emitDatabaseFileName)) {
        File hostNameDir = file.getParentFile();
        if (null != hostNameDir) {
          File emitDir = hostNameDir.getParentFile();
          // Only a path shaped like .../emit/<any>/emit-db is accepted, and the middle directory's
          // name is not checked. Any other emit-db file is ignored and the search continues.
          if (null != emitDir && emitDir.getName().equals("emit")) {
            logger.debug(String.format("An emit database was found at '%s'", file.getAbsolutePath()));
            return file;
          }
        }
      }
    }
    return null;
  }
}
