/*
 * Builds the emit-side objects from one shared set of collaborators: emitters, operations on an
 * intermediate directory, and readers of that directory's emit database. Operations are built only
 * once a reader exists for the directory. A reader failure or an absent reader therefore surfaces
 * as an EmitFailedException before any operations object is made.
 */
package com.drarinex.caas.client.common.impl;

import com.drarinex.caas.client.common.EmitFailedException;
import com.drarinex.caas.client.common.Emitter;
import com.drarinex.caas.client.common.EmitterFactory;
import com.drarinex.caas.client.common.IntermediateDirectoryOperations;
import com.drarinex.caas.client.common.Messages;
import com.drarinex.caas.common.emit.EmitReader;
import com.drarinex.caas.common.emit.EmitReaderException;
import com.drarinex.caas.common.emit.EmitReaderFactory;
import com.drarinex.caas.common.exec.ExecutorFactory;
import com.google.common.base.Preconditions;

import java.io.File;

import org.slf4j.ILoggerFactory;

/**
 * Creates {@link EmitterImpl}, {@link IntermediateDirectoryOperationsImpl} and emit readers.
 */
public class EmitterFactoryImpl implements EmitterFactory {
	private final ILoggerFactory loggerFactory;
	private final ExecutorFactory executorFactory;
	private final EmitReaderFactory emitReaderFactory;
	/**
	 * Passed only to emitters; intermediate directory operations are built without it.
	 */
	private final boolean isDebug;

	/**
	 * @param loggerFactory The logger factory to use.
	 * @param executorFactory Runs the tools.
	 * @param emitReaderFactory Creates the readers of emit databases.
	 * @param isDebug Whether the output of the tools is shown.
	 */
	public EmitterFactoryImpl(final ILoggerFactory loggerFactory, final ExecutorFactory executorFactory,
			final EmitReaderFactory emitReaderFactory, final boolean isDebug) {
		this.loggerFactory = Preconditions.checkNotNull(loggerFactory);
		this.executorFactory = Preconditions.checkNotNull(executorFactory);
		this.emitReaderFactory = Preconditions.checkNotNull(emitReaderFactory);
		this.isDebug = isDebug;
	}

	@Override
	public Emitter createEmitter() {
		// The emitter also gets this factory, so whatever it creates through the factory uses the
		// same logger factory, executor factory and debug flag.
		return new EmitterImpl(loggerFactory, executorFactory, this, isDebug);
	}

	@Override
	public IntermediateDirectoryOperations createIntermediateDirectoryOperations(final File intermediateDirectory)
			throws EmitFailedException {
		final EmitReader emitReader;
		try {
			emitReader = createEmitReader(intermediateDirectory);
		} catch (EmitReaderException e) {
			throw new EmitFailedException(Messages.getString("AnalyzerImpl.ReadEmitDatabaseFailedError"), e);
		}
		// The reader factory can give null instead of throwing; this case gets its own message
		// naming the directory, separate from the read failure above.
		if (null == emitReader) {
			throw new EmitFailedException(String.format(Messages.getString("AnalyzerImpl.EmitDatabaseMissing"),
					intermediateDirectory));
		}
		return new IntermediateDirectoryOperationsImpl(loggerFactory, executorFactory, emitReader, intermediateDirectory);
	}

	@Override
	public EmitReader createEmitReader(final File intermediateDirectory) throws EmitReaderException {
		// Delegates as is, so a null result reaches direct callers unchecked.
		return emitReaderFactory.createForIntermediateDir(intermediateDirectory);
	}
}
