/*
 * Reads an emit database through SQLJet to produce line-count totals for primary source files and
 * the decompressed stored contents of a named source file. Each public call opens the database
 * file read-only and runs inside a read-only transaction. A finally block commits and closes it,
 * so no connection is kept between calls. Statistics flow from InputFileSet ids to the primary
 * source files of matching TranslationUnit rows, then to summed InputFile rows. Contents flow from
 * a path resolved component by component in FileName, to an InputFile row, to a FileContents blob.
 * SqlJetException is rethrown as EmitReaderException carrying the database path.
 */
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

public class EmitReaderImpl implements EmitReader
{
    /* SQLJet constants */
    private final static String TABLE_FILE_CONTENTS = "FileContents";
    private final static String TABLE_FILE_NAME = "FileName";
    private final static String TABLE_INPUTFILE = "InputFile";
    private final static String TABLE_INPUTFILESET = "InputFileSet";
    private final static String TABLE_TRANSLATIONUNIT = "TranslationUnit";

    /**
     * Index names used with lookup. Key values are passed in the order the calls below use, for
     * example component then parent row id for the FileName index.
     */
    private final static String INDEX_FILE_NAME_COMPONENT = "FileName_component_parent_index";
    private final static String INDEX_TRANSLATIONUNIT_PRIMARYSF = "TranslationUnit_primarySF_index";
    private final static String INDEX_INPUTFILE_FILENAME = "InputFile_filename_md5_hashHi_index";

    private final static String INPUTFILE_COLUMN_INPUTFILEID = "inputFileId";
    private final static String INPUTFILE_COLUMN_BLANK_LINES = "blankLines";
    private final static String INPUTFILE_COLUMN_COMMENT_LINES = "commentLines";
    private final static String INPUTFILE_COLUMN_CODE_LINES = "codeLines";
    private final static String INPUTFILE_COLUMN_INLINE_COMMENT_LINES = "inlineCommentLines";
    private final static String INPUTFILE_COLUMN_CONTENTS = "contents";

    private final static String FILECONTENTS_COLUMN_CONTENTS = "contents";
    private final static String FILECONTENTS_COLUMN_FILECONTENTSID = "FileContentsId";
    private final static String FILECONTENTS_COLUMN_MD5HASHHI = "contentsHashHi";
    private final static String FILECONTENTS_COLUMN_MD5HASHLO = "contentsHashLo";

    private final static String TRANSLATIONUNIT_COLUMN_TRANSLATIONUNITID = "translationUnitId";
    private final static String TRANSLATIONUNIT_COLUMN_PRIMARYSF = "primarySF";

    private final static String INPUTFILESET_COLUMN_INPUTFILESETID = "inputFileSetId";

    /**
     * Only the path is stored and the constructor does no I/O, so a missing or unreadable file
     * first shows up as an EmitReaderException from a method call.
     */
    private final File pathToEmitDatabase;

    public EmitReaderImpl(File pathToEmitDatabase)
    {
        this.pathToEmitDatabase = pathToEmitDatabase;
    }

    @Override
    public EmitStatistics getStatistics() throws EmitReaderException
    {
        SqlJetDb database = getReadOnlyDatabase();

        try
        {
            try
            {
                database.beginTransaction(SqlJetTransactionMode.READ_ONLY);

                // The ids read from InputFileSet are used as translation unit ids when
                // TranslationUnit rows are filtered in the next step.
                Set<Long> tus = getTusFromInputfileSet(database);
                Set<Long> inputFileIds = getPrimarySourceFiles(database, tus);

                ISqlJetTable table = database.getTable(TABLE_INPUTFILE);
                ISqlJetCursor cursor = table.open();

                // The cursor is read to its end before this return completes, so the sums exist
                // before the finally block closes the database.
                return getEmitStatisticsFromCursor(inputFileIds, cursor);
            }
            finally
            {
                // Runs on success and on exception, ending the read-only transaction before the
                // database is closed.
                database.commit();
                database.close();
            }
        }
        catch (SqlJetException ex)
        {
            throw new EmitReaderException("Unable to read statistics from emit database", pathToEmitDatabase, ex);
        }
    }

