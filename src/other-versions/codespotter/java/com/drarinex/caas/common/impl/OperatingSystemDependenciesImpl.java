/*
 * Maps the JVM os.name and os.arch properties to a platform label and uses it to choose file
 * suffixes and executable files. getPlatform drives isWindows, which picks the .exe and .bat or
 * .sh suffixes that resolveCommand uses to look for a script first and then a binary in a
 * directory. Missing properties fall back to unknown.
 */
package com.drarinex.caas.common.impl;

import com.drarinex.caas.common.OperatingSystemDependencies;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * This is the default implementation of OperatingSystemDependencies.
 *
 */
public class OperatingSystemDependenciesImpl implements OperatingSystemDependencies {

	private static final String KEY_OS_NAME = "os.name";
	private static final String KEY_ARCH = "os.arch";

	@Override
	public String getPlatform() {
		final String osName = getOsName().toLowerCase();
		// Sometimes there is no architecture property
		String arch = System.getProperty(KEY_ARCH);
		if (null == arch) {
			arch = "unknown";
		}
		// Example: os.name 'Linux' with os.arch 'amd64' gives linux64, 'Windows 10' with 'x86'
		// gives win32, and a name matching none of the checks gives unknown.
		if (osName.equals("mac os x")) {
			return "macosx";
		}
		if (osName.contains("linux")) {
			if (arch.contains("64")) {
				return "linux64";
			}
			return "linux";
		}
		if (osName.contains("windows")) {
			if (arch.contains("64")) {
				return "win64";
			}
			return "win32";
		}
		return "unknown";
	}

	@Override
	public boolean isWindows() {
		final String platform = getPlatform();
		return platform.equals("win32") || platform.equals("win64");
	}

	@Override
	public String makeBinaryName(final String name) {
		return isWindows() ? makeName(name, ".exe") : name;
	}

	@Override
	public String makeShellScriptName(final String name) {
		return isWindows() ? makeName(name, ".bat") : makeName(name, ".sh");
	}

	@Override
	public File resolveCommand(final File dir, final String command) throws FileNotFoundException {
		File resolved = null;
		// First try a shell script
		final File scriptFile = new File(dir, makeShellScriptName(command));
		if (scriptFile.exists()) {
			resolved = scriptFile;
		}
		if(null == resolved) {
			// Then try an executable
			final File executableFile = new File(dir, makeBinaryName(command));
			if (executableFile.exists()) {
				resolved = executableFile;
			}
		}
		if(null == resolved) {
			throw new FileNotFoundException(String.format("The command '%s' in the directory '%s' could not be resolved", command, dir));
		}
		return resolved;
	}

	@Override
	public boolean makeExecutable(final File file) {
		boolean ok = true;
		if (!file.canExecute()) {
			// setExecutable(true, true) grants execute to the owner alone; false is returned when
			// the permission change fails.
			ok = file.setExecutable(true, true);
		}
		return ok;
	}

	@Override
	public boolean makeNonExecutable(final File file) {
		boolean ok = true;
		if (file.canExecute()) {
			ok = file.setExecutable(false);
		}
		return ok;
	}

	protected String getOsName() {
		final String name = System.getProperty(KEY_OS_NAME);
		if (name == null) {
			return "unknown";
		}
		return name;
	}

	/**
	 * The suffix check ignores case, so 'RUN.EXE' with '.exe' stays unchanged while 'run' becomes
	 * 'run.exe'; null or empty names throw IllegalArgumentException.
	 */
	protected String makeName(final String name, final String extension) {
		if (null == name || name.isEmpty()) {
			throw new IllegalArgumentException("name cannot be null or empty.");
		}
		final String lowerCaseName = name.toLowerCase();
		if (!lowerCaseName.endsWith(extension)) {
			return name + extension;
		}
		return name;
	}

}
