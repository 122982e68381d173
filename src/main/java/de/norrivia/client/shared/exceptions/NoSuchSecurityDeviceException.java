/*
 * Checked exception derived directly from SecurityDeviceException; its constructors only pass
 * message and cause upward, and getErrorCode yields 505001150, matching EsiclErrorCode
 * NO_SUCH_DEVICE.
 */
package de.norrivia.client.shared.exceptions;

/**
 * Indicates that the requested security device does not exist.
 */
public class NoSuchSecurityDeviceException extends SecurityDeviceException {

  private static final long serialVersionUID = -8544858008486201714L;

  public static final String VERSION = "$Id$";

  private static final String ERROR_CODE = "505001150";

  public NoSuchSecurityDeviceException() {
    super();
  }

  public NoSuchSecurityDeviceException(final String message) {
    super(message);
  }

  public NoSuchSecurityDeviceException(final Throwable cause) {
    super(cause);
  }

  public NoSuchSecurityDeviceException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * Without this override the inherited method would return the base code 505001100.
   */
  @Override
  public String getErrorCode() {
    return ERROR_CODE;
  }

}
