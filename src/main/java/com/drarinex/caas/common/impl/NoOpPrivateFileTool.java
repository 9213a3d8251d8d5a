/*
 * Returned by PrivateFileImpl when no existing regular file is given; it reports false and changes
 * nothing.
 */
package com.drarinex.caas.common.impl;

import com.drarinex.caas.common.PrivateFileTool;

import java.io.IOException;

public class NoOpPrivateFileTool implements PrivateFileTool {

    @Override
    public boolean isFilePrivate() throws IOException {
        return false;
    }

    @Override
    public void modifyFilePrivate() throws IOException {
    }

}
