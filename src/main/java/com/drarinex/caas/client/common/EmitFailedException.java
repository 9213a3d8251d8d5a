package com.drarinex.caas.client.common;

import java.io.File;

/**
 * Thrown when the emit of the projects into the intermediate directory fails.
 */
public class EmitFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The intermediate directory of a failed compile, or null. */
	private final File intermediateDirectory;

	/** Whether the tools failed to compile the sources, as opposed to another failure. */
	private final boolean compileFailure;

	/**
	 * A failure other than a compile failure. No cause is set, so one may be given with initCause.
	 */
	public EmitFailedException(String message) {
		this(message, null, false);
	}

	/**
	 * A failure other than a compile failure.
	 */
	public EmitFailedException(String message, Throwable cause) {
		super(message, cause);
		this.intermediateDirectory = null;
		this.compileFailure = false;
	}

	/**
	 * @param intermediateDirectory the intermediate directory the emit wrote to.
	 * @param compileFailure true if the tools failed to compile the sources; the intermediate
	 *            directory is then uploaded for diagnostics.
	 */
	public EmitFailedException(String message, File intermediateDirectory, boolean compileFailure) {
		super(message);
		this.intermediateDirectory = intermediateDirectory;
		this.compileFailure = compileFailure;
	}

	public boolean isCompileFailure() {
		return compileFailure;
	}

	/**
	 * @return the intermediate directory, or null if none was given.
	 */
	public File getIntermediateDirectory() {
		return intermediateDirectory;
	}
}
