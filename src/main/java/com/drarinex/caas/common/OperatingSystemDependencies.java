package com.drarinex.caas.common;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * An interface implemented by client code that depends on the operating system
 * underneath it, to allow such application logic to be common rather than handled 
 * by implementations conforming to this interface. 
 */
public interface OperatingSystemDependencies {

    String getPlatform();
    
    boolean isWindows();

    boolean isMacOSX();

    /**
     * @param name an executable basename to potentially add the platform extension to
     * @return the filename, possibly decorated with the platform extension
     */
    String makeBinaryName(String name);

    /**
     * @param parent the directory containing the executable
     * @param toSpecialize the file basename to produce a name to 
     * point at an executable binary, which could have different filenames on different platforms
     * @return the executable binary, possibly decorated with the platform extension
     */
    File resolveCommand(File parent, String toSpecialize) throws FileNotFoundException;

	/**
	 * @param name an executable basename to potentially add the shell script extension to
	 * @return the filename, possibly decorated with the shell script extension
	 */
	public String makeShellScriptName(String name);

	boolean makeExecutable(final File f);
	
	boolean makeNonExecutable(final File f);
}
