package com.drarinex.caas.common;

import java.io.File;

/**
 * Create a "private" file-like object instance, in a platform-independent manner.
 *
 */
public interface PrivateFile {
    /**
     * Wraps a {@link File} in a {@link PrivateFileTool} construct that hides
     * the platform-specific details of dealing with file permissions for the
     * host platform.
     *
     * @param sourceFile the unwrapped file instance to be wrapped
     * @return the associated {@link PrivateFileTool} facade
     */
    PrivateFileTool forFile(File sourceFile);
}
