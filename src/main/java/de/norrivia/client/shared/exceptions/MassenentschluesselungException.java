package de.norrivia.client.shared.exceptions;

/**
 * Indicates that an error occured while performing a mass decryption.
 */
public class MassenentschluesselungException extends SecurityDeviceException {

  /**
   * Identifies the mailbox message whose decryption failed, so a mass run can report which item
   * failed. It may be null if the caller passes null.
   */
  private final String postfachnachrichtId;

  /**
   * Taken from the enum rather than written as a literal, so it always follows
   * EsiclErrorCode.MASS_DECRYPT (505001230).
   */
  private static final String ERROR_CODE = EsiclErrorCode.MASS_DECRYPT.getRC();


  /**
   * Konstruktor.
   * @param postfachnachrichtId Postfachnachricht Id
   */
  public MassenentschluesselungException(final String postfachnachrichtId) {
    super();
    // Every constructor stores the id after super, so it is always set no matter which form is
    // used.
    this.postfachnachrichtId = postfachnachrichtId;
  }

  /**
   * Konstruktor.
   * @param message Nachricht
   * @param postfachnachrichtId Postfachnachricht Id
   */
  public MassenentschluesselungException(final String message, final String postfachnachrichtId) {
    super(message);
    this.postfachnachrichtId = postfachnachrichtId;
  }

  /**
   * Konstruktor.
   * @param cause Ursache
   * @param postfachnachrichtId Postfachnachricht Id
   */
  public MassenentschluesselungException(final Throwable cause, final String postfachnachrichtId) {
    super(cause);
    this.postfachnachrichtId = postfachnachrichtId;
  }

  /**
   * Konstruktor mit Fehlermeldung und Ursache.
   * @param message Fehlermeldung
   * @param cause Ursache
   * @param postfachnachrichtId Postfachnachricht Id
   */
  public MassenentschluesselungException(final String message, final Throwable cause,
    final String postfachnachrichtId) {
    super(message, cause);
    this.postfachnachrichtId = postfachnachrichtId;
  }

  /**
   * Ermittelt die Postfachnachricht Id.
   * @return Postfachnachricht Id
   */
  public String getPostfachnachrichtId() {
    return postfachnachrichtId;
  }

  @Override
  public String getErrorCode() {
    // Returns 505001230, which identifies a failure inside mass decryption.
    return ERROR_CODE;
  }

}
