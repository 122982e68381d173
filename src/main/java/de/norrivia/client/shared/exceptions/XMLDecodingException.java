/*
 * Checked exception directly under SecurityDeviceException; constructors forward message and
 * cause, and getErrorCode returns 505001200, the XML_DECODING value that EsiclErrorCode builds
 * from 50, 500, 1 and 200.
 */
package de.norrivia.client.shared.exceptions;

/**
 * Indicates that decoding XML failed.
 */
public class XMLDecodingException extends SecurityDeviceException {

  private static final long serialVersionUID = 8783056290512801548L;

  public static final String VERSION = "$Id$";

  private static final String ERROR_CODE = "505001200";

  public XMLDecodingException() {
    super();
  }

  public XMLDecodingException(final String message) {
    super(message);
  }

  public XMLDecodingException(final Throwable cause) {
    super(cause);
  }

  public XMLDecodingException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * Overrides the base 505001100 from SecurityDeviceException.
   */
  @Override
  public String getErrorCode() {
    return ERROR_CODE;
  }

}
