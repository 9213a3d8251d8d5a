package com.drarinex.caas.common;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Defines a set of methods that basically return that
 * otherwise would be hard coded (eg, binary file names,
 * executable permissions, etc.)
 *
 */
public interface OperatingSystemDependencies {
    /**
     * Method to allow resolution of command-line
     * java utilities (eg, javac, java, etc.), since
     * the on-disk representation of the actual binaries
     * uses a decorated file naming convention.
     *
     * @param javaHome the root of the Java installation
     *                 in question
     * @param command  the command to be resolved
     * @return the associated {@link File} for the requested
     * Java utility as it would appear on-disk
     * @throws FileNotFoundException if the command cannot be resolved
     */
    File resolveCommand(File javaHome, String command) 
        throws FileNotFoundException;
    

    /**
     * @return the platform string
     */
    String getPlatform();

    /**
     * @return is this platform Windows-based?
     */
    boolean isWindows();
    
    /**
     * Apply a platform specific naming convention to a binary executable (ie, appending
     * .EXE for Windows).
     *
     * @param baseName the un-decorated version of the binary name
     * @return the decorated binary name
     */
    String makeBinaryName(String baseName);

    /**
     * Apply a platform specific naming convention to shall scripts being run on this
     * platform (eg, appending .BAT or .CMD on Windows platforms).
     *
     * @param baseName the un-decorted version of the script name
     * @return the decorated shell script name
     */
    String makeShellScriptName(String baseName);

    /**
     * Set executable permissions on a file.
     *
     * @param sourceFile - file to set executable permissions on
     * @return whether the permissions were applied
     */
    boolean makeExecutable(File sourceFile);
    
    /**
     * Remove executable permissions from a file.
     * 
     * @param file - file to set non-executable permissions on
     * @return whether the permissions were applied
     */
    boolean makeNonExecutable(File file);
}
