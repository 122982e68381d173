package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.InitializationErrorException;
import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.NoSlotException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import iaik.pkcs.pkcs9.ExtensionRequest;
import iaik.x509.extensions.KeyUsage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methoden fuer das Arbeiten mit dem NorriviaStick.
 *
 */
public class NorriviaStick extends HardToken {
    // Use cvs Revision for Version, so we don't have to maintain a string
    // constant in the file - the string must start with "$Id" to be expanded by cvs
    public static final String VERSION = "$Id$";

    private static Logger log = LoggerFactory.getLogger(NorriviaStick.class);


    protected NorriviaStick(final boolean create) {
        super(create);
    }


    /**
     * Laedt das PKCS#11-Modul des uebergebenen Geraets und sucht den Norrivia-Token.
     */
    @Override
    public int init(final TokenParamSpec device) throws SecurityDeviceException, IOException {
        
    	this.device = device;
    	
        final String strPKCS11Dll = device.getData();

        // Subclasses of NorriviaLegacyStick never get here, so for them bFoundRsaRaw keeps whatever
        // value it already had.
        if (!NorriviaLegacyStick.class.isAssignableFrom(this.getClass())) {
            // Es soll der RSA-Standard verwendet werden.
            // Stellt weiterhin sicher, dass mit nCipher-Hardwaresicherheitsmodul
            // kein EC benutzt wird.
        	// Gleiches bei Utimaco HSM. 
        	if (strPKCS11Dll.toLowerCase().contains("aet")
        	        || strPKCS11Dll.toLowerCase().contains("nfast") 
        	        || strPKCS11Dll.toLowerCase().contains("utimaco")
        	        || strPKCS11Dll.toLowerCase().contains("opensc")) {
        		bFoundRsaRaw = true;
        	}
        }
        
        String msg = null;

        log.info("init()");
        log.debug("Thread: " + Thread.currentThread());

        try {
            m_pkcs11Module = iaik.pkcs.pkcs11.Module.getInstance(strPKCS11Dll);
            try {
            	// This must run before getInfo or getSlotList, because PKCS#11 rejects most calls
            	// on a library that has not been initialized.
            	m_pkcs11Module.initialize(null);
            } catch (PKCS11Exception pkcs11Ex) {
				// CKR_CRYPTOKI_ALREADY_INITIALIZED means the library is already
				// initialized; all other PKCS11Exception's are rethrown
				if (pkcs11Ex.getErrorCode() != PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
				    throw pkcs11Ex;
				} else {
				    log.debug("Error initializing P11 library: " + pkcs11Ex.toString());
				}
			}
            
            log.info("------ Information of selected PKCS11 Module: ------");
            log.info("LibraryDescription " + m_pkcs11Module.getInfo().getLibraryDescription());
            log.info("LibraryVersion     " + String.valueOf(m_pkcs11Module.getInfo().getLibraryVersion()));
            log.info("ManufacturerID     " + m_pkcs11Module.getInfo().getManufacturerID());
            log.info("CryptokiVersion    " + String.valueOf(m_pkcs11Module.getInfo().getCryptokiVersion()));
            log.info("");

            // Find first slot with token!
            Slot[] slotsWithToken = m_pkcs11Module.getSlotList(true);

            if (slotsWithToken.length == 0) {
                msg = "No slots with token present.";
                // The module is finalized and initialized again before the throw. A later init
                // call then starts from a fresh library state and can see a token plugged in
                // meanwhile. The slot list fetched here is discarded, because the exception is
                // thrown anyway.
                m_pkcs11Module.finalize(null); // force unloading module to
                // finalize it
                m_pkcs11Module.initialize(null); // initialize again, in case the
                // client enters a PIN in a
                // second try
                slotsWithToken = m_pkcs11Module.getSlotList(true); // retry, in
                // case the
                // client
                // enters a
                // PIN in a
                // second
                // try
                log.error(msg);
                throw new NoSlotException(msg);
            } else if (slotsWithToken.length >= 1) {
                // With several tokens present, findNorriviaToken decides which one is used; the
                // count is only logged.
                if (slotsWithToken.length > 1) {
                    log.info("Found " + slotsWithToken.length + " slots with token. Only 1 Token should be present.");
                }
                m_token = findNorriviaToken(slotsWithToken);
            }

        } catch (TokenException e) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            PrintStream prn = new PrintStream(buf);
            e.printStackTrace(prn);
            prn.flush();
            log.trace(buf.toString());

            throw new InitializationErrorException(e.toString(), e);
        } catch (java.lang.NoSuchMethodError e) {
            log.trace(e.toString());
            throw new InitializationErrorException(e.toString(), e);
        } catch (IOException e) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            PrintStream prn = new PrintStream(buf);
            e.printStackTrace(prn);
            prn.flush();
            log.trace(buf.toString());

