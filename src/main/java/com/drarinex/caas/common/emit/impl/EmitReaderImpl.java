/*
 * Reads a SqlJet emit database file in read-only transactions, and runs the cov-manage-emit
 * binary, to answer EmitReader queries. Line statistics sum the InputFile counters of files that
 * are some TranslationUnit's primarySF. Source contents are found by resolving a path to one
 * FileName row, picking an InputFile row for it, and returning the matching FileContents blob.
 * Path resolution recurses from the root, component by component, through the FileName index keyed
 * on component name and parent row id. Each database method opens its own handle and commits and
 * closes it in a finally block, so no database state is kept between calls.
 */
package com.drarinex.caas.common.emit.impl;

import static com.google.common.base.Preconditions.checkNotNull;

import com.drarinex.caas.common.Messages;
import com.drarinex.caas.common.emit.EmitReader;
import com.drarinex.caas.common.emit.EmitReaderException;
import com.drarinex.caas.common.emit.EmitStatistics;
import com.drarinex.caas.common.emit.SourceFileContents;
import com.drarinex.caas.common.emit.TranslationUnitList;
import com.drarinex.caas.common.emit.TranslationUnitStatistics;
import com.drarinex.caas.common.exec.CommandLine;
import com.drarinex.caas.common.exec.ExecuteException;
import com.drarinex.caas.common.exec.ExecutorFactory;
import com.drarinex.caas.common.exec.ExecutorResult;
import com.drarinex.caas.common.utils.FilenameUtils;
import com.drarinex.caas.common.utils.StringUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.InflaterInputStream;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.tmatesoft.sqljet.core.SqlJetException;
import org.tmatesoft.sqljet.core.SqlJetTransactionMode;
import org.tmatesoft.sqljet.core.table.ISqlJetCursor;
import org.tmatesoft.sqljet.core.table.ISqlJetTable;
import org.tmatesoft.sqljet.core.table.SqlJetDb;

public class EmitReaderImpl implements EmitReader {
    private static final String TABLE_FILE_CONTENTS = "FileContents";
    private static final String TABLE_FILE_NAME = "FileName";
    private static final String TABLE_INPUTFILE = "InputFile";
    private static final String TABLE_TRANSLATIONUNIT = "TranslationUnit";

    /**
     * Index on FileName looked up with the key (component name, parent row id); a root component
     * uses parent row id -1.
     */
    private static final String INDEX_FILE_NAME_COMPONENT = "FileName_component_parent_index";
    /**
     * Index on TranslationUnit looked up by an InputFile id, to test whether that file is a
     * translation unit's primary source file.
     */
    private static final String INDEX_TRANSLATIONUNIT_PRIMARYSF = "TranslationUnit_primarySF_index";
    /**
     * Index on InputFile looked up by a FileName row id alone, giving every InputFile row recorded
     * for that name.
     */
    private static final String INDEX_INPUTFILE_FILENAME = "InputFile_filename_md5_hashHi_index";

    private static final String INPUTFILE_COLUMN_INPUTFILEID = "inputFileId";
    private static final String INPUTFILE_COLUMN_BLANK_LINES = "blankLines";
    private static final String INPUTFILE_COLUMN_COMMENT_LINES = "commentLines";
    private static final String INPUTFILE_COLUMN_CODE_LINES = "codeLines";
    private static final String INPUTFILE_COLUMN_INLINE_COMMENT_LINES = "inlineCommentLines";
    /**
     * Holds a FileContents id, not the text itself; it links an InputFile row to its FileContents
     * row.
     */
    private static final String INPUTFILE_COLUMN_CONTENTS = "contents";
    /**
     * Compared across the InputFile rows of one name to choose the newest when no row is a primary
     * source file.
     */
    private static final String INPUTFILE_COLUMN_TIMESTAMP = "timestamp";

    /**
     * Compressed blob; getSourceFileContents wraps it in an InflaterInputStream so callers read
     * decompressed bytes.
     */
    private static final String FILECONTENTS_COLUMN_CONTENTS = "contents";
    private static final String FILECONTENTS_COLUMN_FILECONTENTSID = "FileContentsId";
    /**
     * The content hash is stored as two 64-bit halves, high and low, and passed on as such.
     */
    private static final String FILECONTENTS_COLUMN_MD5HASHHI = "contentsHashHi";
    private static final String FILECONTENTS_COLUMN_MD5HASHLO = "contentsHashLo";

    private static final String TRANSLATIONUNIT_COLUMN_PRIMARYSF = "primarySF";

