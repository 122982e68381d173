/*
 * PinErrorException subclass with no extra state: constructors delegate up the parent chain to
 * Exception, and getErrorCode returns 505001162, the EsiclErrorCode PIN_INVALID value.
 */
package de.norrivia.client.shared.exceptions;

/**
 * Indicates that the PIN is invalid.
 */
public class PinInvalidException extends PinErrorException {

  private static final long serialVersionUID = 5045689559339645013L;

  public static final String VERSION = "$Id$";

  private static final String ERROR_CODE = "505001162";


  public PinInvalidException() {
    super();
  }

  public PinInvalidException(final String message) {
    super(message);
  }

  public PinInvalidException(final Throwable cause) {
    super(cause);
  }

  public PinInvalidException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * Shadows the parent's 505001160 so callers see the finer code.
   */
  @Override
  public String getErrorCode() {
    return ERROR_CODE;
  }

}
