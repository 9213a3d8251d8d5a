package com.drarinex.caas.common.emit;

import java.io.File;

/**
 * An exception is thrown during an emit database read operation.
 */
public class EmitReaderException extends Exception {
/**
 * UID to work with Serializable interface.
 */
  private static final long serialVersionUID = -7734905593859024231L;


  /**
   * Create a new EmitReader exception.
   *
   * @param message An error message.
   * @param cause A cause will be appended to the end of the message.
   */
  public EmitReaderException(final String message, final Throwable cause) {
    // The cause must not be null, because its localized message is read here. A cause without a
    // message yields "message: null".
    super(String.format("%s: %s", message, cause.getLocalizedMessage()), cause);
  }

  /**
   * Create a new EmitReader exception.
   *
   * @param message An error message.
   * @param emitFile The emit database file that was being worked with
   * @param cause A cause will be appended to the end of the message.
   */
  public EmitReaderException(final String message, File emitFile, final Throwable cause) {
    // Both emitFile and cause must be non-null, because each is dereferenced while the message is
    // built.
    super(String.format("%s: %s - %s", message, emitFile.toString(), cause.getLocalizedMessage()), cause);
  }

  /**
   * Create a new EmitReader exception.
   *
   * @param message An error message.
   */
  public EmitReaderException(final String message) {
    super(message);
  }

  /**
   * Create a new EmitReader exception.
   *
   * @param message An error message.
   * @param emitFile The emit database file that was being worked with
   */
  public EmitReaderException(final String message, final File emitFile) {
    // The emit file must not be null, because toString() is called on it.
    super(String.format("%s: %s", message, emitFile.toString()));
  }
}
