package com.drarinex.caas.client.common;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.io.Files;

import java.io.File;
import java.util.Locale;

/**
 * Finds the Java assets of a project on disk: every file under a folder whose name ends with a given suffix (case
 * is ignored).
 */
public class JavaAssetScanner {

	/**
	 * @param root The folder to search.
	 * @return The Java source files under <b>root</b>.
	 */
	public Iterable<File> findSource(final File root) {
		return findFilesWithSuffix(root, ".java");
	}

	/**
	 * @param root The folder to search.
	 * @return The class files under <b>root</b>.
	 */
	public Iterable<File> findOutput(final File root) {
		return findFilesWithSuffix(root, ".class");
	}

	/**
	 * @param root The folder to search.
	 * @param suffix The end of the file names to find, such as ".war".
	 * @return The files under <b>root</b> whose names end with <b>suffix</b>.
	 */
	public Iterable<File> findFilesWithSuffix(final File root, final String suffix) {
		final String lowerCaseSuffix = suffix.toLowerCase(Locale.ENGLISH);
		return FluentIterable.from(Files.fileTreeTraverser().preOrderTraversal(root)).filter(new Predicate<File>() {
			@Override
			public boolean apply(final File file) {
				return file.isFile() && file.getName().toLowerCase(Locale.ENGLISH).endsWith(lowerCaseSuffix);
			}
		}).toList();
	}
}
