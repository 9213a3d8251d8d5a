package com.drarinex.caas.client.common;

import com.drarinex.caas.common.OperatingSystemDependencies;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Installed analysis tools: their version and their commands.
 */
public class ToolsDescriptor {

	private final String actualVersion;
	private final File covManageEmitBin;
	private final File covEmitJavaBin;

	/**
	 * @param platform the platform the tools were installed for.
	 * @param requestedVersion the version asked for, such as "latest".
	 * @param actualVersion the version the tools report, or null.
	 * @param toolsDir the directory the tools are installed in; the commands are looked up in its bin/.
	 * @throws FileNotFoundException if a command is missing.
	 */
	public ToolsDescriptor(OperatingSystemDependencies operatingSystemDependencies, String platform, String requestedVersion,
			String actualVersion, File toolsDir) throws FileNotFoundException {
		this.actualVersion = actualVersion;
		File binDir = new File(toolsDir, "bin");
		this.covManageEmitBin = operatingSystemDependencies.resolveCommand(binDir, "cov-manage-emit");
		this.covEmitJavaBin = operatingSystemDependencies.resolveCommand(binDir, "cov-emit-java");
	}

	public String getActualVersion() {
		return actualVersion;
	}

	public File getCovManageEmitBin() {
		return covManageEmitBin;
	}

	public File getCovEmitJavaBin() {
		return covEmitJavaBin;
	}
}
