package com.drarinex.caas.common.utils;

import java.io.File;
import java.io.IOException;

/**
 * File operations the client needs beyond those of commons-io.
 */
public class FileUtils {

	/**
	 * Deletes a file, or a directory with everything in it. A path that does not exist is left
	 * alone.
	 *
	 * @throws IOException if something could not be deleted.
	 */
	public static void delete(File file) throws IOException {
		if (file.exists()) {
			org.apache.commons.io.FileUtils.forceDelete(file);
		}
	}
}
