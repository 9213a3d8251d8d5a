/*
 * Chooses a permission tool per file: an existing regular file gets BasicPrivateFileTool, while
 * null, missing paths or directories get the no-op tool.
 */
package com.drarinex.caas.common.impl;

import com.drarinex.caas.common.PrivateFile;
import com.drarinex.caas.common.PrivateFileTool;

import java.io.File;

public class PrivateFileImpl implements PrivateFile {

    @Override
    public PrivateFileTool forFile(final File file) {
        if (null != file && file.exists() && file.isFile()) {
            return new BasicPrivateFileTool(file);
        }
        return new NoOpPrivateFileTool();
    }

}
