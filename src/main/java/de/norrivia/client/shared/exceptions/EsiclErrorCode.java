package de.norrivia.client.shared.exceptions;

/**
 * Error codes for the ESICL services.
 */
public enum EsiclErrorCode {

  /** SecurityDeviceException 100 x. */
  SECURITY_DEVICE("100"),
  /** CryptoProviderException 110 x. */
  CRYPTO_PROVIDER("110"),
  /** InitializationErrorException 120 x. */
  INITIALIZATION_ERROR("120"),
  /** TokenNotAcceptedException 121 x. */
  TOKEN_NOT_ACCEPTED("121"),
  /** InvalidDeviceException 130 x. */
  INVALID_DEVICE("130"),
  /** NoSuchSecurityDeviceException 150 x. */
  NO_SUCH_DEVICE("150"),
  /** PinErrorException 160 x. */
  PIN_ERROR("160"),
  /** PinIncorrectException 161 x. */
  PIN_INCORRECT("161"),
  /** PinInvalidException 162 x. */
  PIN_INVALID("162"),
  /** PinLenRangeException 163 x. */
  PINLEN_RANGE("163"),
  /** PinLockedException 164 x. */
  PIN_LOCKED("164"),
  /** PinNotInitializedException 165 x. */
  PIN_NOT_INITIALIZED("165"),
  /** PSECorruptException 170 x. */
  PSE_CORRUPT("170"),
  /** TokenAccessException 180 x. */
  TOKEN_ACCESS("180"),
  /** NoSlotException 181 x. */
  NO_SLOT("181"),
  /** MultipleSlotsException 182 x. */
  MULTIPLE_SLOTS("182"),
  /** UserErrorException 190 x. */
  USER_ERROR("190"),
  /** UserInvalidException 191 x. */
  USER_INVALID("191"),
  /** RecipientNotFoundException 192 x. */
  RECIPIENT_NOT_FOUND("192"),
  /** XMLDecodingException 200 x. */
  XML_DECODING("200"),
  /** UnsupportedOperationException 210 x. */
  UNSUPPORTED_OPERATION("210"),
  /** WrongParameterException 220 x. */
  WRONG_PARAMETER("220"),
  /** MassenentschluesselungException 230 x. */
  MASS_DECRYPT("230");

  /** Errorcode Komponente. */
  private final String komponente = "50";
  /** Errorcode Unterkomponente. */
  private final String unterkomponente = "500";
  /** Errorcode Klassifizierung. */
  private final int klassifizierung = 1;
  /** Errorcode Nummer. */
  private final String nummer;
  /** Returncode fuer den ErrorCode(505001xxx).
   * Es gibt eigene x: 505001xxx
   */
  private final String rc;

  /**
   * Creates an error code.
   * @param nummer Nummer
   */
  private EsiclErrorCode(final String nummer) {
    // Each constant supplies only its three-digit number; the other parts are the same for every
    // constant.
    this.nummer = nummer;
    // Concatenation, not addition: the int klassifizierung is turned into text, so "50" + "500" +
    // 1 + "110" yields "505001110". The result always has nine characters while nummer has three
    // digits.
    rc = komponente + unterkomponente + klassifizierung + nummer;
  }

  /**
   * Returns the return code for this error.
   * @return the return code
   */
  public String getRC() {
    // Matches the literal ERROR_CODE strings in the exception classes, which must stay in step
    // with this table.
    return rc;
  }

}