    private final Logger logger;
    private final File pathToEmitDatabase;
    private final File intermediateDirectory;
    private final ExecutorFactory executorFactory;
    /**
     * Used only to parse the list-json output of cov-manage-emit into a TranslationUnitList.
     */
    private final ObjectMapper translationUnitObjectMapper;

    /**
     * Every argument must be non-null; checkNotNull throws NullPointerException at construction
     * otherwise.
     */
    public EmitReaderImpl(ILoggerFactory loggerFactory, ExecutorFactory executorFactory,
                          File intermediateDirectory, File pathToEmitDatabase, ObjectMapper translationUnitObjectMapper) {
        this.logger = checkNotNull(loggerFactory).getLogger(getClass().getName());
        this.executorFactory = checkNotNull(executorFactory);
        this.pathToEmitDatabase = checkNotNull(pathToEmitDatabase);
        this.intermediateDirectory = checkNotNull(intermediateDirectory);
        this.translationUnitObjectMapper = checkNotNull(translationUnitObjectMapper);
    }

    @Override
    public EmitStatistics getStatistics() throws EmitReaderException {
        // The database is opened outside the try, so a failure to open surfaces as the
        // EmitReaderException from getReadOnlyDatabase and skips the commit and close.
        SqlJetDb database = getReadOnlyDatabase();
        try {
            try {
                database.beginTransaction(SqlJetTransactionMode.READ_ONLY);
                // Primary source ids are collected first because the InputFile scan below counts
                // only rows whose id is in this set; input files that are no translation unit's
                // primarySF contribute nothing.
                final Set<Long> inputFileIds = getPrimarySourceFiles(database);
                final ISqlJetTable table = database.getTable(TABLE_INPUTFILE);
                final ISqlJetCursor cursor = table.open();
                return getEmitStatisticsFromCursor(inputFileIds, cursor);
            } finally {
                // Runs whether the read succeeded or threw; a SqlJetException raised here is
                // wrapped like any other read error.
                database.commit();
                database.close();
            }
        } catch (SqlJetException ex) {
            throw new EmitReaderException("Unable to read statistics from emit database", pathToEmitDatabase, ex);
        }
    }

    /**
     * Scans every TranslationUnit row and gathers its primarySF value; the set merges duplicates,
     * and an empty table yields an empty set, which later makes all statistics zero.
     */
    private Set<Long> getPrimarySourceFiles(SqlJetDb database) throws SqlJetException {
        Set<Long> inputFileIds = new HashSet<>();
        final ISqlJetTable table = database.getTable(TABLE_TRANSLATIONUNIT);
        final ISqlJetCursor cursor = table.open();
        // The eof check is needed because the do-while reads the current row before calling next.
        if (cursor.eof()) {
            return inputFileIds;
        }
        do {
            inputFileIds.add(cursor.getInteger(TRANSLATIONUNIT_COLUMN_PRIMARYSF));
        } while (cursor.next());
        return inputFileIds;
    }

    /**
     * Sums four line counters over the InputFile rows whose inputFileId is in the given set. For
     * example, with ids {1, 3} and rows 1, 2 and 3 holding 10, 5 and 7 code lines, codeLines is
     * 17. An empty cursor gives all zeros.
     */
    protected EmitStatistics getEmitStatisticsFromCursor(Set<Long> inputFileIds, ISqlJetCursor cursor) throws SqlJetException {
        long blankLines = 0;
        long commentLines = 0;
        long codeLines = 0;
        long inlineCommentLines = 0;
        if (!cursor.eof()) {
            do {
                final long inputFileId = cursor.getInteger(INPUTFILE_COLUMN_INPUTFILEID);
                if (inputFileIds.contains(inputFileId)) {
                    blankLines += cursor.getInteger(INPUTFILE_COLUMN_BLANK_LINES);
                    commentLines += cursor.getInteger(INPUTFILE_COLUMN_COMMENT_LINES);
                    codeLines += cursor.getInteger(INPUTFILE_COLUMN_CODE_LINES);
                    inlineCommentLines += cursor.getInteger(INPUTFILE_COLUMN_INLINE_COMMENT_LINES);
                }
            } while (cursor.next());
        }
        return new EmitStatistics(blankLines, commentLines, codeLines, inlineCommentLines);
    }

