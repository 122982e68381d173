/*
 * Root checked exception of the package's hierarchy; constructors map onto Exception's, and
 * getErrorCode supplies 505001100 as the default that subclasses override with their own
 * nine-digit codes.
 */
package de.norrivia.client.shared.exceptions;

/**
 * Base exception for errors concerning the security device.
 */
public class SecurityDeviceException extends Exception {

  private static final long serialVersionUID = 5926474289391537425L;

  public static final String VERSION = "$Id$";

  private static final String ERROR_CODE = "505001100";

  public SecurityDeviceException() {
    super();
  }

  public SecurityDeviceException(final String s) {
    super(s);
  }

  public SecurityDeviceException(final Throwable cause) {
    super(cause);
  }

  public SecurityDeviceException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * Non-final so each subclass can substitute its own code, as the private field is invisible to
   * them.
   */
  public String getErrorCode() {
    return ERROR_CODE;
  }

}
