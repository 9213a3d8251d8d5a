/*
 * Contract for downloading the content at a URI into a local file, reporting progress through
 * feedback.
 */
package com.drarinex.caas.common.datastore;

import com.drarinex.caas.common.utils.ProgressFeedback;

import java.io.File;
import java.net.URI;

public interface URLDatastoreReaderService {
    public void getData(URI url, File output, ProgressFeedback feedback)
            throws DatastoreServiceException;
}
