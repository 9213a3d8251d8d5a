package com.drarinex.caas.client.common;

import java.io.File;
import java.util.Set;

/**
 * Removes from the emit directory the translation units whose source files are in a given set of files.
 */
public interface EmitTrimmer {

    /**
     * This method removes translation units from the emit directory if the source files associated with those translation units are in
     * the passed set of files.
     * 
     * @param sourceToRemove
     *            Set of source files whose translation units are to be deleted from the emit.
     * @param intermediateDirectory
     *            Directory containing the cov-emit files.
     * @param workingDirectory
     *            Directory in which the system commands to list the translation units, and then delete the matching ones, are run. For
     *            example, if you pass '/usr/local/someuser' then the tool runs as if launched from /usr/local/someuser/
     * @param commandLineTools
     *            ReadOnlyCommandLineTools interface that will locate the external tools used for this operation.
     * @throws EmitFailedException
     *             Thrown if listing or deleting the translation units fails. See the exception message for details on what went wrong.
     */
    void trimEmit(Set<File> sourceToRemove, File intermediateDirectory, File workingDirectory, ReadOnlyCommandLineTools commandLineTools)
            throws EmitFailedException;
}
