/*
 * Covers the compressor both ways. A folder with a top-level file and a file three levels down
 * must come back unchanged after compress then decompress. A hand-built archive whose entry name
 * starts with '../' must make decompress throw an IOException and leave that entry unwritten.
 */
package com.drarinex.caas.common.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.helpers.NOPLoggerFactory;

public class ZipCompressorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final ZipCompressor compressor = new ZipCompressor(new NOPLoggerFactory());

	@Test
	public void compressedDirectoryIsRestoredByDecompress() throws Exception {
		File source = folder.newFolder("idir");
		Files.write("top", new File(source, "last-success"), Charsets.UTF_8);
		File nested = new File(source, "emit/host/emit-db");
		// createParentDirs makes only emit/host; Files.write then creates emit-db as a file.
		Files.createParentDirs(nested);
		Files.write("db", nested, Charsets.UTF_8);
		// The archive lies beside the source folder, not inside it, so it is not one of the files
		// being compressed.
		File zip = new File(folder.getRoot(), "idir.zip");

		compressor.compress(source, zip);
		File target = new File(folder.getRoot(), "unzipped");
		compressor.decompress(zip, target);

		assertEquals("top", Files.toString(new File(target, "last-success"), Charsets.UTF_8));
		assertEquals("db", Files.toString(new File(target, "emit/host/emit-db"), Charsets.UTF_8));
	}

	@Test
	public void entryEscapingTheTargetFolderIsRefused() throws Exception {
		File zip = new File(folder.getRoot(), "evil.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("../escaped.txt"));
		out.write("x".getBytes("UTF-8"));
		out.closeEntry();
		out.close();
		File target = folder.newFolder("target");

		try {
			compressor.decompress(zip, target);
			fail("extracted an entry outside the target folder");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("is outside the destination directory"));
		}
		// escaped.txt would land in the temporary root, one level above target; its absence shows
		// the entry was not written before the refusal.
		assertFalse(new File(folder.getRoot(), "escaped.txt").exists());
	}
}