    private Set<Long> getPrimarySourceFiles(SqlJetDb database, Set<Long> tuIds) throws SqlJetException
    {
        Set<Long> inputFileIds = new HashSet<>();
        ISqlJetTable table = database.getTable(TABLE_TRANSLATIONUNIT);
        ISqlJetCursor cursor = table.open();

        // The do-while reads the current row before advancing, so this eof check keeps an empty
        // table from being read with no current row.
        if (!cursor.eof())
        {
            do
            {
                // This is a full table scan. Because results go into a HashSet, a file that is
                // primary for several translation units appears once and its lines are summed
                // once.
                long tuId = cursor.getInteger(TRANSLATIONUNIT_COLUMN_TRANSLATIONUNITID);

                if (tuIds.contains(tuId)) {
                    inputFileIds.add(
                            cursor.getInteger(TRANSLATIONUNIT_COLUMN_PRIMARYSF)
                    );
                }
            }
            while (cursor.next());
        }
        return inputFileIds;
    }

    private Set<Long> getTusFromInputfileSet(SqlJetDb database) throws SqlJetException
    {
        Set<Long> tuIds = new HashSet<>();
        ISqlJetTable table = database.getTable(TABLE_INPUTFILESET);
        ISqlJetCursor cursor = table.open();

        if (!cursor.eof())
        {
            do
            {
                // Every row's id is collected, with no filtering.
                tuIds.add(cursor.getInteger(INPUTFILESET_COLUMN_INPUTFILESETID));
            }
            while (cursor.next());
        }
        return tuIds;
    }

    /**
     * Sums the four line counts over rows whose inputFileId is in the set and skips all others.
     * The cursor must start at its first row and is left exhausted. Example: set {3}, with row 3
     * holding 2 blank and 10 code lines and row 4 holding 5 blank lines, gives blank 2, code 10,
     * comment 0, inline 0. An empty set or an empty table gives all zeros.
     */
    protected EmitStatistics getEmitStatisticsFromCursor(Set<Long> inputFileIds, ISqlJetCursor cursor) throws SqlJetException
    {
        long blankLines = 0;
        long commentLines = 0;
        long codeLines = 0;
        long inlineCommentLines = 0;

        if (!cursor.eof())
        {
            do
            {
                long inputFileId = cursor.getInteger(INPUTFILE_COLUMN_INPUTFILEID);
                if (inputFileIds.contains(inputFileId))
                {
                    blankLines += cursor.getInteger(INPUTFILE_COLUMN_BLANK_LINES);
                    commentLines += cursor.getInteger(INPUTFILE_COLUMN_COMMENT_LINES);
                    codeLines += cursor.getInteger(INPUTFILE_COLUMN_CODE_LINES);
                    inlineCommentLines += cursor.getInteger(INPUTFILE_COLUMN_INLINE_COMMENT_LINES);
                }
            }
            while (cursor.next());
        }
        return new EmitStatistics(
                blankLines,
                commentLines,
                codeLines,
                inlineCommentLines
                );
    }

    @Override
    public SourceFileContents getSourceFileContents(String filename) throws EmitReaderException, IOException
    {
        SqlJetDb database = getReadOnlyDatabase();

        try
        {
            try
            {
                database.beginTransaction(SqlJetTransactionMode.READ_ONLY);
                ISqlJetTable filenameTable = database.getTable(TABLE_FILE_NAME);
                long filenameRowId = getFilenameRowId(filenameTable, filename);

                // -1 means some path component had no exact-case match, and the caller gets null
                // rather than an exception.
                if (filenameRowId == -1)
                {
                    return null;
                }

                // Throws EmitReaderException when no InputFile row refers to this name.
                long fileContentsId = getFileContentsIdWithTranslationUnitForFilename(filenameRowId, filename, database);
                ISqlJetTable fileContentsTable = database.getTable(TABLE_FILE_CONTENTS);
                ISqlJetCursor cursor = fileContentsTable.open();

                // FileContents is scanned row by row for the id rather than looked up through an
                // index.
                if (cursor.eof())
                {
                    throw new EmitReaderException("Unable to find source file contents row", pathToEmitDatabase);
                }

                do
                {
                    if (cursor.getInteger(FILECONTENTS_COLUMN_FILECONTENTSID) == fileContentsId)
                    {
                        long md5hashHi = cursor.getInteger(FILECONTENTS_COLUMN_MD5HASHHI);
                        long md5hashLo = cursor.getInteger(FILECONTENTS_COLUMN_MD5HASHLO);

                        InputStream contents = cursor.getBlobAsStream(FILECONTENTS_COLUMN_CONTENTS);

                        // The stored blob is wrapped in an InflaterInputStream, so callers read
                        // inflated bytes. The two hash halves are passed on exactly as stored.
                        return new SourceFileContents(
                                md5hashHi,
                                md5hashLo,
                                new InflaterInputStream(contents)
                        );
                    }
                }
                while (cursor.next());

                // Reached when the scan ends without finding the id.
                throw new EmitReaderException(String.format("Unable to find source file contents for %s", filename), pathToEmitDatabase);
            }
            finally
            {
                database.commit();
                database.close();
            }
        }
        catch (SqlJetException ex)
        {
            throw new EmitReaderException("Unable to get source file contents", pathToEmitDatabase, ex);
        }
    }

