package com.drarinex.caas.client.common;

import com.drarinex.caas.client.common.domain.ProjectBuildInfo;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

/**
 * Emits the sources of projects into an intermediate directory with the analysis tools.
 */
public interface Emitter {
	/**
	 * @param projects The projects to emit.
	 * @param intermediateDirectory The intermediate directory to emit into.
	 * @param workingDirectory The working directory of the tools.
	 * @param toolsDescriptor The analysis tools.
	 * @param commandLineOutputStream Where the command lines of the tools are written.
	 * @param skipEmitBootclasspath Whether the boot class path is left out of the emit.
	 * @param skipWebArchive Whether WAR and EAR files are left out of the intermediate directory.
	 * @return The build information of each project.
	 * @throws EmitFailedException If the emit failed.
	 * @throws InvalidIntermediateDirectoryException If the intermediate directory cannot be used.
	 */
	Iterable<ProjectBuildInfo> emitProjects(List<Project> projects, File intermediateDirectory, File workingDirectory,
			ToolsDescriptor toolsDescriptor, OutputStream commandLineOutputStream, boolean skipEmitBootclasspath,
			boolean skipWebArchive) throws EmitFailedException, InvalidIntermediateDirectoryException;
}