    @Override
    public SourceFileContents getSourceFileContents(String filename) throws EmitReaderException, IOException {
        // As in getStatistics, the handle is opened before the try and closed in the finally
        // block.
        SqlJetDb database = getReadOnlyDatabase();

        try {
            try {
                database.beginTransaction(SqlJetTransactionMode.READ_ONLY);

                final ISqlJetTable filenameTable = database.getTable(TABLE_FILE_NAME);
                // Several rows, from different parent matches or from the exact and lower-cased
                // lookups hitting different rows, are reported as an error rather than picking
                // one.
                final long[] filenameRowIds = getMatchingFilenameRowIds(filenameTable, filename);
                if (filenameRowIds.length > 1) {
                    throw new EmitReaderException(String.format("Found %d matches in the emit database for '%s'. Expected 0 or 1.", filenameRowIds.length, filename));
                }
                // No match means the name is not in the database; null is returned rather than an
                // exception.
                if (filenameRowIds.length == 0 || filenameRowIds[0] == -1) {
                    return null; // Record not found, so no source file contents
                }
                // Chooses which recorded version of the file to read; throws when the name has no
                // InputFile row with a usable timestamp.
                long fileContentsId = getFileContentsIdWithTranslationUnitForFilename(filenameRowIds[0], filename, database);

                final ISqlJetTable fileContentsTable = database.getTable(TABLE_FILE_CONTENTS);
                final ISqlJetCursor cursor = fileContentsTable.open();
                // FileContents is scanned linearly for the chosen id; an empty table and a missing
                // id throw different messages.
                if (!cursor.eof()) {
                    do {
                        if (cursor.getInteger(FILECONTENTS_COLUMN_FILECONTENTSID) == fileContentsId) {
                            final long md5hashHi = cursor.getInteger(FILECONTENTS_COLUMN_MD5HASHHI);
                            final long md5hashLo = cursor.getInteger(FILECONTENTS_COLUMN_MD5HASHLO);
                            final InputStream contents = cursor.getBlobAsStream(FILECONTENTS_COLUMN_CONTENTS);
                            // The blob stream is wrapped so callers read decompressed bytes; the
                            // two hash halves are returned alongside it.
                            return new SourceFileContents(md5hashHi, md5hashLo, new InflaterInputStream(contents));
                        }
                    } while (cursor.next());
                    throw new EmitReaderException(String.format("Unable to find source file contents for %s", filename), pathToEmitDatabase);
                }

                throw new EmitReaderException("Unable to find source file contents row", pathToEmitDatabase);
            } finally {
                database.commit();
                database.close();
            }
        } catch (SqlJetException ex) {
            throw new EmitReaderException("Unable to get source file contents", pathToEmitDatabase, ex);
        }
    }

    /**
     * Walks the InputFile rows for one FileName row in index order, tracking the strictly highest
     * timestamp seen. At each new maximum it checks whether that input file is a translation
     * unit's primarySF and, if so, returns its contents id at once; otherwise, after the walk, it
     * returns the contents id of the newest row. Example: rows with timestamps 5 (primary) then 9
     * return row 5; rows 9 then 5 (primary) return row 9, since 5 never becomes a new maximum.
     */
    private Long getFileContentsIdWithTranslationUnitForFilename(long filenameRowId, String fileName, SqlJetDb database) throws SqlJetException, EmitReaderException {
        ISqlJetTable inputFilesTable = database.getTable(TABLE_INPUTFILE);
        ISqlJetCursor inputFileCursor = inputFilesTable.lookup(INDEX_INPUTFILE_FILENAME, filenameRowId);

        ISqlJetTable translationUnitTable = database.getTable(TABLE_TRANSLATIONUNIT);

        if (!inputFileCursor.eof()) {
            Long inputFileId = null;
            Long contentsId = null;
            // Starting at 0 means rows with a timestamp of 0 or below are never chosen, and equal
            // timestamps keep the earlier row; if no row is above 0, contentsId stays null and the
            // method throws.
            Long lastTimestamp = 0L;
            do {
                Long timestamp = inputFileCursor.getInteger(INPUTFILE_COLUMN_TIMESTAMP);

                // We need to iterate through all inputFile rows, keeping track of the highest timestampe.
                // Once we exhaust all input file cursors, we process the file with the fileId that corresponds
                // to the file information with the highest timestamp

                if (timestamp > lastTimestamp) {
                    lastTimestamp = timestamp;
                    inputFileId = inputFileCursor.getInteger(INPUTFILE_COLUMN_INPUTFILEID);
                    contentsId = inputFileCursor.getInteger(INPUTFILE_COLUMN_CONTENTS);

                    // Check if the file we are looking up is the primary source file for the trunslation unit.
                    // If it is, then we have the information we need.
                    ISqlJetCursor tuCursor = translationUnitTable.lookup(INDEX_TRANSLATIONUNIT_PRIMARYSF, inputFileId);
                    // Any TranslationUnit row whose primarySF is this input file counts; that
                    // row's own columns are not read.
                    if (!tuCursor.eof()) {
                        return contentsId;
                    }
                }
            } while (inputFileCursor.next());
            // We have exhausted all input file cursors and no file was marked a primary source.
            // We are going to fallback to the file with the highest timestamp
            if (null != contentsId) {
                return contentsId;
            }
        }
        // Unexpected error
        throw new EmitReaderException(String.format("Unable to find the file contents for %s", fileName));
    }

