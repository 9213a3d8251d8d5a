package com.drarinex.caas.client.common;

import java.io.File;
import java.util.List;

/**
 * Runs the detection of every supported source control system over a directory.
 */
public interface SCMDetector {
	/**
	 * @param baseDir The directory to look at.
	 * @return One result for each supported source control system, in the order of {@link #getSCMs()}.
	 * @throws SCMException If a detection could not be run.
	 */
	List<SCMDetectionResult> detect(File baseDir) throws SCMException;

	/**
	 * @return The supported source control systems.
	 */
	List<SCM> getSCMs();
}
