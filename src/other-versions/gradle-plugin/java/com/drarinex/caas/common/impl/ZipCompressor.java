/*
 * Zips files lying under a parent directory into one archive with relative, '/'-separated entry
 * names, and unpacks an archive into a directory. The directory form of compress first collects
 * every non-directory below the root, then delegates to the list form. decompress reports progress
 * to a CompressorCallback by counting compressed bytes read from the source, and refuses entries
 * that would resolve outside the target. Both directions check for thread interruption at each
 * buffer copied and turn it into an IOException.
 */
package com.drarinex.caas.common.impl;

import com.drarinex.caas.common.Compressor;
import com.drarinex.caas.common.CompressorCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

public class ZipCompressor implements Compressor {
	
	private final Logger logger;
	
	public ZipCompressor(ILoggerFactory loggerFactory) {
		this.logger = loggerFactory.getLogger(getClass().getName());
	}

	@Override
	public void compress(List<File> files, File parentDir, File dest) throws IOException {
		ZipOutputStream zipOutputStream = null;
		logger.trace(String.format("Compressing %d files in %s to %s...", files.size(), parentDir.getAbsolutePath(), dest.getAbsolutePath()));
		
		// All inputs are checked before dest is opened, so a bad argument throws
		// IllegalArgumentException without creating or truncating the archive.
		if (!parentDir.isDirectory()) {
			throw new IllegalArgumentException(String.format("The parent directory '%s' does not exist or is not a directory.", parentDir.getAbsolutePath()));
		}
		
		for (File file: files) {
			// The appended separator keeps a sibling such as /data/build2 from passing as inside
			// /data/build.
			if (!file.getAbsolutePath().startsWith(parentDir.getAbsolutePath() + File.separator)) {
				throw new IllegalArgumentException(String.format("The file to be compressed '%s' is not in, or in a sub-directory of, the parent directory '%s'", file.getAbsolutePath(), parentDir.getAbsolutePath()));
			}
			
			if (!file.isFile()) {
				throw new IllegalArgumentException(String.format("The file to be compressed '%s' does not exist or is not a regular file.", file.getAbsolutePath()));
			}
		}
		
		try {
			byte[] zipBuf = new byte[8192];
			int		numBytes = 0;
			zipOutputStream = new ZipOutputStream( new FileOutputStream(dest));
			for (File file: files) {
				FileInputStream fileInputStream = null;
				try {
					// Dropping the parent path plus one separator gives the relative name, e.g.
					// /data/build/lib/a.jar under /data/build becomes lib/a.jar. Separators then
					// become '/' because zip entry names use it.
					String entryName = file.getAbsolutePath().substring(parentDir.getAbsolutePath().length() + 1);
					logger.trace(String.format("Adding zip entry for file '%s'...", entryName));
					ZipEntry zipEntry = new ZipEntry(entryName.replace(File.separatorChar,'/'));
					zipOutputStream.putNextEntry(zipEntry);
					fileInputStream = new FileInputStream(file);
					while ((numBytes = fileInputStream.read(zipBuf, 0, zipBuf.length)) != -1) {
						checkIfInterruptedWhile(String.format("compressing files in '%s' to '%s'", parentDir.getAbsolutePath(), dest.getAbsolutePath()));
						zipOutputStream.write(zipBuf, 0, numBytes);
					}
					zipOutputStream.closeEntry();
					// After closeEntry the entry's size and compressed size are set, so the ratio
					// can be computed: 1000 bytes stored in 250 logs 25.00%. An empty file logs
					// 100% instead of dividing by zero.
					logger.trace(String.format("Finished adding zip entry. Compressed to %.2f%% of original size.", 
							0L==zipEntry.getSize()?100.0:(double)zipEntry.getCompressedSize()/zipEntry.getSize()*100.0));
				} finally {
					if (null!=fileInputStream) {fileInputStream.close();}
				}
			}
		} finally {
			// Closing the zip stream writes the archive's central directory and closes the file
			// stream it wraps.
			if (null!=zipOutputStream) {zipOutputStream.close();}
		}
		logger.trace("Finished zipping directory.");
	}


	@Override
	public void compress(File dir, File dest) throws IOException {
		List<File> files = new ArrayList<File>();
		// Only non-directories are collected, so empty directories do not appear in the archive.
		scanDir(dir, files);
		compress(files, dir, dest);
	}

	@Override
	public void decompress(File src, File destDir) throws IOException {
		decompress(src, destDir, new NullCompressorCallback());
	}

	/** A no-op implementation of {@link CompressorCallback}, used if one is not provided */
	private static class NullCompressorCallback implements CompressorCallback {
		@Override
		public void progressUpdate(long progress, long maxProgress) {
			// do nothing here
		}
	}
	