    /**
     * Resolves a path with its own read-only database handle; returns -1 when nothing matches and
     * throws when more than one row does.
     */
    protected long getFilenameRowId(final String filename) throws EmitReaderException {
        final SqlJetDb database = getReadOnlyDatabase();
        try {
            try {
                database.beginTransaction(SqlJetTransactionMode.READ_ONLY);
                final ISqlJetTable filenameTable = database.getTable(TABLE_FILE_NAME);
                final long[] matchingRowIds = getMatchingFilenameRowIds(filenameTable, filename);
                if (matchingRowIds.length > 1) {
                    throw new EmitReaderException(String.format("Found %d matches in the emit database for '%s'. Expected 0 or 1.", matchingRowIds.length, filename));
                }
                return matchingRowIds.length == 0 ? -1L : matchingRowIds[0];
            } finally {
                database.commit();
                database.close();
            }
        } catch (SqlJetException ex) {
            throw new EmitReaderException("Unable to get filename row id", pathToEmitDatabase, ex);
        }
    }

    /**
     * Resolves a path recursively: a filesystem root, per FilenameUtils.isFilesystemRoot, is
     * looked up under parent id -1, and any other path first resolves its parent path from
     * FilenameUtils.getPath, then looks up its last name from FilenameUtils.getName under each
     * parent row found. For example, if the parent resolves to rows {4, 7}, the name is looked up
     * under both 4 and 7. A parent with no match yields an empty array, which empties every level
     * below it.
     */
    protected long[] getMatchingFilenameRowIds(final ISqlJetTable filenameTable, final String filename) throws SqlJetException, EmitReaderException {
        final String component;
        final long[] parentRowIds;
        if (FilenameUtils.isFilesystemRoot(filename)) {
            component = filename;
            parentRowIds = new long[] { -1L };
        } else {
            parentRowIds = getMatchingFilenameRowIds(filenameTable, FilenameUtils.getPath(filename));
            component = FilenameUtils.getName(filename);
        }
        // The set merges rows found more than once, such as when the exact and lower-cased lookups
        // hit the same row.
        final Set<Long> rowIds = Sets.newHashSet();
        for (final long parentRowId : parentRowIds) {
            for (final long rowId : findParentRowMatches(filenameTable, parentRowId, component)) {
                // -1 marks a lookup with no accepted row and is dropped here.
                if (rowId != -1L) {
                    rowIds.add(rowId);
                }
            }
        }
        return Longs.toArray(rowIds);
    }

    /**
     * Always runs the exact lookup; a name with upper-case letters gets a second lookup keyed by
     * its lower-cased form, still requiring the stored case-preserved name to equal the original.
     * For "Foo.c" the keys are "Foo.c" and "foo.c", each accepted only if case_preserved_component
     * is "Foo.c". The result may hold -1 entries for misses.
     */
    private long[] findParentRowMatches(final ISqlJetTable filenameTable, final long parentRowId, final String component) throws SqlJetException, EmitReaderException {
        final long rowId = findParentRowMatch(filenameTable, parentRowId, component, component);
        // If the component is not all lower-case, also perform a case-insensitive search.
        if (component.toLowerCase().equals(component)) {
            return new long[] { rowId };
        } else {
            final long normalizedRowId = findParentRowMatch(filenameTable, parentRowId, component.toLowerCase(), component);
            return new long[] { rowId, normalizedRowId };
        }
    }

    /**
     * Looks up the index with (searchComponentName, parentRowId) and accepts the first row only
     * when its case_preserved_component equals actualComponentName exactly; otherwise returns -1.
     */
    private long findParentRowMatch(final ISqlJetTable filenameTable, final long parentRowId, final String searchComponentName, final String actualComponentName) throws SqlJetException, EmitReaderException {
        long rowId = -1;
        final ISqlJetCursor cursor = filenameTable.lookup(INDEX_FILE_NAME_COMPONENT, searchComponentName, parentRowId);
        if (!cursor.eof() && actualComponentName.equals(cursor.getString("case_preserved_component"))) {
            rowId = cursor.getRowId();
        }
        // A second row under the same key throws whether or not the first row was accepted, so the
        // lookup expects at most one row per key.
        if (cursor.next()) {
            throw new EmitReaderException("Expected a single result during filename resolution", pathToEmitDatabase);
        }
        return rowId;
    }

