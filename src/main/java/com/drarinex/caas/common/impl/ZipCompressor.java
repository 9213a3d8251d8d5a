package com.drarinex.caas.common.impl;

import com.drarinex.caas.common.Compressor;
import com.drarinex.caas.common.CompressorCallback;
import com.google.common.base.Preconditions;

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
import org.slf4j.Marker;

/**
 * A class which is able to handle compressing the contents of a given directory
 * into a single zip file or extracting zip files to a given directory. Note
 * that it is not a directory archiver.
 *
 */
public class ZipCompressor
implements Compressor
{
  /**
   * The SLF4J logger to be used for logging.
   */
  private final Logger logger;


  /**
   * The SLF4J marker to be used with the logger, or null.
   */
  private final Marker marker;


  /**
   * Constructor without a logger marker.
   *
   * @param loggerFactory
   *          A (Logback) logger factory to be used for the logger.
   *
   */
  public ZipCompressor(final ILoggerFactory loggerFactory)
  {
    this.logger = loggerFactory.getLogger(this.getClass().getName());
    this.marker = null;
  }


  /**
   * Constructor with a logger marker.
   *
   * @param loggerFactory
   *          A (Logback) logger factory to be used for the logger.
   * @param marker
   *          A (Logback) logger marker to be used with the logger.
   *
   */
  public ZipCompressor(final ILoggerFactory loggerFactory, final Marker marker)
  {
    this.logger = loggerFactory.getLogger(this.getClass().getName());
    this.marker = Preconditions.checkNotNull(marker);
  }


  /** {@inheritDoc} */
  @Override
  public void compress(final List<File> files, final File parentDir, final File dest)
  throws IOException
  {
    ZipOutputStream zipOutputStream = null;

    this.logger.trace(this.marker, String.format("Compressing %d files in %s to %s...", files.size(), parentDir.getAbsolutePath(), dest.getAbsolutePath()));

    if (! parentDir.isDirectory())
    {
      throw new IllegalArgumentException(String.format("The parent directory '%s' does not exist or is not a directory.", parentDir.getAbsolutePath()));
    }

    // Perform a quick consistency check first to see that all files are okay
    for(final File file : files)
    {
      if (! file.getAbsolutePath().startsWith(parentDir.getAbsolutePath() + File.separator))
      {
        throw new IllegalArgumentException(String.format("The file to be compressed '%s' is not in, or in a sub-directory of, the parent directory '%s'", file.getAbsolutePath(), parentDir.getAbsolutePath()));
      }

      if (! file.isFile())
      {
        throw new IllegalArgumentException(String.format("The file to be compressed '%s' does not exist or is not a regular file.", file.getAbsolutePath()));
      }
    }

    try
    {
      final byte[] zipBuf = new byte[8192]; // Our temporary buffer for reading the zip entries.
      int numBytes = 0;

      zipOutputStream = new ZipOutputStream(new FileOutputStream(dest));

      for(final File file : files)
      {
        FileInputStream fileInputStream = null;

        try
        {
          final String entryName = file.getAbsolutePath().substring(parentDir.getAbsolutePath().length() + 1);

          this.logger.trace(this.marker, String.format("Adding zip entry for file '%s'...", entryName));

          final ZipEntry zipEntry = new ZipEntry(entryName.replace(File.separatorChar, '/'));
          zipOutputStream.putNextEntry(zipEntry);

          fileInputStream = new FileInputStream(file);
          while ((numBytes = fileInputStream.read(zipBuf, 0, zipBuf.length)) != -1)
          {
            this.checkIfInterruptedWhile(String.format("compressing files in '%s' to '%s'", parentDir.getAbsolutePath(), dest.getAbsolutePath()));
            zipOutputStream.write(zipBuf, 0, numBytes);
          }

          zipOutputStream.closeEntry();

          this.logger.trace(this.marker, String.format("Finished adding zip entry. Compressed to %.2f%% of original size.", (0 == zipEntry.getSize() ? 100: (double) zipEntry.getCompressedSize()/zipEntry.getSize() * 100)));
        }
        finally
        {
          if (null != fileInputStream)
          {
            fileInputStream.close();
          }
        }
      }
    }
    finally
    {
      if (null != zipOutputStream)
      {
        zipOutputStream.close();
      }
    }

    this.logger.trace(this.marker, "Finished zipping directory.");
  }


  /** {@inheritDoc} */
  @Override
  public void compress(final File dir, final File dest)
  throws IOException
  {
    final List<File> files = new ArrayList<>();

    this.scanDir(dir, files);
    this.compress(files, dir, dest);
  }


  @Override
  public void decompress(final File src, final File destDir)
  throws IOException
  {
    this.decompress(src, destDir, new NullCompressorCallback());
  }


  /** {@inheritDoc} */
  @Override
  public void decompress(final File src, final File destDir, final CompressorCallback callback)
  throws IOException
  {
    this.logger.trace(this.marker, String.format("Decompressing %s to %s", src.getAbsolutePath(), destDir.getAbsolutePath()));

    final long compressedFileSize = src.length();
    final FileInputStream fileInputStream = new FileInputStream(src);
    // Use a FilterInputStream that hooks up the callback.
    final FilterInputStream progressFilterInputStream = new FilterInputStream(fileInputStream)
    {
      private long bytesRead = 0;

      @Override
      public int read(final byte[] b, final int off, final int len)
      throws IOException
      {
        // If the read fails (returns -1 bytes read), we don't update the callback.
        int n = super.read(b, off, len);
        if (n > -1)
        {
          bytesRead += n;
          callback.progressUpdate(bytesRead, compressedFileSize);
        }
        return n;
      }
    };

    final ZipInputStream zipInputStream = new ZipInputStream(progressFilterInputStream);

    try
    {
      final byte[] zipBuf = new byte[8192]; // Our temporary buffer for reading the zip entries.
      int numBytes = 0;
      ZipEntry zipEntry = null;
      final String destDirPath = destDir.getCanonicalPath();

      while((zipEntry = zipInputStream.getNextEntry()) != null)
      {
        // Normalise path separators for the current OS
        final String normalizedZipEntry = zipEntry.getName().replace("\\", File.separator).replace("/", File.separator);
        final File destFile = new File(destDir, normalizedZipEntry);

        // Refuse entries that would be extracted outside the destination directory
        final String destFilePath = destFile.getCanonicalPath();
        if (! destFilePath.equals(destDirPath) && ! destFilePath.startsWith(destDirPath + File.separator))
        {
          throw new IOException(String.format("The zip entry %s is outside the destination directory %s", zipEntry.getName(), destDir.getAbsolutePath()));
        }

        if (zipEntry.isDirectory())
        {
          if (! destFile.exists() && ! destFile.mkdirs())
          {
            throw new IOException(String.format("Failed to create required directory %s", destFile.getAbsolutePath()));
          }
        }
        else
        {
          final File parentDir = destFile.getParentFile();

          this.logger.trace(this.marker, String.format("Decompressing %s to %s...", zipEntry.getName(), destFile.getAbsolutePath()));

          if (null != parentDir && ! parentDir.exists())
          {
            if (! parentDir.mkdirs())
            {
              throw new IOException(String.format("Failed to create required directory %s", parentDir.getAbsolutePath()));
            }
          }

          FileOutputStream fileOutputStream = null;

          try
          {
            fileOutputStream =  new FileOutputStream(destFile);
            // write the unzipped bytes to file output stream
            while((numBytes = zipInputStream.read(zipBuf, 0, zipBuf.length)) != -1)
            {
              this.checkIfInterruptedWhile(String.format("decompressing file '%s'", src.getAbsolutePath()));
              fileOutputStream.write(zipBuf, 0, numBytes);
            }

            fileOutputStream.flush();
          }
          finally
          {
            if (null != fileOutputStream)
            {
              fileOutputStream.close();
            }
          }
        }
      }

      // Update to the final length to ensure the callback gets 100% progress.
      callback.progressUpdate(compressedFileSize, compressedFileSize);
    }
    finally
    {
      try
      {
        if (null != zipInputStream)
        {
          zipInputStream.close();
        }
      }
      finally
      {
        try
        {
          if (null != progressFilterInputStream)
          {
            progressFilterInputStream.close();
          }
        }
        finally
        {
          if (null != fileInputStream)
          {
            fileInputStream.close();
          }
        }
      }
    }

    this.logger.trace(this.marker, "Finished decompressing file.");
  }


  protected void scanDir(final File dir, final List<File> files)
  throws IOException
  {
    final File[] scannedFiles = dir.listFiles();
    if (null == scannedFiles)
    {
      throw new IOException(String.format("IO error when scanning directory '%s'", dir.getAbsolutePath()));
    }

    for(final File file : scannedFiles)
    {
      if (file.isDirectory())
      {
        this.scanDir(file, files);
      }
      else
      {
        files.add(file);
      }
    }
  }


  /**
   * Check the state of the current thread. If it has been interrupted then this
   * method will clear the thread's interrupted status, reset the current thread
   * as interrupted and throw an IOException reporting the action being
   * performed (<code>doingWhat</code>) and its interrupted nature.
   *
   * @param doingWhat
   *          The current action being undertaken, for example, compressing
   *          files.
   * @throws IOException
   *           if the current thread has been interrupted.
   *
   */
  protected static void checkIfInterruptedWhile(final String doingWhat)
  throws IOException
  {
    if (Thread.interrupted())
    {
      Thread.currentThread().interrupt(); // Restores the flag cleared by Thread.interrupted()
      throw new IOException(String.format("Interrupted while %s", doingWhat));
    }
  }


  /**
   * The null implementation of CompressorCallback for when no callback is
   * specified.
   *
   */
  private static class NullCompressorCallback
  implements CompressorCallback
  {
    /** {@inheritDoc} */
    @Override
    public void progressUpdate(final long progress, final long maxProgress)
    {
      // Do nothing
    }
  }

}
