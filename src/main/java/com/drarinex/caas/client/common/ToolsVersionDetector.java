package com.drarinex.caas.client.common;

import java.io.File;

/**
 * Detects the version of installed analysis tools.
 */
public interface ToolsVersionDetector {
	/**
	 * @param toolsDir the directory the tools are installed in, holding bin/.
	 * @return the version the tools report, or null if they report none.
	 */
	String detectToolsVersion(File toolsDir) throws ToolsVersionDetectionFailedException;
}
