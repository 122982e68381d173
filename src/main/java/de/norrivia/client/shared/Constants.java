package de.norrivia.client.shared;

import iaik.asn1.structures.AlgorithmID;

import java.security.spec.MGF1ParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Centraler Ort für die Konfiguration des Codes.
 */
public interface Constants
{
	/**
	 * Versionsstring des Codes.
	 */
	String VERSION = "$Id$";

	/**
	 * Nullbytes IV fuer 16-Byte-Bloecke.
	 */
	byte[] NULLIV16 =
		{ (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0,
		  (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0 };

	/**
	 * Nullbytes IV fuer 8-Byte-Bloecke.
	 */
	byte[] NULLIV8 =
		{ (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0 };

	/**
	 * Algorithmus fuer Verschluesselung der Transportdaten.
	 */
	public static final String AES_ALGORITHM = "AES/CBC/NoPadding";

	/**
	 * Algorithmus fuer Hull-Encryption.
	 */
	public static final String DES_ALGORITHM = "DES/CBC/NoPadding";


    /** Algorithmus für RSA mit PKCS#1-Padding */
    String RSA_ALGORITHM = "RSA/ECB/PKCS1Padding";

    /** Algorithmus für RSA ohne Padding */
    String RSA_RAW_ALGORITHM = "RSA/ECB/NoPadding";

	/**
	 * Laenge des MAC in Bytes.
	 */
	int MAC_LENGTH = 8;

    /**
     * Größe eines AES-Blocks in Byte.
     */
    public static final int AES_BLOCKSIZE = 16;


    /**
     * Größe eines DES-Blocks in Byte.
     */
    public static final int DES_BLOCKSIZE = 8;

    /**
     * Grösse des AES-Keys in Byte.
     */
    public static final int AES_KEYSIZE = 32;


    /**
     * Grösse des DES-Keys in Byte.
     */
    public static final int DES_KEYSIZE = 8;


    /**
     * Separator für die Aufbereitung des Nachrichtenschlüssels unter Verwendung der DES-Komponenten.
     */
    public static final String DELIMITER = "-";
    /**
     * Algorithmus fuer die CMS-Verschluesselung.
     */
    public static final AlgorithmID CMS_ENC_ALGORITHM = AlgorithmID.aes256_CBC;

	/**
	 * Algorithmus fuer die CMS-Verschluesselung mit 3DES (nur fuer Spezialfaelle.
	 */
	public static final String CMS_3DES_ENC_ALGORITHM_NAME = "DESede";

	/**
	 * Algorithmus fuer die Hashbildung.
	 */
	public static final AlgorithmID HASH_ALGORITHM = AlgorithmID.sha256;

	/**
	 * Name des Hashalgorithmus fuer MessageDigest.
	 */
	public static final String HASH_ALGORITHM_NAME = "SHA-256";

	/**
	 * URI für HMAC Signaturverfahren
	 */
	public static final String HMAC_SIG_URI = "http://www.w3.org/2001/04/xmldsig-more#hmac-sha256";

	/**
	 * URI für RSA Signaturverfahren - nur für Abwärtskompatibilität egal ob
     * mit PKCS1-v15 oder RSA-PSS
	 */
	public static final String RSA_LEGACY_SIG_URI = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

    /**
     * URI für RSA Signaturverfahren PSS
     */
    public static final String RSA_SIG_URI = "http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1";

	/**
	 * URI für SHA-256 Hashverfahren
	 */
	public static final String HASH_URI = "http://www.w3.org/2001/04/xmlenc#sha256";

	/**
	 * Laenge aller RSA Schluessel in Bit.
	 */
	public static final int RSA_KEY_SIZE = 2048;

    /**
     * RSA Key-Größe für Software-PSEs Länge in Bit.
     */
    public static final int RSA_KEY_SIZE_SOFTPSE = 3072;

    /**
     * Keysize des HMAC Keys in HMACConfirmationMessage-Key = 256 Bit = 32 Byte
     */
    public static final int SHA256_SIZE = 32;
    
    /**
     * Fixed encoded parameter bytes that are used as they stand; edit them only byte for byte.
     */
    byte[] pssParams = {(byte)0x30, (byte)0x34, (byte)0xA0, (byte)0x0F, (byte)0x30,
            (byte)0x0D, (byte)0x06, (byte)0x09, (byte)0x60, (byte)0x86, (byte)0x48,
            (byte)0x01, (byte)0x65, (byte)0x03, (byte)0x04, (byte)0x02, (byte)0x01,
            (byte)0x05, (byte)0x00, (byte)0xA1, (byte)0x1C, (byte)0x30, (byte)0x1A,
            (byte)0x06, (byte)0x09, (byte)0x2A, (byte)0x86, (byte)0x48, (byte)0x86,
            (byte)0xF7, (byte)0x0D, (byte)0x01, (byte)0x01, (byte)0x08, (byte)0x30,
            (byte)0x0D, (byte)0x06, (byte)0x09, (byte)0x60, (byte)0x86, (byte)0x48,
            (byte)0x01, (byte)0x65, (byte)0x03, (byte)0x04, (byte)0x02, (byte)0x01,
            (byte)0x05, (byte)0x00, (byte)0xA2, (byte)0x03, (byte)0x02, (byte)0x01,
            (byte)0x20 };

    /**
	 * Algorithmus für die RSA Signaturbildung.
	 */
    AlgorithmID RSA_LEGACY_SIG_ALGORITHM = AlgorithmID.sha256WithRSAEncryption;

    /**
     * Algorithmus für die RSA Signaturbildung.
     */
    AlgorithmID RSA_SIG_ALGORITHM = AlgorithmID.rsassaPss;

	/**
	 * Algorithmus für die RSA Verschlüsselung.
	 */
    AlgorithmID RSA_LEGACY_ENC_ALGORITHM = AlgorithmID.rsaEncryption;

	/**
	 * Algorithmus für die RSA Verschlüsselung.
	 */
    AlgorithmID RSA_ENC_ALGORITHM = AlgorithmID.rsaesOAEP;

    /**
     * Name des Algorithmus für die RSA Verschlüsselung.
     */
    public static final String RSA_ENC_ALGORITHM_NAME = "OAEP";

    /**
     * Parameterspezifikation für OAEP
     */
    OAEPParameterSpec oaepParamSpec = new OAEPParameterSpec(Constants.HASH_ALGORITHM_NAME, "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);

	/** Namespace Prefix for Signature XPATH-Transform */
	String SIG_XPATH_NS_PREFIX = "dsig-xpath";

	/** Namespace Prefix of Norrivia for Signature XPATH-Transform */
	String SIG_XPATH_NORRIVIA_NS_PREFIX = "norriviaDefaultNs";

	/** the URI for Signature XML Canonicalization Method */
	String XML_CANON_METHOD = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

	/**
	 * default encoding for norrivia xml messages.
	 */
	String DEFAULT_ELSTERXML_ENCODING = "ISO-8859-15";

	/**
	 * the transport key uri
	 */
	String ABRUFCODE = "AbrufcodeKey";

	/** Parameter für PBKDF2 Key Derivation */
	/** Saltlänge in Byte */
	int SALT_LENGTH = 16;
	/** Iterationscount */
	int ITERATION_COUNT = 1000;
	/** Keysize des Keys in HMACConfirmationMessage-Key = 128 Bit = 16 Byte */
	int HMAC_KEYSIZE = 16;

	/** Tag-Name der Signatur */
	String TAG_SIGNATURE = "Sig";


    /**
     * Xpath Element Typen für Signatur.
     */
    enum EbaXpathValue
    {
        /** Selektiert den gesamten Datenteil zur Signatur. */
        DATENTEIL,
        /** Selektiert die Nutzdaten zur Signatur. */
        NUTZDATEN,
        /** Selektiert die Antragsdaten zur Signatur. */
        ANTRAGSDATEN;


        /*
         * static methods
         */

        /**
         * Gutmütiger EBA Xpath-Wert Parser.
         *
         * @param strIn Eine naheliegende String-Repräsentation eines Elements.
         *
         * @return Das {@code EbaXpathValue}-Element, das zu {@code strIn} gehört.
         */
        public static EbaXpathValue parseString(String strIn)
        {
            // Matching ignores case and also accepts the aliases "send-auth" and "send-sig"; a
            // null input matches nothing and ends in the exception.
            EbaXpathValue val = null;

            if ( "DATENTEIL".equalsIgnoreCase(strIn) || "send-auth".equalsIgnoreCase(strIn) )
                val = DATENTEIL;
            else if ( "NUTZDATEN".equalsIgnoreCase(strIn) || "send-sig".equalsIgnoreCase(strIn) )
                val = NUTZDATEN;
            else if ( "ANTRAGSDATEN".equalsIgnoreCase(strIn) )
                val = ANTRAGSDATEN;
            else
                throw new RuntimeException("Invalid EBA-XPATH: " + strIn);

            return val;
        }


        public static String getValues() {
            // Every name is followed by a space, so the result ends with one, e.g. "DATENTEIL
            // NUTZDATEN ANTRAGSDATEN ".
            String ret = "";
            EbaXpathValue[] csi = EbaXpathValue.values();
            for ( int i = 0; i < csi.length; i++ ) {
                ret += csi[i];
                ret += " ";
            }
            return ret;
        }


        /*
         * public methods
         */
        public String getValue() {
            String str = "";
            // The expressions use the prefix norriviaDefaultNs, the value of
            // SIG_XPATH_NORRIVIA_NS_PREFIX, and ANTRAGSDATEN also uses fd; whoever evaluates them
            // must bind both prefixes.
            switch ( this ) {
                case DATENTEIL:
                    str = "//norriviaDefaultNs:DatenTeil";
                    break;
                case NUTZDATEN:
                    str = "here()/ancestor::norriviaDefaultNs:Nutzdatenblock/norriviaDefaultNs:Nutzdaten";
                    break;
                case ANTRAGSDATEN:
                    str = "here()/ancestor::norriviaDefaultNs:Nutzdatenblock/norriviaDefaultNs:Nutzdaten/fd:Antragsdaten";
                    break;
            }
            return str;
        }

    }

    /** PIN State */
    public enum PinState
    {
        /** Keine PIN-Status Information bzw. Standard */
        statusNone(0),
        /** PIN gesperrt */
        statusLocked(1),
        /** Letzter PIN Verifikationsversuch fehlgeschlagen */
        statusPreviousPinError(2),
        /** Bei erneutem falschen Versuch wird die Karte gesperrt */
        statusLockedIfPinError(3);


        private final int value;

        /**
         * Filled once in the static block after all constants exist; the codes must stay unique,
         * because a duplicate would overwrite the earlier entry in the map.
         */
        private static Map<Integer, PinState> map = new HashMap<Integer, PinState>();
        static
        {
            for (PinState pinState : PinState.values())
                map.put(pinState.value, pinState);
        }


        /**
         * Unlike the built-in valueOf(String), this returns null for an unknown code instead of
         * throwing.
         */
        public static PinState valueOf(int pinState) {
            return map.get(pinState);
        }


        private PinState(int value) {
            this.value = value;
        }


        public int getValue() {
            return value;
        }


        @Override
        public String toString() {
            // Returns German display text, so use name() or getValue() where a stable identifier
            // is needed.
            String str = "";
            switch ( this ) {
                case statusNone:
                    str = "PIN nicht gesperrt (evt auch 'Keine PIN-Status Info' oder 'Lezte PIN-Eingabe korrekt')." ;
                    break;
                case statusLocked:
                    str = "Die Karte ist gesperrt." ;
                    break;
                case statusPreviousPinError:
                    str = "Die letzte User PIN Eingabe bei dieser Karte war verkehrt" ;
                    break;
                case statusLockedIfPinError:
                    str = "Die n\u00e4chste fehlerhafte User PIN Eingabe sperrt diese Karte" ;
                    break;
            }
            return str ;
        }

    }

}
