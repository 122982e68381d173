package de.norrivia.client.shared.exceptions;

/**
 * Indicates that the security device does not support the requested operation.
 */
public class UnsupportedOperationException extends SecurityDeviceException {

  private static final long serialVersionUID = 1L;

  public static final String VERSION = "$Id$";

  /**
   * Same simple name as java.lang.UnsupportedOperationException; outside this package it is only
   * used when imported.
   */
  private static final String ERROR_CODE = "505001210";

  public UnsupportedOperationException(final String message) {
    super(message);
  }

  @Override
  public String getErrorCode() {
    return ERROR_CODE;
  }

}
