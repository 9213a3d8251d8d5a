package com.drarinex.caas.client.common;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * A Java project of the build, as seen by the emit: its sources, compiled classes, class path and web archives.
 */
public interface Project {
	/**
	 * @return The source encoding, or <b>null</b> for the default encoding.
	 */
	String getEncoding();

	/**
	 * @return The Java source level (for example "1.8"), or <b>null</b> if unknown.
	 */
	String getJdkCompliance();

	/**
	 * @return The base directory of the project. May be <b>null</b>.
	 */
	File getBaseDir();

	/**
	 * @return The directories holding the project's sources.
	 */
	List<File> getSourceRoots();

	/**
	 * @return The Java source files of the project.
	 */
	List<File> getSourceFiles();

	/**
	 * @return The compiled class files of the project.
	 */
	List<File> getClassFiles();

	/**
	 * @return The entries of the compile class path.
	 */
	List<String> getClassPathEntries();

	/**
	 * @return The EAR files built by the project.
	 */
	List<File> getEARFiles();

	/**
	 * @return The WAR files built by the project.
	 */
	List<File> getWARFiles();

	/**
	 * @return The entries of the boot class path.
	 */
	List<String> getBootClasspath();

	/**
	 * @param time The time of the last successful emit, or <b>null</b> if there was none.
	 * @return The project restricted to what was modified since <b>time</b>.
	 */
	Project getModifiedSince(Date time);

	/**
	 * Releases what the project holds.
	 */
	void close();
}
