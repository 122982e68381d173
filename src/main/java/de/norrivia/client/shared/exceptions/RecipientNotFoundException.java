package de.norrivia.client.shared.exceptions;

/**
 * Indicates that no recipient of an encrypted message matches the device's decryption certificate.
 */
public class RecipientNotFoundException extends UserErrorException {

  private static final long serialVersionUID = 1L;

  public static final String VERSION = "$Id$";

  /**
   * Fixed code returned by getErrorCode, however many recipients are recorded.
   */
  private static final String ERROR_CODE = "505001192";

  /** Issuer and serial number of each recipient the message was encrypted for. */
  private final StringBuilder recipients = new StringBuilder();

  public RecipientNotFoundException(final String message) {
    super(message);
  }

  /**
   * Records a recipient of the message, so that the exception reports whom it was encrypted for.
   *
   * @param issuer issuer name of the recipient certificate
   * @param serial serial number of the recipient certificate
   */
  public void addRecipientInfo(final String issuer, final String serial) {
    // The first call adds " Recipients: " and later calls add "; ", e.g. " Recipients: CN=A / 1;
    // CN=B / 2".
    recipients.append(recipients.length() == 0 ? " Recipients: " : "; ").append(issuer).append(" / ").append(serial);
  }

  @Override
  public String getMessage() {
    // With no recipients recorded the message is exactly the one given to the constructor.
    return super.getMessage() + recipients;
  }

  @Override
  public String getErrorCode() {
    return ERROR_CODE;
  }

}