            throw e;
        }

        // This also covers findNorriviaToken returning null when none of the present tokens
        // qualifies.
        if (m_token == null) {
            msg = "No appropriate token found.";
            log.trace(msg);

            throw new NoSlotException(msg);
        }

        if (log.isDebugEnabled() && beVerbose) {
            logTokenInfo();
            log.info("");
        }
        // Failures here are only logged, so init still returns needsPinDialog() with its earlier
        // value.
        try {
            TokenInfo tokenInfo = m_token.getTokenInfo();
            log.debug("PinStatus: " + getPinStatus() + " / " + Constants.PinState.valueOf(getPinStatus()));
            log.debug("SoPinStatus: " + getSoPinStatus() + " / " + Constants.PinState.valueOf(getSoPinStatus()));
            // An uninitialized token is not an error here. mCreate makes registration initialize
            // it and generate keys.
            if (!isTokenInitialized(m_token)) {
                mCreate = true;
                log.info("Token is not initialized. Token will be initialized during NORRIVIA-registration.");
            }
            String tokenLabel = tokenInfo.getLabel();
            if (tokenLabel != null) {
                tokenLabel = tokenLabel.trim().toUpperCase();
                // A PIN dialog is requested only when the trimmed, upper-cased label contains
                // "NORRIVIA", the token requires login, and it has no protected authentication path
                // such as a PIN pad.
                if (tokenLabel.indexOf("Norrivia".toUpperCase()) != -1
                        && (tokenInfo.isLoginRequired() && !tokenInfo.isProtectedAuthenticationPath())) {
                    mNeedsPinDialog = iDlg4All;
                }
                log.info("Login reqirement for Token is set to: " + mNeedsPinDialog);
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }

        return needsPinDialog();
    }
    

    /**
     * Registriere Norrivia/Mitgliedsnummer nach dem sogenannten Variante 2- Verfahren - neue Version.
     *
     * @param pin der PIN des Tokens
     * @return RegistrationInfo mit dem PUK aus dem Registrieren
     *         und den PKCS#10-CertificateRequests im DER-Format
     * @throws SecurityDeviceException wenn der Token nicht geoeffnet werden konnte oder die
     *                                 Initialisierung fehlgeschlagen ist
     */
    @Override
    protected RegistrationInfo registerNorriviaMemberIdNr(final String pin, final RegistrationStepListener registrationStepListener)
            throws SecurityDeviceException {

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        boolean bKeyMissing = true;
        boolean bCertMissing = true;
        SecurityDeviceException sex = null;
        String msg = null;

        String puk = null;

        // With mCreate set, both flags stay true, so keys and certificates are generated
        // unconditionally.
        if (!mCreate) {
            // Key Pairs and Certs exist?
            int iKey = 0;
            // The loop stops at the first key slot that is missing or throws. iKey reaches 2 only
            // when both index 0 and 1 have a public key.
            for (iKey = 0; iKey < 2; ++iKey) {
                try {
                    if (getPublicKey(iKey) == null) {
                        break;
                    }
                } catch (Exception e) {
                    break;
                }
            }
            if (iKey == 2) {
                bKeyMissing = false;
            }

            // Same rule for certificates: both index 0 and 1 must be present for bCertMissing to
            // become false.
            for (iKey = 0; iKey < 2; ++iKey) {
                try {
                    if (getCertificate(iKey) == null) {
                        break;
                    }
                } catch (Exception e) {
                    break;
                }
            }
            if (iKey == 2) {
                bCertMissing = false;
            }
        }

        // One random ID is used as common name and unique identifier in both requests, so the
        // signature and encryption requests belong to the same registration.
        String idNumber = createRandomIdNr();

        try {
            int iKey = 0;
            // A new key pair, and with it a PUK, is created only when keys are missing or the
            // token is being created. If only certificates are missing, the existing keys are kept
            // and puk stays null.
            if (bKeyMissing || bCertMissing || mCreate) {
                if (bKeyMissing || mCreate) {
                    puk = generateKeypair(pin, null, null);
                }
                if (registrationStepListener != null) {
                    registrationStepListener.onStep(RegistrationStepListener.RegistrationStepEvent.GENERATE_PKCS10_REQUESTS);
                }
                // Self-signed certificates are rewritten for both indices on every registration,
                // in either branch, so they always carry the current idNumber.
                for (iKey = 0; iKey < 2; ++iKey) {
                    generateSelfsignedCertificate(idNumber, pin, iKey);
                }
            } else {
                if (registrationStepListener != null) {
                    registrationStepListener.onStep(RegistrationStepListener.RegistrationStepEvent.GENERATE_PKCS10_REQUESTS);
                }
                for (iKey = 0; iKey < 2; ++iKey) {
                    generateSelfsignedCertificate(idNumber, pin, iKey);
                }
            }

            // Index 0 yields the signature request and index 1 the encryption request. The DER
            // encodings are appended to os in this order, without any separator.
            for (iKey = 0; iKey < 2; ++iKey) {
                Name subject = new Name();
				ASN1Object[] asn1Object = new ASN1Object[1];
                PublicKey publicKey = getPublicKey(iKey);

				// idNumber.getBytes() uses the platform default charset. The debug line below uses
				// ISO8859_1, so the two byte dumps match only for ASCII IDs.
				asn1Object[0] = new BIT_STRING(idNumber.getBytes());
				Attribute attribute = new Attribute(ObjectID.uniqueIdentifier, asn1Object);

                log.debug("commonName: '" + idNumber + "'");
                log.debug(Util.toString(idNumber.getBytes("ISO8859_1")));
                subject.addRDN(ObjectID.commonName, idNumber);

                KeyUsage ext = new KeyUsage(
                        (iKey == 0 ? // Siganure ??
                        0x01 // Digital Signature
                                : iKey == 1 ? // Verschluesselung ??
                                0x04 // Key Encipherment
                                        : 0x05) // wild shot, should never happen
                );

                ExtensionRequest extensionRequest = new ExtensionRequest();
                extensionRequest.addExtension(ext);

                Attribute attribute1 = new Attribute(extensionRequest);

                CertificateRequest certificateRequest = new CertificateRequest(publicKey, subject);

                certificateRequest.addAttribute(attribute);
                certificateRequest.addAttribute(attribute1);
                // Only the CertificateRequestInfo is signed, on the token with the key of the same
                // index, because the private key is not available to the library.
                byte[] tbs = certificateRequest.getCertificateRequestInfo();
                log.debug("tbs:");
                log.debug(Util.toString(tbs));
                byte[] signatureValue = sign(tbs, pin, iKey);
                log.debug("signature:");
                log.debug(Util.toString(signatureValue));
                // The signature must be set before toByteArray, since the request is encoded
                // together with its signature.
                certificateRequest.setSignature(bFoundRsaRaw ? RSA_SIG_ALGORITHM : RSA_LEGACY_SIG_ALGORITHM, signatureValue);

                // Abspeichern der DER-kodierten CertificateRequests
                byte[] outBytes = certificateRequest.toByteArray();
                os.write(outBytes, 0, outBytes.length);
            }
        } catch (GeneralSecurityException e) {
            // Errors are collected in sex and rethrown after the try block, so every failure is
            // logged once with a common prefix.
            msg = "registerNorriviaMember2: " + e.getMessage();
            sex = new CryptoProviderException(msg, e);
        } catch (PKCSException e) {
            msg = "registerNorriviaMember2: " + e.getMessage();
            sex = new InvalidDeviceException(msg, e);
        } catch (CodingException e) {
            msg = "registerNorriviaMember2: " + e.getMessage();
            sex = new InvalidDeviceException(msg, e);
        } catch (UnsupportedEncodingException e) {
            msg = "registerNorriviaMember2: " + e.getMessage();
            sex = new InvalidDeviceException(msg, e);
        } catch (CryptoProviderException e) {
            msg = "registerNorriviaMember2: " + e.getMessage();
            sex = e;
        } catch (SecurityDeviceException e) {
            msg = "registerNorriviaMember2: " + e.getMessage();
            sex = e;
        }

        if (sex != null) {
            log.error(msg);
            throw sex;
        }

        RegistrationInfo ret = new RegistrationInfo(os.toByteArray(), puk);
        return ret;
    }

    /**
     * Initialisiert den Token mit dem uebergebenen Label und setzt die uebergebene PIN.
     *
     * @param tokenLabel neuer Labelname
     * @param pin        neue PIN
     * 
     * @return String "SoPin", 
     *         SoPin muss bei nCipher Token dem User PIN entsprechen
     *         oder ein PIN mit 15 alphanumerische Zeichen.
     * @throws SecurityDeviceException wenn der Token nicht geoeffnet werden konnte oder die
     *                                 Initialisierung fehlgeschlagen ist
     */
    @Override
    public synchronized String initToken(final String tokenLabel, final String pin) throws SecurityDeviceException {
        iaik.pkcs.pkcs11.Session session = null;
        SecurityDeviceException sex = null;
        String msg = null;

        log.info("initToken()");
        log.debug("Thread: " + Thread.currentThread());
        // The generated SO PIN has 15 characters from the restricted alphabet of createPassword.
        final int iPinLen = 15;
        String soPin = createPassword(iPinLen);
        char[] szSoPin = soPin.toCharArray();

        try {
            // getting MANUFACTURE ID of PKCS11Library & of Token
            String P11Manufacturer = m_token.getSlot().getModule().getInfo().getManufacturerID().trim();
            String TokenManufacturer = m_token.getTokenInfo().getManufacturerID().trim();

            // Re-initializing an already initialized token is refused only when both the library
            // and the token report this manufacturer and the library version is too old. Examples:
            // 1.4 and 2.0 pass, 1.3 is refused.
            if (P11Manufacturer.indexOf("Giesecke&Devrient") != -1
                    && TokenManufacturer.indexOf("Giesecke&Devrient") != -1 && isTokenInitialized(m_token)) {
                int Major = m_token.getSlot().getModule().getInfo().getLibraryVersion().getMajor();
                int Minor = m_token.getSlot().getModule().getInfo().getLibraryVersion().getMinor();
                if (Major > 1 || Minor >= 4) {
                    // pass
                } else {
                    throw new de.norrivia.client.shared.exceptions.UnsupportedOperationException(
                            "Pkcs11 library version "
                                    + Major
                                    + "."
                                    + Minor
                                    + " does not support re-initialization of already initialized token. Use Loeschtool before.");
                }
            }

            // nCipher SO-PIN has to equal the Usere PIN
            // same for the Utimaco HSM
            if ((TokenManufacturer.toLowerCase().contains("ncipher") ||
                    TokenManufacturer.toLowerCase().contains("utimaco")) && !soPin.equals(pin)) {
                log.info("SO Pin = User PIN, for nCipher mandatory");
                log.info("User PIN and SO Pin are not equal, setting SO Pin to User PIN");
                szSoPin = pin.toCharArray();
            }
            // initToken erases the token, so everything below works on a freshly labelled token.
            m_token.initToken(szSoPin, tokenLabel);

            // Als SO anmelden und damit den User-PIN des aktiven Slots setzen
            session = m_token.openSession(Token.SessionType.SERIAL_SESSION, true, null, null);

            // Only the SO may set the initial user PIN with initPIN.
            session.login(Session.UserType.SO, szSoPin);
            session.initPIN(pin.toCharArray());

            // session is set to null after a normal close, so the finally block tries logout and
            // close only after a failure.
            session.closeSession();
            session = null;
        } catch (TokenException e) {
            msg = "initToken: " + e.getMessage();
            sex = TokenUtil.newException(e, msg);
        } finally {
            // Logout and close errors are swallowed, so the original TokenException in sex is the
            // one thrown.
            if (session != null) {
                try {
                    try {
                        session.logout();
                    } catch (TokenException e) {
                        // Ignore for logout
                    }
                    session.closeSession();
                    session = null;
                } catch (TokenException e) {
                    // Ignore for close session
                }
            }
        }

        if (sex != null) {
            log.error(msg);
            throw sex;
        }

        // The returned value is the SO PIN actually set on the token, which may be the user PIN.
        return new String(szSoPin);
    }

    /*
     * Checking that token is correctly initialized.
     * @see
     * de.norrivia.client.shared.HardToken#isTokenInitialized(iaik.pkcs.pkcs11.
     * Token)
     */
    @Override
    protected boolean isTokenInitialized(final Token token) throws TokenException {
        // The manufacturer is read from m_token, while the label and flags are read from the token
        // passed in. The two differ only if a caller passes another token.
        final String TokenManufacturer = m_token.getTokenInfo().getManufacturerID().trim();
        // For nCipher token, the Norrivia label also counts as initialized.
        if (TokenManufacturer.toLowerCase().contains("ncipher")) {
            final String label = token.getTokenInfo().getLabel();
            // For this manufacturer the label "NorriviaStick 1.0" (case-insensitive, trimmed) also
            // counts as initialized, even when the token flag is not set.
            if (token.getTokenInfo().isTokenInitialized() || STR_NORRIVIA_LABEL.equalsIgnoreCase(label.trim())) {
                return true;
            }
            return false;
        } else {
            return token.getTokenInfo().isTokenInitialized();
        }
    }
    

    /*
     * Token specific settings done for NorriviaStick
     * 
     * @see
     * de.norrivia.client.shared.HardToken#setTemplateTokenSpecific(iaik.pkcs.pkcs11
     * .objects.RSAPrivateKey, iaik.pkcs.pkcs11.objects.RSAPublicKey)
     */
    @Override
    public void
            setTemplateTokenSpecific(final RSAPrivateKey rsaPrivateKeyTemplate, final RSAPublicKey rsaPublicKeyTemplate)
                    throws TokenException {
        // Identifying the token manufacturer
        final String TokenManufacturer = m_token.getTokenInfo().getManufacturerID().trim();
        // if token is nCipher, the templates are left unchanged
        if (!TokenManufacturer.toLowerCase().contains("ncipher")) {
            // utimaco specific :
            if (TokenManufacturer.toLowerCase().contains("utimaco")) {
                // For this manufacturer the public key template is marked non-private.
                rsaPublicKeyTemplate.getPrivate().setBooleanValue(Boolean.FALSE);
                // if token is not nCipher or Utimaco never extractable is set.
            } else {
                // For all other manufacturers except the first one checked, the private key is
                // marked never-extractable. For that first manufacturer, both templates are left
                // unchanged.
                rsaPrivateKeyTemplate.getNeverExtractable().setBooleanValue(Boolean.TRUE);
            }
        }
    }

    /**
     * Passwort-Generator
     * 
     * @param length Laenge des Passworts
     * @return eine Zufals-Zeichenkette mit der gewuenschten Laenge
     */
    public static String createPassword(final int length) {
        // Look-alike characters such as 0, 1, l, i and o are left out, so a printed SO PIN can be
        // typed back without confusion.
        final String allowedChars = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKMNPQRSTUVWXYZ"; // very
        // strict

        SecureRandom random = new SecureRandom();

        StringBuilder pass = new StringBuilder(length);

        // A length of zero yields an empty string, and a negative length makes the StringBuilder
        // constructor throw.
        for (int i = 0; i < length; ++i) {
            pass.append(allowedChars.charAt(random.nextInt(allowedChars.length())));
        }

        return pass.toString();
    }

}
