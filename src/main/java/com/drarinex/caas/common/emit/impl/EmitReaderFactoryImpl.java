package com.drarinex.caas.common.emit.impl;

import com.drarinex.caas.common.emit.EmitReader;
import com.drarinex.caas.common.emit.EmitReaderException;
import com.drarinex.caas.common.emit.EmitReaderFactory;
import com.drarinex.caas.common.exec.ExecutorFactory;
import com.drarinex.caas.common.utils.FileAssertionException;
import com.drarinex.caas.common.utils.FileAssertions;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * Builds EmitReaderImpl instances, either for a given database file or for one found by scanning
 * an intermediate directory.
 */
public class EmitReaderFactoryImpl implements EmitReaderFactory {
	/**
	 * Matched exactly and case-sensitively against each file name during the scan.
	 */
	private final static String emitDatabaseFileName = "emit-db";

	private final ILoggerFactory loggerFactory;
	private final Logger logger;
	private final Marker marker;
	private final ExecutorFactory executorFactory;

	/* ========================================================================
	 * Constructor
	 *
	 * Create logger object based on factory.
	 *
	 * Parameters:
	 *     loggerFactory - Factory used to create logging objects.
	 *     executorFactory - Factory passed on to the created emit readers.
	 +===================================================================== */

	public EmitReaderFactoryImpl(final ILoggerFactory loggerFactory, final ExecutorFactory executorFactory) {
		// Checked first, because the next line calls getLogger on it.
		this.loggerFactory = Preconditions.checkNotNull(loggerFactory);
		this.logger = loggerFactory.getLogger(this.getClass().getName());
		this.executorFactory = Preconditions.checkNotNull(executorFactory);
		// This constructor has no marker, so the logging calls later receive null.
		this.marker = null;
	}

	/* ========================================================================
	 * Constructor
	 *
	 * Create logging objects based on the factory and the marker param.
	 *
	 * Parameters:
	 *     loggerFactory - Factory used to create logging objects.
	 *     marker - The marker used in all logging calls.
	 *     executorFactory - Factory passed on to the created emit readers.
	 +===================================================================== */

	public EmitReaderFactoryImpl(final ILoggerFactory loggerFactory, final Marker marker, final ExecutorFactory executorFactory) {
		this.loggerFactory = Preconditions.checkNotNull(loggerFactory);
		this.logger = loggerFactory.getLogger(this.getClass().getName());
		// Unlike the other constructor, this one rejects a null marker.
		this.marker = Preconditions.checkNotNull(marker);
		this.executorFactory = Preconditions.checkNotNull(executorFactory);
	}

	/* ========================================================================
	 * Create An EmitReader Object For The Passed Database File
	 *
	 * Attempt to create and return an EmitReader object for the passed database
	 * file.
	 *
	 * Parameters:
	 *     intermediateDirectory - The intermediate directory used by this emit.
	 *     pathToEmitDatabase - The path to the emit database file.
	 *
	 * Return: One
	 *     EmitReader - An EmitReader object seeded with the database file.
	 *
	 * Exceptions:
	 *     EmitReaderException - Emit database file can't be accessed.
	 +===================================================================== */

	@Override
	public EmitReader createForDatabase(File intermediateDirectory, File pathToEmitDatabase) throws EmitReaderException {
		/*
		 * Assert emit database is readable.
		 */

		try {
			// Checked before the reader is built, so an unreadable file fails here with its path
			// attached.
			FileAssertions.assertIsReadableFile(pathToEmitDatabase, "emit database");
		} catch (FileAssertionException e) {
			throw new EmitReaderException("Emit database file not readable", pathToEmitDatabase, e);
		}

		/*
		 * Instantiate emit reader.
		 */

		ObjectMapper translationUnitObjectMapper = new ObjectMapper();
		// Lets this mapper accept unquoted field names, which a default ObjectMapper rejects.
		translationUnitObjectMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

		// Each reader gets its own mapper. Nothing is shared between readers.
		return new EmitReaderImpl(
				loggerFactory,
				executorFactory,
				intermediateDirectory,
				pathToEmitDatabase,
				translationUnitObjectMapper
		);
	}

