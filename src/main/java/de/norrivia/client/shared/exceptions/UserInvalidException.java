/*
 * UserErrorException subclass with no state of its own: constructors delegate up the chain and
 * getErrorCode returns 505001191, matching EsiclErrorCode USER_INVALID.
 */
package de.norrivia.client.shared.exceptions;

/**
 * Indicates that the user is invalid.
 */
public class UserInvalidException extends UserErrorException {

  private static final long serialVersionUID = 8836464905565030809L;

  public static final String VERSION = "$Id$";

  private static final String ERROR_CODE = "505001191";

  public UserInvalidException() {
    super();
  }

  public UserInvalidException(final String message) {
    super(message);
  }

  public UserInvalidException(final Throwable cause) {
    super(cause);
  }

  public UserInvalidException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * Without this the method inherited from UserErrorException would return 505001190.
   */
  @Override
  public String getErrorCode() {
    return ERROR_CODE;
  }

}
