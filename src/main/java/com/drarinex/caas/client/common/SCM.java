package com.drarinex.caas.client.common;

import java.io.File;

/**
 * A source control system whose checkouts can be detected, giving the job properties of the checkout.
 */
public interface SCM {
	/**
	 * @return The name of the source control system, such as "git".
	 */
	String getName();

	/**
	 * Detects whether <b>baseDir</b> is in a checkout of this source control system.
	 *
	 * @param baseDir The directory to look at.
	 * @return The result of the detection, with the job properties of the checkout if one was detected.
	 * @throws SCMException If the detection could not be run.
	 */
	SCMDetectionResult detect(File baseDir) throws SCMException;
}
