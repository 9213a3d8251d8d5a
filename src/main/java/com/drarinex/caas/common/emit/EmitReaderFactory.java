/*
 * Creates an EmitReader either from an intermediate directory alone or from that directory plus a
 * database file.
 */
package com.drarinex.caas.common.emit;

import java.io.File;

public interface EmitReaderFactory {
	public EmitReader createForIntermediateDir(File intermediateDirectory) throws EmitReaderException;

	public EmitReader createForDatabase(File intermediateDirectory, File pathToDatabase) throws EmitReaderException;
}
