package de.norrivia.client.shared.exceptions;

/**
 * Indicates that multiple slots are available, when only one is expected.
 */
public class MultipleSlotsException extends TokenAccessException {

  /** serial version id. */
  private static final long serialVersionUID = 8242476589901070926L;

  /** version string. */
  public static final String VERSION = "$Id$";

  /**
   * Equals EsiclErrorCode.MULTIPLE_SLOTS; it shares the 18x group with its parent
   * TokenAccessException (180).
   */
  private static final String ERROR_CODE = "505001182";

  /**
   * constructor.
   */
  public MultipleSlotsException() {
    super();
  }

  /**
   * Constructor.
   * 
   * @param message message
   */
  public MultipleSlotsException(final String message) {
    super(message);
  }

  /**
   * Constructor.
   * 
   * @param cause cause
   */
  public MultipleSlotsException(final Throwable cause) {
    super(cause);
  }

  /**
   * Constructor with message and cause.
   * 
   * @param message message
   * @param cause cause
   */
  public MultipleSlotsException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /** {@inheritDoc} */
  @Override
  public String getErrorCode() {
    // Overrides the parent's 505001180 so that more than one slot is reported apart from other
    // token access failures.
    return ERROR_CODE;
  }

}
