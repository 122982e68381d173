package de.norrivia.client.shared.exceptions;

/**
 * Indicates that a parameter passed to the security device is wrong.
 */
public class WrongParameterException extends SecurityDeviceException {

  private static final long serialVersionUID = 1L;

  public static final String VERSION = "$Id$";

  /**
   * Fixed code reported for every wrong parameter, whatever the message says.
   */
  private static final String ERROR_CODE = "505001220";

  public WrongParameterException(final String message) {
    super(message);
  }

  @Override
  public String getErrorCode() {
    return ERROR_CODE;
  }

}
