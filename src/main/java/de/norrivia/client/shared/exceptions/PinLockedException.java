/*
 * PinErrorException subclass whose constructors forward message and cause unchanged and whose
 * getErrorCode returns 505001164, matching EsiclErrorCode PIN_LOCKED.
 */
package de.norrivia.client.shared.exceptions;

/**
 * Indicates that the PIN is locked.
 */
public class PinLockedException extends PinErrorException {

  private static final long serialVersionUID = -3351867202988741549L;

  public static final String VERSION = "$Id$";

  private static final String ERROR_CODE = "505001164";


  public PinLockedException() {
    super();
  }

  public PinLockedException(final String message) {
    super(message);
  }

  public PinLockedException(final Throwable cause) {
    super(cause);
  }

  public PinLockedException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * Overrides PinErrorException, which would return 505001160 from its own private constant.
   */
  @Override
  public String getErrorCode() {
    return ERROR_CODE;
  }

}