    /**
     * Among the InputFile rows for the name, returns the contents id of the first one that the
     * primarySF index shows as the primary source file of some translation unit. If none
     * qualifies, it falls back to the contents id of the last row visited. It throws when the name
     * has no InputFile rows.
     */
    private Long getFileContentsIdWithTranslationUnitForFilename(long filenameRowId, String fileName, SqlJetDb database)
            throws SqlJetException, EmitReaderException {
        ISqlJetTable inputFilesTable = database.getTable(TABLE_INPUTFILE);
        ISqlJetCursor inputFileCursor = inputFilesTable.lookup(INDEX_INPUTFILE_FILENAME, filenameRowId);

        ISqlJetTable translationUnitTable = database.getTable(TABLE_TRANSLATIONUNIT);
        if (!inputFileCursor.eof()) {
            Long contentsId;
            do {
                Long inputFileId = inputFileCursor.getInteger(INPUTFILE_COLUMN_INPUTFILEID);
                contentsId = inputFileCursor.getInteger(INPUTFILE_COLUMN_CONTENTS);
                ISqlJetCursor tuCursor = translationUnitTable.lookup(
                        INDEX_TRANSLATIONUNIT_PRIMARYSF, inputFileId);
                if (!tuCursor.eof())
                    return contentsId;
            }
            while (inputFileCursor.next());

            if (null != contentsId) {
                return contentsId;
            }
        }
        throw new EmitReaderException(String.format("Unable to find the file contents for %s", fileName));
    }

    /**
     * Standalone variant that opens, reads and closes its own database around the recursive
     * lookup.
     */
    protected long getFilenameRowId(String filename) throws EmitReaderException
    {
        SqlJetDb database = getReadOnlyDatabase();

        try
        {
            try
            {
                database.beginTransaction(SqlJetTransactionMode.READ_ONLY);
                ISqlJetTable filenameTable = database.getTable(TABLE_FILE_NAME);
                return getFilenameRowId(filenameTable, filename);
            }
            finally
            {
                database.commit();
                database.close();
            }
        }
        catch (SqlJetException ex)
        {
            throw new EmitReaderException("Unable to get filename row id", pathToEmitDatabase, ex);
        }
    }

    /**
     * Resolves a path by recursing up to the filesystem root and then looking up each component
     * under its parent's row id, with the root using parent id -1. For a path in directory D with
     * name N, D is resolved first and N is then found with D's row id. Returns -1 when the name is
     * not found.
     */
    protected long getFilenameRowId(ISqlJetTable filenameTable, String filename) throws SqlJetException, EmitReaderException
    {
        final String component;
        final long parentRowId;

        if (FilenameUtils.isFilesystemRoot(filename))
        {
            component = filename;
            parentRowId = -1;
        }
        else
        {
            parentRowId = getFilenameRowId(filenameTable, FilenameUtils.getPath(filename));
            component = FilenameUtils.getName(filename);
        }

        ISqlJetCursor cursor = filenameTable.lookup(INDEX_FILE_NAME_COMPONENT, component, parentRowId);
        if (cursor.eof())
        {
            // Second attempt using the lower-cased component, for rows indexed under a lower-cased
            // name.
            cursor = filenameTable.lookup(INDEX_FILE_NAME_COMPONENT, component.toLowerCase(), parentRowId);
        }

        // The lookup may have matched the lower-cased component; only accept the row if its
        // case-preserved component matches exactly
        long rowId = cursor.eof() || !component.equals(cursor.getString("case_preserved_component"))
                ? -1
                : cursor.getRowId();

        // A second row for the same component and parent is an error; the code does not pick one
        // of them.
        if (cursor.next())
        {
            throw new EmitReaderException("Expected a single result during filename resolution", pathToEmitDatabase);
        }

        return rowId;
    }

    protected SqlJetDb getReadOnlyDatabase() throws EmitReaderException
    {
        try
        {
            // The false argument opens the file without write access.
            return SqlJetDb.open(pathToEmitDatabase, false);
        }
        catch (SqlJetException e)
        {
            throw new EmitReaderException("Unable to open the emit database", pathToEmitDatabase, e);
        }
    }
}
