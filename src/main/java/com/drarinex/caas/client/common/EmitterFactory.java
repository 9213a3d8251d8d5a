package com.drarinex.caas.client.common;

import com.drarinex.caas.common.emit.EmitReader;
import com.drarinex.caas.common.emit.EmitReaderException;

import java.io.File;

/**
 * Creates the objects that emit into and read an intermediate directory.
 */
public interface EmitterFactory {
	/**
	 * @return A new {@link Emitter}.
	 */
	Emitter createEmitter();

	/**
	 * @param intermediateDirectory The intermediate directory to operate on.
	 * @return New {@link IntermediateDirectoryOperations} for <b>intermediateDirectory</b>.
	 * @throws EmitFailedException If the emit database of the intermediate directory cannot be read.
	 */
	IntermediateDirectoryOperations createIntermediateDirectoryOperations(File intermediateDirectory)
			throws EmitFailedException;

	/**
	 * @param intermediateDirectory The intermediate directory to read.
	 * @return A reader of the emit database of <b>intermediateDirectory</b>, or <b>null</b> if it has none.
	 * @throws EmitReaderException If the emit database cannot be read.
	 */
	EmitReader createEmitReader(File intermediateDirectory) throws EmitReaderException;
}
