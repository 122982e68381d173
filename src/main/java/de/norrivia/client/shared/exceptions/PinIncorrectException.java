/*
 * Subclass of PinErrorException, so a catch for PinErrorException or SecurityDeviceException also
 * takes it; constructors forward unchanged and getErrorCode returns 505001161.
 */
package de.norrivia.client.shared.exceptions;

/**
 * Indicates that the PIN is incorrect.
 */
public class PinIncorrectException extends PinErrorException {

  private static final long serialVersionUID = 6779607435279485792L;

  public static final String VERSION = "$Id$";

  private static final String ERROR_CODE = "505001161";


  public PinIncorrectException() {
    super();
  }

  public PinIncorrectException(final String message) {
    super(message);
  }

  public PinIncorrectException(final Throwable cause) {
    super(cause);
  }

  public PinIncorrectException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * Replaces the parent's 505001160, since the private static ERROR_CODE is not inherited.
   */
  @Override
  public String getErrorCode() {
    return ERROR_CODE;
  }

}
