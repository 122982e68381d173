package de.norrivia.client.shared.exceptions;

/**
 * Indicates that no slot is available.
 */
public class NoSlotException extends TokenAccessException {

  /** serial version id. */
  private static final long serialVersionUID = 5291870199812566656L;

  /** version string. */
  public static final String VERSION = "$Id$";

  /**
   * Equals EsiclErrorCode.NO_SLOT; it sits in the 18x group with TokenAccessException and
   * MultipleSlotsException.
   */
  private static final String ERROR_CODE = "505001181";

  /**
   * constructor.
   */
  public NoSlotException() {
    super();
  }

  /**
   * Constructor.
   * 
   * @param message message
   */
  public NoSlotException(final String message) {
    super(message);
  }

  /**
   * Constructor.
   * 
   * @param cause cause
   */
  public NoSlotException(final Throwable cause) {
    super(cause);
  }

  /**
   * Constructor with message and cause.
   * 
   * @param message message
   * @param cause cause
   */
  public NoSlotException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /** {@inheritDoc} */
  @Override
  public String getErrorCode() {
    // Overrides the parent's 505001180 so that a missing slot is reported apart from other token
    // access failures.
    return ERROR_CODE;
  }

}