	/* ========================================================================
	 * Create An EmitReader Object For The Intermediate Directory
	 *
	 * Attempt to create and return an EmitReader object for the passed
	 * intermediate directory.
	 *
	 * Parameters:
	 *     intermediateDirectory - The intermediate directory used by this emit.
	 *
	 * Return: One
	 *     EmitReader - An EmitReader object seeded with the database file, or
	 *     null if no emit database was found.
	 *
	 * Exceptions:
	 *     EmitReaderException - Emit database file can't be accessed or the
	 *     directory scan failed.
	 +===================================================================== */

	@Override
	public EmitReader createForIntermediateDir(File intermediateDirectory) throws EmitReaderException {
		/*
		 * Check the validity of the intermediate directory path.
		 */

		if ((null == intermediateDirectory) || !intermediateDirectory.exists() || !intermediateDirectory.isDirectory()) {
			// A null, missing or non-directory path returns null rather than throwing, so callers
			// must check for null.
			return null;
		}

		/*
		 * Find the emit database file.
		 */

		File emitDb;

		try {
			// A null result means no file in the whole tree matched the expected name and layout.
			if (null == (emitDb = findEmitDatabase(intermediateDirectory))) {
				return null;
			}
		} catch (IOException e) {
			// Only scan failures reach this point. A file that is found but unreadable fails later
			// in createForDatabase.
			throw new EmitReaderException("IO error occurred when searching for the emit database", e);
		}

		/*
		 * Attempt to instantiate an EmitReader object for the newly found database.
		 */

		return this.createForDatabase(intermediateDirectory, emitDb);
	}

	/* ========================================================================
	 * Find The Emit Database
	 *
	 * Recursively scan the passed directory for an emit database file.
	 *
	 * Parameters:
	 *     dir - The directory to scan.
	 *
	 * Return: One
	 *     File - The emit database file object found during the scan, or null.
	 *
	 * Exceptions:
	 *     IOException - Directory not readable.
	 +===================================================================== */

	protected File findEmitDatabase(File dir) throws IOException {
		/*
		 * Scan the passed directory.
		 */

		File[] scannedFiles = dir.listFiles();

		// listFiles returns null when the path is not a directory or cannot be listed. Any such
		// subdirectory aborts the whole search, even if another branch holds a database.
		if (null == scannedFiles) {
			throw new IOException(String.format("IO error when scanning directory '%s'", dir.getAbsolutePath()));
		}

		/*
		 * Iterate through the files found in the passed directory.
		 */

		for (File file : scannedFiles) {
			/*
			 * If the file is a directory recurse into it and return if a database was found there.
			 */

			if (file.isDirectory()) {
				// Depth-first search. The first match in listFiles order wins, and that order is
				// unspecified, so with several databases the one returned can vary. A directory
				// named emit-db is descended into and never matched.
				File emitDbFile = findEmitDatabase(file);

				if (null != emitDbFile) {
					return emitDbFile;
				}
			}

			/*
			 * Check to see if the file name matches the expected emit database file name.
			 */

			else if (file.getName().equals(emitDatabaseFileName)) {
				// The file is accepted only if its grandparent directory is named "emit", that is,
				// an emit/<dir>/emit-db layout. Any other file with this name is skipped, and the
				// scan goes on.
				File hostNameDir = file.getParentFile();

				if (null != hostNameDir) {
					File emitDir = hostNameDir.getParentFile();

					/*
					 * Emit database found - Return the file object.
					 */

					if ((null != emitDir) && emitDir.getName().equals("emit")) {
						// The message is formatted even when debug logging is off.
						logger.debug(marker, String.format("An emit database was found at '%s'", file.getAbsolutePath()));
						return file;
					}
				}
			}
		}

		/*
		 * If control flows here then no database file was found.
		 */

		return null;
	}
}
