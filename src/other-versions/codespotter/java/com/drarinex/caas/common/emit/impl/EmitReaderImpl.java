package com.drarinex.caas.common.emit.impl;

import com.drarinex.caas.common.emit.EmitReader;
import com.drarinex.caas.common.emit.EmitReaderException;
import com.drarinex.caas.common.emit.EmitStatistics;
import com.drarinex.caas.common.emit.SourceFileContents;
import com.drarinex.caas.common.utils.FilenameUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.InflaterInputStream;

import org.tmatesoft.sqljet.core.SqlJetException;
import org.tmatesoft.sqljet.core.SqlJetTransactionMode;
import org.tmatesoft.sqljet.core.table.ISqlJetCursor;
import org.tmatesoft.sqljet.core.table.ISqlJetTable;
import org.tmatesoft.sqljet.core.table.SqlJetDb;

/**
 * An emit database reader.
 * Instances of this class should be constructed using an instance of {@link EmitReaderFactory}.
 *
 * @see EmitReaderFactory
 */
public class EmitReaderImpl implements EmitReader {
  // Table names
  private static final String TABLE_FILE_CONTENTS = "FileContents";
  private static final String TABLE_FILE_NAME = "FileName";
  private static final String TABLE_INPUTFILE = "InputFile";
  private static final String TABLE_INPUTFILESET = "InputFileSet";
  private static final String TABLE_TRANSLATIONUNIT = "TranslationUnit";

  // Index names
  private static final String INDEX_FILE_NAME_COMPONENT = "FileName_component_parent_index";
  private static final String INDEX_TRANSLATIONUNIT_PRIMARYSF = "TranslationUnit_primarySF_index";
  private static final String INDEX_INPUTFILE_FILENAME = "InputFile_filename_md5_hashHi_index";

  // Columns from the InputFile table
  private static final String INPUTFILE_COLUMN_INPUTFILEID = "inputFileId";
  private static final String INPUTFILE_COLUMN_BLANK_LINES = "blankLines";
  private static final String INPUTFILE_COLUMN_COMMENT_LINES = "commentLines";
  private static final String INPUTFILE_COLUMN_CODE_LINES = "codeLines";
  private static final String INPUTFILE_COLUMN_INLINE_COMMENT_LINES = "inlineCommentLines";
  private static final String INPUTFILE_COLUMN_CONTENTS = "contents";

  // Columns from FileContents table
  private static final String FILECONTENTS_COLUMN_CONTENTS = "contents";
  private static final String FILECONTENTS_COLUMN_FILECONTENTSID = "FileContentsId";
  private static final String FILECONTENTS_COLUMN_MD5HASHHI = "contentsHashHi";
  private static final String FILECONTENTS_COLUMN_MD5HASHLO = "contentsHashLo";

  // Columns from TranslationUnit table
  private static final String TRANSLATIONUNIT_COLUMN_TRANSLATIONUNITID = "translationUnitId";
  private static final String TRANSLATIONUNIT_COLUMN_PRIMARYSF = "primarySF";

  // Columns from InputFileSet table
  private static final String INPUTFILESET_COLUMN_INPUTFILESETID = "inputFileSetId";

  /**
   * The path is not checked here. A missing or corrupt file only surfaces when a method opens the
   * database.
   */
  private final File pathToEmitDatabase;

  /**
   * Create a relationship between an emit reader instance and an emit database.
   * Does not check if the database is valid in any way.
   * @param pathToEmitDatabase Path to the emit database that this reader interacts with
   */
  public EmitReaderImpl(File pathToEmitDatabase) {
    this.pathToEmitDatabase = pathToEmitDatabase;
  }

