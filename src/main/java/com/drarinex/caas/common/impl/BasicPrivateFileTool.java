/*
 * Restricts one file's read and write permissions to its owner through java.io.File permission
 * setters, raising IOException when an owner grant cannot be applied.
 */
package com.drarinex.caas.common.impl;

import com.drarinex.caas.common.PrivateFileTool;

import java.io.File;
import java.io.IOException;

public class BasicPrivateFileTool implements PrivateFileTool {

    private final File file;

    public BasicPrivateFileTool(File file) {
        this.file = file;
    }

    @Override
    public boolean isFilePrivate() throws IOException {
        return false;
    }

    @Override
    public void modifyFilePrivate() throws IOException {
        // Clearing read and write for everyone first is what leaves the owner-only grants below as
        // the only access; these two results are not checked.
        file.setReadable(false, false);
        file.setWritable(false, false);
        if (!file.setWritable(true, true)) {
            throw new IOException(String.format("Failed to make file '%s' writeable by owner only.", file.getAbsolutePath()));
        }
        if (!file.setReadable(true, true)) {
            throw new IOException(String.format("Failed to make file '%s' readable by owner only.", file.getAbsolutePath()));
        }
    }

}
