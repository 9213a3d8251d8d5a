/*
 * Write-side contract that uploads either a stream of a stated size or a local file to a path.
 * Overloads add a ProgressFeedback for progress callbacks or a SHA-256 checksum string for the
 * file.
 */
package com.drarinex.caas.common.datastore;

import com.drarinex.caas.common.utils.ProgressFeedback;

import java.io.File;
import java.io.InputStream;

public interface DatastoreWriterService {
    public void writeData(String path, InputStream input, long size)
            throws DatastoreServiceException;
    public void writeData(String path, InputStream input, long size,
            ProgressFeedback feedback) throws DatastoreServiceException;
    public void writeFile(String path, File file)
            throws DatastoreServiceException;
    public void writeFile(String path, File file, ProgressFeedback feedback)
            throws DatastoreServiceException;
    public void writeFile(String path, String sha256Cksum, File file)
            throws DatastoreServiceException;
    public void writeFile(String path, String sha256Cksum, File file,
            ProgressFeedback feedback) throws DatastoreServiceException;
}
