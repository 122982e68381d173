/*
 * SecurityDeviceException subclass and parent of UserInvalidException; constructors forward
 * message and cause, and getErrorCode returns 505001190, the USER_ERROR value from EsiclErrorCode.
 */
package de.norrivia.client.shared.exceptions;

/**
 * Indicates an error concerning the user.
 */
public class UserErrorException extends SecurityDeviceException {

  private static final long serialVersionUID = 1069152817946729663L;

  public static final String VERSION = "$Id$";

  private static final String ERROR_CODE = "505001190";

  public UserErrorException() {
    super();
  }

  public UserErrorException(final String message) {
    super(message);
  }

  public UserErrorException(final Throwable cause) {
    super(cause);
  }

  public UserErrorException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * Replaces the base 505001100; UserInvalidException overrides it once more.
   */
  @Override
  public String getErrorCode() {
    return ERROR_CODE;
  }

}
