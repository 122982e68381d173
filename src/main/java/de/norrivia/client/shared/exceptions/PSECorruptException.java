/*
 * Checked exception under SecurityDeviceException that adds no state; constructors forward to the
 * parent and getErrorCode returns 505001170, the PSE_CORRUPT value built in EsiclErrorCode.
 */
package de.norrivia.client.shared.exceptions;

/**
 * Indicates that the PSE is corrupt.
 */
public class PSECorruptException extends SecurityDeviceException {

  private static final long serialVersionUID = 8326067518141586581L;

  public static final String VERSION = "$Id$";

  private static final String ERROR_CODE = "505001170";

  public PSECorruptException() {
    super();
  }

  public PSECorruptException(final String message) {
    super(message);
  }

  public PSECorruptException(final Throwable cause) {
    super(cause);
  }

  public PSECorruptException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * Overrides the parent, which would otherwise report 505001100.
   */
  @Override
  public String getErrorCode() {
    return ERROR_CODE;
  }

}