  /**
   * Generate the emit statistics.
   *
   * @return Emit statistics bundled in the database
   * @throws EmitReaderException On database query error
   */
  @Override
  public EmitStatistics getStatistics() throws EmitReaderException {
    // Each public call opens its own handle and closes it in finally, so no database state is kept
    // between calls.
    SqlJetDb database = getReadOnlyDatabase();
    try {
      try {
        database.beginTransaction(SqlJetTransactionMode.READ_ONLY);
        // get the set of translation units from the InputFileSet table
        Set<Long> tus = getTusFromInputfileSet(database);
        // get the set of corresponding primarySF from the TranslationUnit table
        Set<Long> inputFileIds = getPrimarySourceFiles(database, tus);

        ISqlJetTable table = database.getTable(TABLE_INPUTFILE);
        ISqlJetCursor cursor = table.open();

        return getEmitStatisticsFromCursor(inputFileIds, cursor);
      } finally {
        // Commit ends the read-only transaction before close, and this also runs when the body
        // returns or throws.
        database.commit();
        database.close();
      }
    } catch (SqlJetException ex) {
      throw new EmitReaderException("Unable to read statistics from emit database", pathToEmitDatabase, ex);
    }
  }

  /**
   * The set of input file IDs that are primary source files of the given translation units.
   * @param database sqljet open database
   * @param tuIds set of tus to look up
   * @return Set of file ids
   * @throws SqlJetException A database error occurred.
   */
  private Set<Long> getPrimarySourceFiles(SqlJetDb database, Set<Long> tuIds) throws SqlJetException {
    // A set is used so that translation units sharing one primary source file count that file only
    // once in the statistics.
    Set<Long> inputFileIds = new HashSet<>();
    ISqlJetTable table = database.getTable(TABLE_TRANSLATIONUNIT);
    ISqlJetCursor cursor = table.open();
    // The do/while reads the current row before advancing, so this eof check keeps an empty table
    // from being read.
    if (!cursor.eof()) {
      do {
        long tuId = cursor.getInteger(TRANSLATIONUNIT_COLUMN_TRANSLATIONUNITID);
        if (tuIds.contains(tuId)) {
          inputFileIds.add(cursor.getInteger(TRANSLATIONUNIT_COLUMN_PRIMARYSF));
        }
      } while (cursor.next());
    }
    return inputFileIds;
  }

  /**
   * The set of translation unit IDs that are part of the intermediate directory captured by this emit db
   * @param database sqljet open database
   * @return the set of TU ids
   * @throws SqlJetException An exception occurred when trying to get the table.
   */
  private Set<Long> getTusFromInputfileSet(SqlJetDb database) throws SqlJetException {
    Set<Long> tuIds = new HashSet<>();
    ISqlJetTable table = database.getTable(TABLE_INPUTFILESET);
    ISqlJetCursor cursor = table.open();
    if (!cursor.eof()) {
      do {
        // inputFileSetId values are collected as translation unit IDs and are matched against
        // translationUnitId in getPrimarySourceFiles.
        tuIds.add(cursor.getInteger(INPUTFILESET_COLUMN_INPUTFILESETID));
      } while (cursor.next());
    }
    return tuIds;
  }

  /**
   * Only InputFile rows whose id is in inputFileIds are summed. Example: with ids 3 and 7 whose
   * codeLines are 120 and 80, the code total is 200. An id with no row adds nothing.
   */
  protected EmitStatistics getEmitStatisticsFromCursor(Set<Long> inputFileIds, ISqlJetCursor cursor) throws
      SqlJetException {
    long blankLines = 0;
    long commentLines = 0;
    long codeLines = 0;
    long inlineCommentLines = 0;
    if (!cursor.eof()) {
      do { // go through the database
        long inputFileId = cursor.getInteger(INPUTFILE_COLUMN_INPUTFILEID);
        //check if inputFileId is in the set of PrimarySourceFileIds
        if (inputFileIds.contains(inputFileId)) {
          blankLines += cursor.getInteger(INPUTFILE_COLUMN_BLANK_LINES);
          commentLines += cursor.getInteger(INPUTFILE_COLUMN_COMMENT_LINES);
          codeLines += cursor.getInteger(INPUTFILE_COLUMN_CODE_LINES);
          inlineCommentLines += cursor.getInteger(INPUTFILE_COLUMN_INLINE_COMMENT_LINES);
        }
      } while (cursor.next());
    }
    return new EmitStatistics(blankLines, commentLines,
        codeLines, inlineCommentLines);
  }

