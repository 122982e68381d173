/*
 * PinErrorException subclass: constructors pass message and cause straight to the parent, and
 * getErrorCode returns 505001165, the PIN_NOT_INITIALIZED value from EsiclErrorCode.
 */
package de.norrivia.client.shared.exceptions;

/**
 * Indicates that the PIN is not initialized.
 */
public class PinNotInitializedException extends PinErrorException {

  private static final long serialVersionUID = 5742856850831431929L;

  public static final String VERSION = "$Id$";

  private static final String ERROR_CODE = "505001165";


  public PinNotInitializedException() {
    super();
  }

  public PinNotInitializedException(final String message) {
    super(message);
  }

  public PinNotInitializedException(final Throwable cause) {
    super(cause);
  }

  public PinNotInitializedException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * A catch on PinErrorException still gets this code, since the call dispatches to this override.
   */
  @Override
  public String getErrorCode() {
    return ERROR_CODE;
  }

}
