/*
 * Specialises InitializationErrorException, so handlers for initialization failures also catch it;
 * constructors forward unchanged and getErrorCode returns 505001121 instead of the parent's
 * 505001120.
 */
package de.norrivia.client.shared.exceptions;

/**
 * Indicates that the token was not accepted.
 */
public class TokenNotAcceptedException extends InitializationErrorException {

  private static final long serialVersionUID = 731472321814697712L;

  public static final String VERSION = "$Id$";

  private static final String ERROR_CODE = "505001121";

  public TokenNotAcceptedException() {
    super();
  }

  public TokenNotAcceptedException(final String message) {
    super(message);
  }

  public TokenNotAcceptedException(final Throwable cause) {
    super(cause);
  }

  public TokenNotAcceptedException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * Each level keeps a private constant, so only this override makes the 121 code visible.
   */
  @Override
  public String getErrorCode() {
    return ERROR_CODE;
  }

}