	@Override
	public void decompress(final File src, File destDir, CompressorCallback callback) throws IOException {
		logger.trace(String.format("Decompressing %s to %s", src.getAbsolutePath(), destDir.getAbsolutePath()));
		
		// Progress is measured against the compressed size of src, because only compressed bytes
		// read are counted.
		final long compressedFileSize = src.length();
		FileInputStream fileInputStream = new FileInputStream(src);
		FilterInputStream progressFilterInputStream = new FilterInputStream(fileInputStream) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// Each read passes only this chunk's byte count, not a running total, to the
				// callback; end of stream (-1) is not reported.
				int numBytes = super.read(b, off, len);
				if(numBytes>-1) {
					callback.progressUpdate(numBytes, compressedFileSize);
				}
				return numBytes;
			}
		};
		ZipInputStream zipInputStream = new ZipInputStream(progressFilterInputStream);
		
		try {
			byte[] zipBuf = new byte[8192];
			ZipEntry zipEntry = null;
			int numBytes = 0;
			String destDirPath = destDir.getCanonicalPath();
			// A trailing separator is added only when missing, so a path that already ends in one
			// is not doubled.
			String destDirPrefix = destDirPath.endsWith(File.separator) ? destDirPath : destDirPath + File.separator;
			while((zipEntry=zipInputStream.getNextEntry()) != null) {
				// Both '\' and '/' become the platform separator, so entries written on either
				// kind of system map to subdirectories.
				String normalizedZipEntry = zipEntry.getName().replace("\\", File.separator).replace("/", File.separator);
				File destFile = new File(destDir, normalizedZipEntry);
				
				// reject entries that would be written outside the destination directory
				String destFilePath = destFile.getCanonicalPath();
				// Canonical paths resolve ".." and links, so an entry such as ../x lands outside
				// destDir and aborts the extraction with an IOException; files already written
				// stay.
				if (!destFilePath.equals(destDirPath) && !destFilePath.startsWith(destDirPrefix)) {
					throw new IOException(String.format("Zip entry '%s' is outside of the target directory", zipEntry.getName()));
				}
				
				if(zipEntry.isDirectory()) {
					if (!destFile.exists() && !destFile.mkdirs()) {
						throw new IOException(String.format("Failed to create required directory %s", destFile.getAbsolutePath()));
					}
				} else {
					File parentDir = destFile.getParentFile();
					logger.trace(String.format("Decompressing %s to %s...", zipEntry.getName(), destFile.getAbsolutePath()));
					// Parent directories are created here because an archive need not contain
					// entries for them.
					if (null!=parentDir) {
						if (!parentDir.exists() && !parentDir.mkdirs()) {
							throw new IOException(String.format("Failed to create required directory %s", parentDir.getAbsolutePath()));
						}
					}
					FileOutputStream fileOutputStream = null;
					try {
						fileOutputStream = new FileOutputStream(destFile);
						// read returns -1 at the end of the current entry, not of the archive;
						// getNextEntry then moves to the next one.
						while ((numBytes = zipInputStream.read(zipBuf, 0, zipBuf.length)) != -1) {
							checkIfInterruptedWhile(String.format("decompressing file '%s'", src.getAbsolutePath()));
							fileOutputStream.write(zipBuf, 0, numBytes);
						}
						fileOutputStream.flush();
					} finally {
						if(null!=fileOutputStream) { fileOutputStream.close(); }
					}
				}
			}
			// ensure full progress is reported
			callback.progressUpdate(compressedFileSize, compressedFileSize);
		} finally {
			// Nested finally blocks close each stream even if closing an earlier one throws.
			try {
				if(null!=zipInputStream) { zipInputStream.close(); }
			} finally {
				try {
					if(null!=progressFilterInputStream) { progressFilterInputStream.close(); }
				} finally {
					if(null!=fileInputStream) { fileInputStream.close(); }
				}
			}
		}
		logger.trace("Finished decompressing file.");
	}
	
	/** recursive directory scan collecting everything that is not a directory */
	protected void scanDir(File dir, List<File> files) throws IOException
	{
		File[] scannedFiles = dir.listFiles();
		// listFiles returns null when dir is not a directory or cannot be read, which becomes an
		// IOException here.
		if (null==scannedFiles) {
			throw new IOException(String.format("IO error when scanning directory '%s'", dir.getAbsolutePath()));
		}
        for (File file : scannedFiles)
        {
            if (file.isDirectory())
            {
                // It is a directory, descend into it
                scanDir(file, files);
            }
            else
            {
                // It is a file, add it to the list
                files.add(file);
            }
        }
	}

	protected static void checkIfInterruptedWhile(String doingWhat) throws IOException {
		if (Thread.interrupted()) {
			// The flag cleared by Thread.interrupted() is set again so code further up the stack
			// still sees the interruption.
			Thread.currentThread().interrupt();
			throw new IOException(String.format("Interrupted while %s", doingWhat));
		}
	}

}