  /**
   * Fetch the contents of a source file stored in the emit database.
   *
   * @param filename filename of the row in the FileName table
   * @return A stream that will give the contents of the file
   * @throws EmitReaderException      An exception occurred when reading the emit database.
   * @throws IOException An IO Exception occurred when reading the emit database.
   */
  @Override
  public SourceFileContents getSourceFileContents(String filename) throws EmitReaderException, IOException {
    SqlJetDb database = getReadOnlyDatabase();
    try {
      try {
        database.beginTransaction(SqlJetTransactionMode.READ_ONLY);

        ISqlJetTable filenameTable = database.getTable(TABLE_FILE_NAME);
        long filenameRowId = getFilenameRowId(filenameTable, filename);
        // An unknown filename returns null rather than throwing. The finally block still closes
        // the database.
        if (filenameRowId == -1) {
          return null;
        }

        // get the file contents id for filename
        long fileContentsId = getFileContentsIdWithTranslationUnitForFilename(filenameRowId, filename, database);
        ISqlJetTable fileContentsTable = database.getTable(TABLE_FILE_CONTENTS);
        ISqlJetCursor cursor = fileContentsTable.open();

        // An empty FileContents table is an error, not a null result. The loop below is a linear
        // scan that matches on FileContentsId.
        if (cursor.eof())
          throw new EmitReaderException("Unable to find source file contents row", pathToEmitDatabase);
        do {
          if (cursor.getInteger(FILECONTENTS_COLUMN_FILECONTENTSID) == fileContentsId) {
            long md5hashHi = cursor.getInteger(FILECONTENTS_COLUMN_MD5HASHHI);
            long md5hashLo = cursor.getInteger(FILECONTENTS_COLUMN_MD5HASHLO);
            InputStream contents = cursor.getBlobAsStream(FILECONTENTS_COLUMN_CONTENTS);
            // Stored contents are zlib-compressed, and the inflater decompresses them lazily as
            // the caller reads.
            return new SourceFileContents(md5hashHi, md5hashLo, new InflaterInputStream(contents));
          }
        } while (cursor.next());

        // The query should have been successfully performed so it's an internal error if no result is found.
        throw new EmitReaderException(
            String.format("Unable to find source file contents for %s", filename),
            pathToEmitDatabase);
      } finally {
        database.commit();
        database.close();
      }
    } catch (SqlJetException ex) {
      throw new EmitReaderException("Unable to get source file contents", pathToEmitDatabase, ex);
    }
  }

  /**
   * Given a requested file name and the filename row ID, use the InputFile table
   * to get its FileContentsId, preferring an input file that is the primary source file
   * of a translation unit and otherwise falling back to the last one found.
   *
   * @param filenameRowId ID of a filename entry
   * @param fileName String representation of absolute file path
   * @param database SqlJet database handle
   * @return FileContentsId
   * @throws SqlJetException On deeper level database query failure
   * @throws EmitReaderException No file contents were found for this filename.
   */
  private Long getFileContentsIdWithTranslationUnitForFilename(long filenameRowId, String fileName, SqlJetDb database)
      throws SqlJetException, EmitReaderException {
    ISqlJetTable inputFilesTable = database.getTable(TABLE_INPUTFILE);

    // Only the filename row id is supplied, so every InputFile row with this filename matches.
    ISqlJetCursor inputFileCursor =
        inputFilesTable.lookup(INDEX_INPUTFILE_FILENAME, new Object[]{filenameRowId});

    ISqlJetTable translationUnitTable = database.getTable(TABLE_TRANSLATIONUNIT);

    if (!inputFileCursor.eof()) {
      Long contentsId;
      do {
        Long inputFileId = inputFileCursor.getInteger(INPUTFILE_COLUMN_INPUTFILEID);
        contentsId =
            inputFileCursor.getInteger(INPUTFILE_COLUMN_CONTENTS);

        // The first input file that is the primarySF of some translation unit wins. Otherwise the
        // contents id of the last row visited is used.
        ISqlJetCursor tuCursor =
            translationUnitTable.lookup(INDEX_TRANSLATIONUNIT_PRIMARYSF, new Object[]{inputFileId});
        if (!tuCursor.eof()) {
          return contentsId;
        }
      } while (inputFileCursor.next());

      if (null != contentsId) {
        return contentsId;
      }
    }
    // Reached only when no InputFile row references the filename.
    throw new EmitReaderException(String.format("Unable to find the file contents for %s", fileName));
  }

