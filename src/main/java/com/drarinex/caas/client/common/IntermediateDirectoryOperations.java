package com.drarinex.caas.client.common;

import java.io.File;
import java.util.Set;

/**
 * Operations on the emit of an intermediate directory.
 */
public interface IntermediateDirectoryOperations {
	/**
	 * Removes from the emit the translation units whose primary source file is in <b>sourceToRemove</b>.
	 *
	 * @param sourceToRemove The source files whose translation units are removed.
	 * @param workingDirectory The working directory of the tools.
	 * @param toolsDescriptor The analysis tools.
	 * @throws EmitFailedException If the translation units could not be removed.
	 */
	void trimEmit(Set<File> sourceToRemove, File workingDirectory, ToolsDescriptor toolsDescriptor)
			throws EmitFailedException;
}
