package com.drarinex.caas.common.utils;

import java.io.File;

/**
 * Splits file names into the parent path and the last component, as the emit database stores
 * them: one row per component, the file system root having no parent.
 */
public class FilenameUtils {

	/**
	 * @return true if the name has no parent, i.e. it is a file system root such as "/".
	 */
	public static boolean isFilesystemRoot(String filename) {
		return null == new File(filename).getParent();
	}

	/**
	 * @return the parent path of the name, e.g. "/a/b" for "/a/b/C.java" and "/" for "/a".
	 */
	public static String getPath(String filename) {
		return new File(filename).getParent();
	}

	/**
	 * @return the last component of the name, e.g. "C.java" for "/a/b/C.java".
	 */
	public static String getName(String filename) {
		return new File(filename).getName();
	}
}
