package com.drarinex.caas.common.emit;

import com.drarinex.caas.common.exec.ExecuteException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Reader able to access emit database information.
 */
public interface EmitReader {
	/**
	 * Get statistics about the emit
	 */
	public EmitStatistics getStatistics() throws EmitReaderException;

	/**
	 * Get source file contents
	 */
	public SourceFileContents getSourceFileContents(String filename) throws EmitReaderException, IOException;

	/**
	 * Get translation units
	 */
	public TranslationUnitList getTranslationUnits(File cafDir, File emitDbFile)
			throws EmitReaderException, UnsupportedEncodingException, ExecuteException;

	/**
	 * Unlike getTranslationUnits, this method declares only EmitReaderException.
	 */
	public TranslationUnitStatistics readTranslationUnitStatistics(File cafDir, File emitDbFile)
			throws EmitReaderException;
}
