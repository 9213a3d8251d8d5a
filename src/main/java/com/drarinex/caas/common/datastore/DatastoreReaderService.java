/*
 * Contract for reading a stored path's content as a stream and its version string.
 */
package com.drarinex.caas.common.datastore;

import java.io.InputStream;

public interface DatastoreReaderService {
    public InputStream getData(String path) throws DatastoreServiceException;
    public String getVersion(String path) throws DatastoreServiceException;
}
