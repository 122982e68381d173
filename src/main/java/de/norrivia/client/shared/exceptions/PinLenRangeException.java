/*
 * PinErrorException subclass carrying only message and cause, both forwarded up the chain;
 * getErrorCode returns 505001163, composed like EsiclErrorCode from 50, 500, 1 and 163.
 */
package de.norrivia.client.shared.exceptions;

/**
 * Indicates that the PIN length is out of range.
 */
public class PinLenRangeException extends PinErrorException {

  private static final long serialVersionUID = 1079140279514905175L;

  public static final String VERSION = "$Id$";

  private static final String ERROR_CODE = "505001163";


  public PinLenRangeException() {
    super();
  }

  public PinLenRangeException(final String message) {
    super(message);
  }

  public PinLenRangeException(final Throwable cause) {
    super(cause);
  }

  public PinLenRangeException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * Without this the inherited code would be 505001160.
   */
  @Override
  public String getErrorCode() {
    return ERROR_CODE;
  }

}
