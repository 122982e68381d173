package de.norrivia.client.shared.cuts;

import iaik.utils.Util;

/**
 * Konstanten fuer die Smartcard.
 */
public interface Constants {

  /** Maximal mit der SmartCard austauschbare Bytes. */
  static final int APDU_LEN = 0xff;

  /** AID des Card Managers. */
  static final byte[] AID_CM = Util.toByteArray("A000000003000000");

  /** AID der Anwendung (2048 bit RSA-Schlüssel). */
  static final byte[] AID_AP_2048 = Util.toByteArray("A0000000668001340101");

  /** AID der Anwendung (3072 bit RSA-Schlüssel). */
  static final byte[] AID_AP_3072 = Util.toByteArray("A0000000668001340201");

  /** AID der Anwendung (brainpool 256 bit ECC-Schlüssel). */
  static final byte[] AID_AP_BP256 = Util.toByteArray("A0000000668001340301");

  /** AID's der Anwendung in der Reihenfolge des Auftretens auf der Norrivia Karte. */
  static final byte[][] AID_AP = {AID_AP_3072, AID_AP_2048};


  /** PIN der Smartcard. */
  static final String PIN = "123456";

  /** PUK der Smartcard. */
  static final String PUK = "123456789012345";

  /** maximale Anzahl von PIN-Eingaben der Smartcard. */
  static final int PIN_MAX = 3;

  /** maximale Anzahl von PUK-Werten der Smartcard. */
  static final int PUK_MAX = 5;

  /** maximale Anzahl an zu empfangenen Bytes. */
  static final int LE = 256;

  /** Klassen-Byte fuer alle Standard-Kommandos an die Smartcard. */
  static final int CLA = 0;
  /** Klassen-Byte fuer alle proprietaeren Kommandos an die Smardcard. */
  static final int CLA_PROP = (byte) 0x80;
  /** parameter-byte P1 der Kommandos an die Smartcard. */
  static final int P1 = 0;
  /** paramter-byte P2 der Kommandos an die Smartcard. */
  static final int P2 = 0;

  /** kodierung des Selektieren von Anwendungen. */
  static final int INS_SELECT = (byte) 0xa4;
  /**
   * P1 value for SELECT, used together with INS_SELECT to pick an application by its AID.
   */
  static final int P1_SELECT = 4;

  /** kodierung der PIN-Eingabe. */
  static final int INS_SPIN = 0x24;
  /**
   * P1 and P2 values for the PIN commands; P2_PIN addresses the PIN and P2_PUK the PUK.
   */
  static final int P1_PIN = 1;
  static final int P2_PIN = 1;
  static final int P2_PUK = 2;

  /** kodierung der PIN-Veraenderung. */
  static final int INS_VPIN = 0x20;

  /** kodierung des Veraenderung der PIN-Zaehlers. */
  static final int INS_RPIN = 0x2c;

  /** kodierung der Schluesselmanipulation. */
  static final int INS_KEY = 0x46;
  /**
   * P1 chooses between generating a key pair and reading a key; P2 picks the signature or
   * encryption key, matching TYPE.
   */
  static final int P1_KEY_GEN = 0x42;
  static final int P1_KEY_GET = 0x43;
  static final int P2_KEY_SIGN = 0;
  static final int P2_KEY_ENCR = 1;

  /** kodierung des Lesen bzw. Schreiben von Objekten. */
  static final int INS_READ = (byte) 0xb0;
  /**
   * Write and delete share the object addressing of INS_READ; P2_INFO is a P2 value for these
   * object commands.
   */
  static final int INS_WRITE = (byte) 0xd6;
  static final int INS_DELETE = (byte) 0xe4;
  static final int P2_INFO = (byte) 0x02;

  /** kodierung des Erzeugen von Random-Daten. */
  static final int INS_RND = (byte) 0x84;

  /** kodierung von Operationen der Karte (Signieren bzw. Entschluesseln). */
  static final int INS_PERFORM_SECURITY_OPERATION = 0x2a;
  /** Signieren mit dem Authentifizierschluessel. */
  static final int P1_SIGN = (byte) 0x9e;
  /**
   * P2 for signing with the authentication key, paired with P1_SIGN.
   */
  static final int P2_SIGN = (byte) 0x9a;
  /** Signieren und Ver- bzw. Entschluesseln mit dem Authentifizierschluessel (rsa only). */
  static final int P2_SIGN_WITH_ENCR = (byte) 0x9b;
  /** Entschluesseln mit dem Verschluesselungsschluessel. */
  static final int P1_ENCR = (byte) 0x80;
  /**
   * P2 variants for decryption with P1_ENCR: plain data, raw RSA, or OAEP with SHA-256.
   */
  static final int P2_ENCR_DATA = (byte) 0x85;
  static final int P2_ENCR_RAW_RSA = (byte) 0x86;
  static final int P2_ENCR_OAEP_SHA256 = (byte) 0x87;

  /** Beschreibt die Art des Schluessels. */
  enum TYPE {
    /** Verschluesselungs-Schluessel. */
    ENCR,
    /** Signatur-Schluessel. */
    SIGN,
  }

}
