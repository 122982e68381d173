package de.norrivia.client.shared.exceptions;

/**
 * Indicates that an internal error occured performning a cryptographic operation.
 */
public class CryptoProviderException extends SecurityDeviceException {

  /** serial version id. */
  private static final long serialVersionUID = -6554275841039099501L;

  /** version string. */
  public static final String VERSION = "$Id$";

  /**
   * Built as 50 + 500 + 1 + 110, the same scheme as EsiclErrorCode.CRYPTO_PROVIDER; keep both in
   * step if the number changes.
   */
  private static final String ERROR_CODE = "505001110";

  /**
   * constructor.
   */
  public CryptoProviderException() {
    super();
  }

  /**
   * constructor.
   * 
   * @param message Nachricht
   */
  public CryptoProviderException(final String message) {
    super(message);
  }

  /**
   * constructor.
   * 
   * @param cause Ursache
   */
  public CryptoProviderException(final Throwable cause) {
    super(cause);
  }

  /**
   * Konstruktor mit Fehlermeldung und Ursache.
   * 
   * @param message Fehlermeldung
   * @param cause Ursache
   */
  public CryptoProviderException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /** {@inheritDoc} */
  @Override
  public String getErrorCode() {
    // Overrides the base code so callers can tell crypto provider failures apart from generic
    // device errors.
    return ERROR_CODE;
  }

}