    /**
     * Opens the file with write access off; each call returns a new handle that the caller must
     * commit and close.
     */
    protected SqlJetDb getReadOnlyDatabase() throws EmitReaderException {
        try {
            return SqlJetDb.open(pathToEmitDatabase, false);
        } catch (SqlJetException e) {
            throw new EmitReaderException("Unable to open the emit database", pathToEmitDatabase, e);
        }
    }

    /**
     * Returns zero successful and failed counts with no languages, without running
     * cov-manage-emit, when the intermediate directory is missing or not a directory. Encoding and
     * command failures are rethrown as EmitReaderException with a localized message and the
     * original exception as cause.
     */
    @Override
    public TranslationUnitStatistics readTranslationUnitStatistics(File workingDirectory, File covManageEmitBin)
            throws EmitReaderException {
        checkNotNull(intermediateDirectory, "intermediateDirectory");
        // covManageEmitBin is checked here, so a null binary fails before the directory test.
        checkNotNull(covManageEmitBin, "covManageEmitBin");

        logger.debug(String.format("countTranslationUnits: intermediateDirectory is %s", intermediateDirectory));
        logger.debug(String.format("countTranslationUnits: workingDirectory is %s", workingDirectory));

        if(!intermediateDirectory.exists() || !intermediateDirectory.isDirectory()) {
            return new TranslationUnitStatistics(0, 0, new HashSet<String>());
        }

        try {
            final TranslationUnitList translationUnits = getTranslationUnits(workingDirectory, covManageEmitBin);
            return new TranslationUnitStatistics(translationUnits.getSuccessfulTranslationUnits(),
                    translationUnits.getFailedTranslationUnits(), translationUnits.getUniqueLanguages());

        } catch (UnsupportedEncodingException e) {
            final EmitReaderException emitException = new EmitReaderException(
                    String.format(Messages.getString("EmitTrimmerImpl.UnsupportedEncodingError"), e.getMessage()));
            emitException.initCause(e);
            throw emitException;
        } catch (ExecuteException e) {
            final EmitReaderException emitException = new EmitReaderException(
                    String.format(Messages.getString("EmitTrimmerImpl.CovManageEmitError"), e.getMessage()));
            emitException.initCause(e);
            throw emitException;
        }
    }

    /**
     * Request the list of translation units contained with the emit database.  We execute
     * this method by shelling out to cov-manage-emit with the <code>list-json</code> sub-command.
     * @param workingDirectory
     *            the working directory to set for the cov-manage-emit process
     * @param covManageEmitBin
     *            the location of the cov-manage-emit binary
     * @throws EmitReaderException
     * @throws UnsupportedEncodingException
     * @throws ExecuteException
     */
    @Override
    public TranslationUnitList getTranslationUnits(File workingDirectory, File covManageEmitBin)
            throws EmitReaderException, UnsupportedEncodingException, ExecuteException {
        checkNotNull(covManageEmitBin);

        // The command is the binary's absolute path, then --dir with the intermediate directory's
        // absolute path, then list-json, run in workingDirectory.
        final CommandLine covManageEmitListJsonCommand = new CommandLine(workingDirectory);
        covManageEmitListJsonCommand
                .addArgument(covManageEmitBin.getAbsolutePath())
                .addArgument("--dir")
                .addArgument(intermediateDirectory.getAbsolutePath())
                .addArgument("list-json");
        final ExecutorResult result = executorFactory.execute(covManageEmitListJsonCommand);
        // Any non-zero exit code fails the call; standard error is not inspected.
        if (result.getReturnCode() != 0) {
            throw new EmitReaderException(String.format(Messages.getString("EmitTrimmerImpl.UnableToReadTranslationUnitsError"), intermediateDirectory));
        }
        // Null or empty output is treated as no translation units rather than as a parse error.
        if (StringUtils.isStringNullOrEmpty(result.getStdOut())) {
            return new TranslationUnitList();
        }
        try {
            // Parse failures are wrapped in EmitReaderException with the IOException as cause.
            return translationUnitObjectMapper.readValue(new StringReader(result.getStdOut()), TranslationUnitList.class);
        } catch (IOException e) {
            final EmitReaderException exception = new EmitReaderException(String.format("An IO error occurred while reading translation units from the intermediate directory. - %s", e.getMessage()));
            exception.initCause(e);
            throw exception;
        }
    }
}
