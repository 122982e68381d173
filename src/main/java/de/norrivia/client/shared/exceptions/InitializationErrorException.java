/*
 * Checked exception whose constructors just forward message and cause to SecurityDeviceException;
 * getErrorCode replaces the base code with 505001120, the EsiclErrorCode INITIALIZATION_ERROR
 * value, and TokenNotAcceptedException overrides it again.
 */
package de.norrivia.client.shared.exceptions;

/**
 * Indicates that the initialization of the security device failed.
 */
public class InitializationErrorException extends SecurityDeviceException {

  private static final long serialVersionUID = -7807101635120535493L;

  public static final String VERSION = "$Id$";

  private static final String ERROR_CODE = "505001120";

  public InitializationErrorException() {
    super();
  }

  public InitializationErrorException(final String message) {
    super(message);
  }

  public InitializationErrorException(final Throwable cause) {
    super(cause);
  }

  public InitializationErrorException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * Needed because the parent reads its own private ERROR_CODE, which this class cannot change.
   */
  @Override
  public String getErrorCode() {
    return ERROR_CODE;
  }

}
