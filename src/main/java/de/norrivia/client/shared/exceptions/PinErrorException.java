/*
 * Parent of the PIN exceptions and itself a SecurityDeviceException; constructors forward to the
 * parent and getErrorCode gives 505001160, which subclasses such as PinLockedException replace
 * with their own codes 505001161 to 505001165.
 */
package de.norrivia.client.shared.exceptions;

/**
 * Indicates an error concerning the PIN.
 */
public class PinErrorException extends SecurityDeviceException {

  private static final long serialVersionUID = 267102477469225076L;

  public static final String VERSION = "$Id$";

  private static final String ERROR_CODE = "505001160";

  public PinErrorException() {
    super();
  }

  public PinErrorException(final String message) {
    super(message);
  }

  public PinErrorException(final Throwable cause) {
    super(cause);
  }

  public PinErrorException(final String message, final Throwable cause) {
    super(message, cause);
  }

  @Override
  public String getErrorCode() {
    return ERROR_CODE;
  }

}