  /**
   * Find the FileName table row ID of a specific source file.
   *
   * @param filename Source file to look up.
   * @return Row ID of the source file entry in the FileName table or -1 if the filename was not found.
   * @throws EmitReaderException The database could not be queried.
   */
  protected long getFilenameRowId(String filename) throws EmitReaderException {
    SqlJetDb database = getReadOnlyDatabase();
    try {
      try {
        database.beginTransaction(SqlJetTransactionMode.READ_ONLY);

        ISqlJetTable filenameTable = database.getTable(TABLE_FILE_NAME);

        return getFilenameRowId(filenameTable, filename);
      } finally {
        database.commit();
        database.close();
      }
    } catch (SqlJetException ex) {
      throw new EmitReaderException("Unable to get filename row id", pathToEmitDatabase, ex);
    }
  }

  /**
   * Recursively resolve a full path to its row ID in the FileName table, one path component at a time.
   *
   * @param filenameTable Database table object corresponding to the FileName table
   * @param filename Full filesystem path to be resolved
   * @return Row ID of the filename entry or -1 if the filename was not found.
   * @throws SqlJetException Deep inside the database, something went wrong.
   * @throws EmitReaderException The table was queried, however more than 1 result was found.
   */
  protected long getFilenameRowId(ISqlJetTable filenameTable, String filename) throws SqlJetException,
      EmitReaderException {
    String component;
    long parentRowId;

    // Resolution starts at the root, whose parent id is -1, and each deeper component is looked up
    // under its parent's row. Example: "/a/b.c" resolves "/" to, say, 1, then "a" under 1 to 5,
    // then "b.c" under 5. A missing ancestor passes -1 down as the parent.
    if (FilenameUtils.isFilesystemRoot(filename)) {
      component = filename;
      parentRowId = -1;
    } else {
      parentRowId = getFilenameRowId(filenameTable, FilenameUtils.getPath(filename));
      component = FilenameUtils.getName(filename);
    }

    ISqlJetCursor cursor = filenameTable.lookup(INDEX_FILE_NAME_COMPONENT, new Object[]{component, parentRowId});
    // The lookup is retried with the lowercased component when the exact key finds nothing.
    if (cursor.eof()) {
      // try to find a lowercase match
      cursor = filenameTable.lookup(INDEX_FILE_NAME_COMPONENT, new Object[]{component.toLowerCase(), parentRowId});
    }

    // A row is accepted only if its case-preserved name equals the requested component exactly.
    // "Foo.c" matches a row preserved as "Foo.c", but "FOO.c" yields -1 even though the lowercase
    // lookup found that row.
    long rowId =
        !cursor.eof() && component.equals(cursor.getString("case_preserved_component"))
            ? cursor.getRowId() : -1L;

    // A second row for the same component and parent throws, even when the first row was rejected
    // by the case check.
    if (cursor.next()) {
      throw new EmitReaderException("Expected a single result during filename resolution", pathToEmitDatabase);
    }

    return rowId;
  }

  /**
   * Create a read-only instance of the SqlJetDB.
   *
   * @return An object wrapping a read-only database handle.
   * @throws EmitReaderException Unable to open the database.
   */
  protected SqlJetDb getReadOnlyDatabase() throws EmitReaderException {
    try {
      // Passing false opens the file without write access.
      return SqlJetDb.open(pathToEmitDatabase, false);
    } catch (SqlJetException ex) {
      throw new EmitReaderException("Unable to open the emit database", pathToEmitDatabase, ex);
    }
  }
}
