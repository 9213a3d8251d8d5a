package com.drarinex.caas.common.emit;

import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * The contents of a source file.
 */
public class SourceFileContents implements Closeable {
  /**
   * These are signed longs, so a negative value only means the top bit of that 8-byte half is set.
   */
  private final long md5hashHi;
  private final long md5hashLo;
  private final InputStream contents;

  /**
   * Create a new file contents.
   *
   * @param md5hashHi The high 8 bytes of a 128 bit MD5 hash of the file contents.
   * @param md5hashLo The low 8 bytes of a 128 bit MD5 hash of the file contents.
   * @param contents The contents of the file as a stream
   */
  public SourceFileContents(long md5hashHi, long md5hashLo, InputStream contents) {
    // A null stream is rejected here, so getContents() and close() never see null.
    Preconditions.checkNotNull(contents);
    this.md5hashHi = md5hashHi;
    this.md5hashLo = md5hashLo;
    this.contents = contents;
  }

  /**
   * Get the high bits of the MD5 hash.
   *
   * @return the high 8 bytes of a 128 bit MD5 hash of the file contents.
   */
  public long getMd5hashHi() {
    return md5hashHi;
  }

  /**
   * Get the low bits of the MD5 hash.
   *
   * @return the low 8 bytes of a 128 bit MD5 hash of the file contents.
   */
  public long getMd5hashLo() {
    return md5hashLo;
  }

  /**
   * Get the file contents as a stream.
   *
   * @return An input stream of the file contents.
   */
  public InputStream getContents() {
    // This returns the one stream held here, not a copy, so bytes read by one caller are gone for
    // the next.
    return contents;
  }

  /**
   * Close the contents stream.
   */
  @Override
  public void close() throws IOException {
    contents.close();
  }
}
