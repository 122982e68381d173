package de.norrivia.client.shared.exceptions;

/**
 * Indicates that the security device is invalid.
 */
public class InvalidDeviceException extends SecurityDeviceException {

  /** serial version id. */
  private static final long serialVersionUID = 5785108903332339277L;

  /** version string. */
  public static final String VERSION = "$Id$";

  /**
   * Equals EsiclErrorCode.INVALID_DEVICE, built as 50 + 500 + 1 + 130; a change here must match
   * that enum.
   */
  private static final String ERROR_CODE = "505001130";

  /**
   * constructor.
   */
  public InvalidDeviceException() {
    super();
  }

  /**
   * Konstruktor.
   * @param message Nachricht
   */
  public InvalidDeviceException(final String message) {
    super(message);
  }

  /**
   * Konstruktor.
   * @param cause Ursache
   */
  public InvalidDeviceException(final Throwable cause) {
    super(cause);
  }

  /**
   * Konstruktor mit Fehlermeldung und Ursache.
   * @param message Fehlermeldung
   * @param cause Ursache
   */
  public InvalidDeviceException(final String message, final Throwable cause) {
    super(message, cause);
  }

  @Override
  public String getErrorCode() {
    // Returns the invalid device code instead of the generic 505001100 of SecurityDeviceException.
    return ERROR_CODE;
  }

}
