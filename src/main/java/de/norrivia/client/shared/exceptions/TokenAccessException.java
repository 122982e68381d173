package de.norrivia.client.shared.exceptions;

/**
 * Indicates that an error occurred while accessing the token.
 */
public class TokenAccessException extends SecurityDeviceException {

  /** serial version id. */
  private static final long serialVersionUID = 2702125978720601836L;

  /** version string. */
  public static final String VERSION = "$Id$";

  /**
   * Base of the 18x token group; NoSlotException (181) and MultipleSlotsException (182) override
   * it.
   */
  private static final String ERROR_CODE = "505001180";

  /**
   * constructor.
   */
  public TokenAccessException() {
    super();
  }

  /**
   * Constructor.
   * 
   * @param message message
   */
  public TokenAccessException(final String message) {
    super(message);
  }

  /**
   * Constructor.
   * 
   * @param cause cause
   */
  public TokenAccessException(final Throwable cause) {
    super(cause);
  }

  /**
   * Constructor with message and cause.
   * 
   * @param message message
   * @param cause cause
   */
  public TokenAccessException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /** {@inheritDoc} */
  @Override
  public String getErrorCode() {
    // Returned only when no more specific token subclass applies.
    return ERROR_CODE;
  }

}
