package com.drarinex.caas.common;

import java.io.IOException;

/**
 * Define a mechanism for determining if a file is "private" (ie, readable
 * only by the user-id used when it was created), both on Windows and Unix.
 *
 */
public interface PrivateFileTool {
    /**
     * Returns true if the wrapped file has "private" ACLs.
     *
     * @return valid {@link Boolean}
     * @throws IOException if there was an underlying error
     *                     determining the state of the file
     */
    boolean isFilePrivate() throws IOException;

    /**
     * Applies a "private" ACL to the wrapped file.
     *
     * @throws IOException if there was an underlying error
     *                     attempting to modify the properties of the file.
     */
    void modifyFilePrivate() throws IOException;
}
