/*
 * Wraps a PKCS#11 library that drives an external hardware token and offers signing, decryption,
 * certificate lookup and PIN status through the SupportedToken API. init loads and initializes the
 * library, waits for slots holding a token, and lets readSlot and checkCert pick the best
 * signature certificate (record 0) and encryption certificate (record 1) into m_certInfo, each
 * with its token and CKA_ID. getCertificate, sign and rsaDecrypt, and the CMS methods built on
 * them (decrypt, pkcs7Sign), find objects on the recorded token by that id, opening a new session
 * per call and logging in through login for private-key use. The PIN-dialog bitmask set during
 * init is also read by login, so init must succeed before any key operation; release finalizes the
 * library.
 */
package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.InitializationErrorException;
import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.NoSlotException;
import de.norrivia.client.shared.exceptions.RecipientNotFoundException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.client.shared.exceptions.UserInvalidException;
import de.norrivia.client.shared.exceptions.WrongParameterException;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.ContentInfo;
import iaik.cms.DigestInfo;
import iaik.cms.EncryptedContentInfo;
import iaik.cms.EnvelopedData;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyIdentifier;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.pkcs.pkcs11.InitializeArgs;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.Certificate;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.parameters.RSAPkcsOaepParameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidParameterSpecException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Externes (USB|Bluetooth)-Token, PKCS#11 kompatibel
 *
 */
public class ExternalToken extends SupportedToken implements ConstantsPkcs11 {
	/** Versionsstring */
	public static final String VERSION = "$Id$";
	/**
	 * Device parameters of the last init call; getData() serves as the library path and as the
	 * text searched for "dvccsap", and getPinStatus reuses the whole object to run init again.
	 */
	protected TokenParamSpec m_tokenParamSpec;

	/** PKCS#11 Modul */
	protected iaik.pkcs.pkcs11.Module m_pkcs11Module;
	/** Token Info */
	protected iaik.pkcs.pkcs11.TokenInfo m_tokenInfo;

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000); checkCert prefers a certificate
	 * with equal usage class and key length only when its notAfter lies at least this much later
	 * than the stored one.
	 */
	private final long tDelta = 24 * 60 * 60 * 1000;
	/** 'true' bei Token dessen Keys keiner Benutzerauthentifizierung unterliegen (DVCCSAP) */
	private boolean m_noLogin = false;

	private static Logger log = LoggerFactory.getLogger(ExternalToken.class);

	/**
	 * Best certificate found so far for one key type, where index 0 of m_certInfo is the signature
	 * key and index 1 the encryption key. checkCert compares and updates iOnly, keyLength,
	 * notAfter and serialNumber; readSlot then stores token and keyId, which the key operations
	 * use to open sessions and find objects by CKA_ID.
	 */
	protected class CertInfo {
		int keyLength = 0; // Länge des kodierten Public Keys in bit
		int iOnly = 0; // 0 nicht valide, 1 gemischte Nutzung, 2 ausschließliche Nutzung
		long ulFlags = 0;
		Token token = null;
		byte[] keyId = null;
		/**
		 * The initial value never decides a comparison: a fresh record has iOnly 0, and every
		 * certificate checkCert accepts has iOnly 1 or 2, so the first candidate wins before any
		 * dates are compared.
		 */
		Date notAfter = new Date();
		BigInteger serialNumber = BigInteger.ZERO;

		CertInfo() {
		}

		/**
		 * True only after readSlot stored a certificate accepted by checkCert for this key type;
		 * init requires both records to be valid and otherwise throws NoSlotException.
		 */
		boolean isValid() {
			return ((iOnly != 0) & (keyLength != 0)) && (token != null) && (keyId != null);
		}

	}

	/**
	 * Holds two records; init replaces them with fresh ones before each scan, so nothing from an
	 * earlier token survives a re-init.
	 */
	protected CertInfo m_certInfo[] = null;

	/**
	 * protected Konstruktor
	 */
	protected ExternalToken() {
		// Both stay null until init; release and getPinStatus check the module for null, and
		// getPinStatus then reports statusNone.
		m_pkcs11Module = null;
		m_tokenInfo = null;
		// extExternToken benötigt UserPIN-Abfrage bei Signieren und Entschlüsseln
		mNeedsPinDialog = iDlg4All;

		// The records exist before init so getId and the key operations can read them; their token
		// is null then, which getCertificate, sign and rsaDecrypt turn into
		// InitializationErrorException.
		m_certInfo = new CertInfo[2];
		for (int i = 0; i < 2; i++) {
			m_certInfo[i] = new CertInfo();
		}

	}

	// Dummy Methode
	@Override
	public boolean loadKeystore(String pin) throws SecurityDeviceException {
		// The keys stay on the device, so nothing is loaded; returning true lets every caller's
		// loadKeystore check proceed.
		return true;
	}

	/**
	 * get current key id
	 * 
	 * @param iType (0 = Digital Signature Key, 1 = Key Data Encipherment Key)
	 * @return key id oder null bei Fehler
	 */
	protected byte[] getId(int iType) {
		byte[] abRet = null;
		// Maps 2 and 3 back to 0 and 1, since sign adds 2 to its key type before calling here;
		// e.g. sign(..., 0) passes 2, which selects record 0. A negative iType stays negative
		// under % and fails on the array access. Returns null until readSlot has stored an id.
		iType %= 2;
		abRet = m_certInfo[iType].keyId;
		return abRet;
	}

	/**
	 * Standard-Methode zum Initialisieren eines Zertifikates.
	 * 
	 * @param device Device Parameters
	 * @return Pin-Status. Wenn eine Pin-Dialog notwendig ist, wird eine Bitmask zurückgegeben, die folgende Informationen
	 *         enthalten kann: 0x00 = keine PIN notwendig 0x01 = Signieren PIN notwendig 0x02 = Entschlüsseln PIN
	 *         notwendig
	 */
	@Override
	public int init(TokenParamSpec device) throws SecurityDeviceException, IOException {
		m_tokenParamSpec = device;
		// check certificates on all tokens and take one with the best attributes
		Token token = null;
		String lastSerialNumber = null;
		String serialNumber = null;

		try {
			// Die PKCS#11 Bibliothek initialisieren
			log.info("initializing PKCS#11 library '" + device.getData() + "' ...");
			log.debug("Thread: " + Thread.currentThread());
			// getData() is the path of the PKCS#11 library to load.
			m_pkcs11Module = iaik.pkcs.pkcs11.Module.getInstance(device.getData());
			try {
				try {
					// Used as a probe: when the library answers CKR_CRYPTOKI_NOT_INITIALIZED it is
					// initialized below; any other token error is rethrown and ends in
					// InitializationErrorException.
					m_pkcs11Module.getInfo();
				} catch (TokenException tex) {
					log.info("PKCS#11 library '" + device.getData() + "' Info:" + tex.getMessage());
					if (tex instanceof PKCS11Exception) {
						if (((PKCS11Exception) tex).getErrorCode() == PKCS11Constants.CKR_CRYPTOKI_NOT_INITIALIZED) {

							// extExternToken initialisieren
							InitializeArgs initArgs = null;

							/*
							 * Beim DVCCSAP-Modul muss der Login nicht aufgerufen werden.
							 */
							if (m_tokenParamSpec.getData().toLowerCase().indexOf("dvccsap") != -1) {
								// Set only on this path, when the library had not been initialized
								// yet; with the flag set, login opens sessions without calling
								// session.login.
								m_noLogin = true;
							}

							m_pkcs11Module.initialize(initArgs);

						} else {
							throw tex;
						}
					} else {
						throw tex;
					}
				}
			} catch (PKCS11Exception pkcs11Ex) {
				// If initialize reports the library as already initialized, the error is ignored
				// and the scan goes on, so init can run repeatedly, as getPinStatus does.
				if (pkcs11Ex.getErrorCode() != PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
					throw pkcs11Ex;
				}
			}

			// Wait until a token is inserted
			int attemptsLeft = 30;
			int sleepTime = 300;
			Slot[] slotsWithToken;
			// Polls for slots with a token present up to 31 times with 300 ms sleeps, so at most
			// about 9.3 seconds; even when a token is found on the first poll the loop sleeps
			// once. If none appears, the slot loop below does nothing and init ends in
			// NoSlotException.
			do {
				slotsWithToken = m_pkcs11Module.getSlotList(true);
				log.debug("Lese Token-Slots (" + slotsWithToken.length + " Slots, " + attemptsLeft + " Versuche übrig)");
				Thread.sleep(sleepTime);
			} while ((attemptsLeft-- > 0) && (slotsWithToken.length == 0));

			// reset certificate info

			for (int i = 0; i < 2; i++) {
				// Fresh records make the ranking in checkCert start from zero, so a certificate
				// from an earlier init can't outrank the current ones.
				m_certInfo[i] = new CertInfo();
			}

			// read token data
			for (int iSlotIndex = 0; iSlotIndex < slotsWithToken.length; iSlotIndex++) {
				try {
					token = slotsWithToken[iSlotIndex].getToken();
					m_tokenInfo = token.getTokenInfo();
					// A slot is skipped only when both the token and its user PIN are
					// uninitialized; either flag alone is enough to read it.
					if (!m_tokenInfo.isTokenInitialized() && !m_tokenInfo.isUserPinInitialized())
						continue;

					log.info("Token in Slot " + iSlotIndex + " (" + token.getSlot().getSlotID() + ")");
					// The token info strings are fixed-length fields that may hold NUL characters;
					// those are replaced by spaces for the log.
					log.info("ManufacturerID     " + m_tokenInfo.getManufacturerID().replace('\0', ' '));
					log.info("Label              " + m_tokenInfo.getLabel().replace('\0', ' '));
					log.info("Model              " + m_tokenInfo.getModel().replace('\0', ' '));
					log.info("SerialNumber       " + m_tokenInfo.getSerialNumber().replace('\0', ' '));
					log.info("LoginRequired      " + m_tokenInfo.isLoginRequired());
					log.info("MinPinLen          " + m_tokenInfo.getMinPinLen());
					log.info("MaxPinLen          " + m_tokenInfo.getMaxPinLen());
					log.info("ProtectedAuthPath  " + m_tokenInfo.isProtectedAuthenticationPath());
					log.info("TokenInitialized   " + m_tokenInfo.isTokenInitialized());
					log.info("UserPinInitialized " + m_tokenInfo.isUserPinInitialized());
					log.info("UserPinToBeChanged " + m_tokenInfo.isUserPinToBeChanged());
					log.info("UserPinCountLow    " + m_tokenInfo.isUserPinCountLow());
					log.info("UserPinFinalTry    " + m_tokenInfo.isUserPinFinalTry());
					log.info("UserPinLocked      " + m_tokenInfo.isUserPinLocked());
					log.info("SoPinToBeChanged   " + m_tokenInfo.isSoPinToBeChanged());
					log.info("SoPinCountLow      " + m_tokenInfo.isSoPinCountLow());
					log.info("SoPinFinalTry      " + m_tokenInfo.isSoPinFinalTry());
					log.info("SoPinLocked        " + m_tokenInfo.isSoPinLocked());

					log.trace("----- MECHANISM INFO: -----");
					// The mechanism list is read even when trace logging is off; a failure here
					// falls into the per-slot catch and skips the slot.
					Mechanism arrMechanisms[] = token.getMechanismList();
					for (int m = 0; m < arrMechanisms.length; m++) {
						log.trace(arrMechanisms[m].getName() + "  Digest = " + arrMechanisms[m].isDigestMechanism()
								+ "  FullEncryptDecrypt = " + arrMechanisms[m].isFullEncryptDecryptMechanism()
								+ "  FullSignVerify = " + arrMechanisms[m].isFullSignVerifyMechanism()
								+ "  SingleOperationEncryptDecrypt = "
								+ arrMechanisms[m].isSingleOperationEncryptDecryptMechanism()
								+ "  SingleOperationSignVerify = "
								+ arrMechanisms[m].isSingleOperationSignVerifyMechanism());

					}

					// is it still the same token?
					serialNumber = m_tokenInfo.getSerialNumber().trim();
					// One physical token can show up in several consecutive slots with the same
					// serial number. When the serial changes, a scan that already holds both keys
					// stops, keeping them on the earlier token; a partial result is discarded so
					// that both keys come from one token. Example: slot 0 with serial A yields
					// only a signature key, slot 1 with serial B has both, so the records are
					// reset and slot 1 fills them.
					if ((lastSerialNumber != null) && (lastSerialNumber.compareTo(serialNumber) != 0)) {
						// new token
						if (m_certInfo[0].isValid() && m_certInfo[1].isValid()) {
							// if we have both keys break
							break;
						}
						// if not, throw all keys away and start from scratch
						m_certInfo[0] = new CertInfo();
						m_certInfo[1] = new CertInfo();
						lastSerialNumber = null;
					}
					lastSerialNumber = serialNumber;

					// readSlot updates m_certInfo itself and returns bit 0x01 for an accepted
					// signature certificate and 0x02 for an accepted encryption certificate.
					int iKeys = readSlot(token);
					if (iKeys != 0) {
						// does exists some key on token
						boolean needsPinDialog = m_tokenInfo.isLoginRequired()
								&& !m_tokenInfo.isProtectedAuthenticationPath();
						// A PIN dialog is needed when the token requires login and has no
						// protected authentication path; each key's bit is set or cleared by the
						// slot whose certificate was accepted last.
						if ((iKeys & 0x02) != 0) {
							// there is an encryption key
							if (needsPinDialog) {
								mNeedsPinDialog |= iDlg4Decryption;
							} else {
								mNeedsPinDialog &= ~iDlg4Decryption;
							}
						}
						if ((iKeys & 0x01) != 0) {
							// there is a signature key
							if (needsPinDialog) {
								mNeedsPinDialog |= iDlg4Signature;
							} else {
								mNeedsPinDialog &= ~iDlg4Signature;
							}
						}
					}

				} catch (Exception e) {
					// A failing slot is only logged; the scan goes on with the next slot unless
					// both keys are already valid, in which case it stops.
					log.debug(e.getMessage());
					if (m_certInfo[0].isValid() && m_certInfo[1].isValid()) {
						break;
					}
				} // inner try

			} // for all slots

		} catch (TokenException e) {
			// The stack trace is rendered into a string so it reaches the log as one error
			// message; token errors are then wrapped in InitializationErrorException.
			java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
			java.io.PrintStream prn = new java.io.PrintStream(buf);
			e.printStackTrace(prn);
			prn.flush();
			log.error(buf.toString());

			throw new InitializationErrorException(e.toString(), e);

		} catch (IOException e) {
			java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
			java.io.PrintStream prn = new java.io.PrintStream(buf);
			e.printStackTrace(prn);
			prn.flush();
			log.error(buf.toString());
			// IOException is rethrown unchanged, as the method signature declares it.
			throw e;
		} catch (Throwable e) {
			// Everything else, including an InterruptedException from the polling sleep, is
			// wrapped in InitializationErrorException; errors from single slots don't get here
			// because the slot loop catches them.
			java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
			java.io.PrintStream prn = new java.io.PrintStream(buf);
			e.printStackTrace(prn);
			prn.flush();
			log.error(buf.toString());

			throw new InitializationErrorException(e.toString(), e);

		}

		// Both a signature and an encryption certificate must have been found; otherwise the
		// missing ones are logged and NoSlotException is thrown.
		if (!(m_certInfo[0].isValid() && m_certInfo[1].isValid())) {
			if (!m_certInfo[0].isValid()) {
				log.info("signature key is missing");
			}
			if (!m_certInfo[1].isValid()) {
				log.info("encryption key is missing");
			}
			throw new NoSlotException();
		}

		// everything looks fine

		return needsPinDialog();
	}

	/**
	 * check if PIN is needed bitmasks 0x01 .. signatur , 0x02 .. decryption
	 * 
	 * @see de.norrivia.client.shared.SupportedToken#needsPinDialog()
	 */
	@Override
	public int needsPinDialog() {
		log.info("needsPinDialog()");
		log.debug("Thread: " + Thread.currentThread());
		// Returns the bitmask as last adjusted by init; before init it is the constructor's
		// iDlg4All.
		return mNeedsPinDialog;
	}

	/**
	 * returns the user PIN status (locked, final try, count low)
	 * 
	 * @see de.norrivia.client.shared.SupportedToken#getPinStatus()
	 */
	@Override
	public int getPinStatus() throws SecurityDeviceException {
		SecurityDeviceException sex = null;
		String msg = null;

		log.info("getPinStatus()");
		log.debug("Thread: " + Thread.currentThread());

		Constants.PinState pinStatus = Constants.PinState.statusNone;

		if (m_pkcs11Module != null) {
			try {
				// Prüfen, ob sich etwas auf einem der Slots ereignet hat.
				if (m_tokenParamSpec.getData().toLowerCase().indexOf("dvccsap") == -1) {
					Slot slot = m_pkcs11Module.waitForSlotEvent(true, null);

					// extExternToken initialisieren wenn bei 'waitForSlotEvent' eine
					// Änderung des Status festgestellt wurde
					for (int i = 0; i < 2; i++) {
						if (m_certInfo[i].token != null
								&& slot.getSlotID() == m_certInfo[i].token.getSlot().getSlotID()) {
							init(m_tokenParamSpec);
							break;
						}
					}
				}
				// Für DVCCSAP wird kein 'waitForSlotEvent' verwendet, sondern neu initialisiert
				else {
					// Here the library is finalized and initialized again on every call.
					release();
					init(m_tokenParamSpec);
				}
			} catch (TokenException e) {
				if (e instanceof PKCS11Exception) {
					if (((PKCS11Exception) e).getErrorCode() == PKCS11Constants.CKR_NO_EVENT) {
						// Kein Slot-Ereignis -> Meldung wird nicht ausgegeben.
					} else {
						log.info("PKCS#11 library '" + m_pkcs11Module.toString() + "' TokenException:" + e.getMessage());
					}
				} else {
					log.info("PKCS#11 library '" + m_pkcs11Module.toString() + "' TokenException:" + e.getMessage());
				}
			} catch (IOException e) {
				log.info("PKCS#11 library '" + m_pkcs11Module.toString() + "' IOException:" + e.getMessage());
			}

			try {
				// Each recorded token's user-PIN flags are checked with locked first, so one token
				// reports its most severe state; between the two records a later one with any flag
				// overrides the earlier. Example: record 0 is at final try and record 1 has no
				// flag, so the result stays statusLockedIfPinError.
				for (int i = 0; i < 2; i++) {
					if (m_certInfo[i].token != null) {

						TokenInfo tokenInfo = m_certInfo[i].token.getTokenInfo();
						if (tokenInfo.isUserPinLocked()) {
							pinStatus = Constants.PinState.statusLocked;
						} else if (tokenInfo.isUserPinFinalTry()) {
							pinStatus = Constants.PinState.statusLockedIfPinError;
						} else if (tokenInfo.isUserPinCountLow()) {
							pinStatus = Constants.PinState.statusPreviousPinError;
						}
					}

				}
			} catch (TokenException e) {
				msg = "getPinStatus failed: " + e.getMessage();
				// The mapped exception is thrown only after the loop, together with an error log.
				sex = TokenUtil.newException(e, "getPinStatus failed");
			}

			if (sex != null) {
				log.error(msg);
				throw sex;
			}

		}

		return pinStatus.getValue();
	}

	/**
	 * returns the SO PIN status (locked, final try, count low)
	 * 
	 * @see de.norrivia.client.shared.SupportedToken#getSoPinStatus()
	 */
	@Override
	public int getSoPinStatus() throws SecurityDeviceException {
		SecurityDeviceException sex = null;
		String msg = null;

		log.info("getSoPinStatus()");
		log.debug("Thread: " + Thread.currentThread());

		Constants.PinState soPinStatus = Constants.PinState.statusNone;

		if (m_pkcs11Module != null) {
			try {
				// Same evaluation as in getPinStatus but for the SO PIN flags, and without
				// checking for slot events first.
				for (int i = 0; i < 2; i++) {
					if (m_certInfo[i].token != null) {

						TokenInfo tokenInfo = m_certInfo[i].token.getTokenInfo();
						if (tokenInfo.isSoPinLocked()) {
							soPinStatus = Constants.PinState.statusLocked;
						} else if (tokenInfo.isSoPinFinalTry()) {
							soPinStatus = Constants.PinState.statusLockedIfPinError;
						} else if (tokenInfo.isSoPinCountLow()) {
							soPinStatus = Constants.PinState.statusPreviousPinError;
						}
					}

				}
			} catch (TokenException e) {
				msg = "getSoPinStatus failed: " + e.getMessage();
				sex = TokenUtil.newException(e, "getSoPinStatus failed");
			}

			if (sex != null) {
				log.error(msg);
				throw sex;
			}
		}

		return soPinStatus.getValue();
	}

	/**
	 * release external token module
	 * 
	 * @see de.norrivia.client.shared.SupportedToken#release()
	 */
	@Override
	public void release() {
		log.info("release()");
		log.debug("Thread: " + Thread.currentThread());

		if (m_pkcs11Module != null) {
			try {
				// Calls finalize on the library through the wrapper; a failure, for example after
				// a second call, is only logged. The module reference is dropped in every case, so
				// getPinStatus then returns statusNone and init calls Module.getInstance again;
				// m_certInfo keeps its records.
				m_pkcs11Module.finalize(null);
			} catch (Exception e) {
				log.warn("pkcs11.finalize war nicht möglich - doppelter Aufruf von C_Finalize?");
				log.error(e.getMessage(), e);
			}
			m_pkcs11Module = null;
		}
	}

	@Override
	public RegistrationInfo registerNorriviaMemberActivationIdDelegate(String activationCode, String activationId,
			String pin, String commonName, String accountId, RegistrationStepListener registrationStepListener)
			throws SecurityDeviceException {

		byte[] cmsAuthnticatedData = null;
		if (loadKeystore(pin)) {
			try {
				// The DER encoding of the encryption certificate (record 1) is passed to pkcs7Sign
				// with the PIN, and the result goes to
				// GenericSecurityDevice.generateCMSAuthenticatedData with the activation code and
				// id; the listed checked exceptions become CryptoProviderException.
				byte[] dataToMac = pkcs7Sign(getCertificate(1).getEncoded(), pin);
				cmsAuthnticatedData = GenericSecurityDevice.generateCMSAuthenticatedData(dataToMac, activationCode,
						activationId);
			} catch (CertificateEncodingException | NoSuchAlgorithmException | InvalidAlgorithmParameterException
					| InvalidParameterSpecException | CodingException | CMSException e) {
				log.error(e.getMessage());
				throw new CryptoProviderException("registerNorriviaMember failed", e);
			}
		}

		return new RegistrationInfo(cmsAuthnticatedData);
	}

	@Override
	protected RegistrationInfo registerNorriviaMemberTokenBindingDelegate(final byte[] tokenBindingVerifier,
			final AlgorithmID tokenBindingChallengeDigestAlgorithmId, final String pin,
			final RegistrationStepListener registrationStepListener) throws SecurityDeviceException {

		byte[] cmsSignedData = null;
		if (loadKeystore(pin)) {
			try {
				// The encryption certificate's encoding becomes the signed content, while the
				// token binding verifier, its digest algorithm and the current local time go to
				// the pkcs7Sign overload below for the signed attributes.
				cmsSignedData = pkcs7Sign(getCertificate(1).getEncoded(),
						tokenBindingVerifier, tokenBindingChallengeDigestAlgorithmId, pin, LocalDateTime.now());
			} catch (CertificateEncodingException e) {
				log.error(e.getMessage());
				throw new CryptoProviderException("registerNorriviaMember failed", e);
			}
		}

		return new RegistrationInfo(cmsSignedData);
	}

	@Override
	public byte[] generateCertRequests(String pin) throws SecurityDeviceException,
			de.norrivia.client.shared.exceptions.UnsupportedOperationException {
		// Always throws UnsupportedOperationException after logging; no certificate requests are
		// produced for this token type.
		byte[] abResult = new byte[0];
		String strMsg = "Method 'generateCertRequests()' ist not implemented for EXTERNHARDTOKEN.";
		log.error(strMsg);

		if (true) {
			throw new de.norrivia.client.shared.exceptions.UnsupportedOperationException(strMsg);
		}
		return abResult;
	}

	@Override
	public byte[] decrypt(byte[] cryptoData, String pin) throws SecurityDeviceException {
		byte[] decryptedContent = null;

		log.info("decrypt()");
		log.debug("Thread: " + Thread.currentThread());
		try {
			// Only CMS EnvelopedData is handled; for any other content type decryptedContent stays
			// null, the log shows length -1 and null is returned.
			ASN1Object asn1 = DerCoder.decode(cryptoData);

			ContentInfo contentInfo = new ContentInfo(asn1);

			if (contentInfo.getContentType().equals(ObjectID.cms_envelopedData)) {

				EnvelopedData envelopedData = (EnvelopedData) contentInfo.getContent();

				RecipientInfo[] recipientInfo = envelopedData.getRecipientInfos(0);

				if (!loadKeystore(pin)) {
					throw new InvalidDeviceException("device access failed");
				}

				// The token's encryption certificate is converted to the CMS library's certificate
				// type so that isIssuerOf can compare it with each recipient's issuer and serial
				// number.
				X509Certificate encCert = new X509Certificate(getCertificate(1).getEncoded());

				log.debug("EncCertSerial = " + encCert.getSerialNumber().toString());
				log.debug("EncCertIssuer = " + encCert.getIssuerDN().toString());

				byte encryptedSymmetricKey[] = null;
				AlgorithmID algorithmId = null;

				int recipientIndex = 0;
				// The first recipient matching the certificate supplies the encrypted key and its
				// algorithm; the loop then breaks, so recipientIndex equals the array length only
				// when no recipient matched.
				for (; recipientIndex < recipientInfo.length; recipientIndex++) {
					KeyTransRecipientInfo ktri = (KeyTransRecipientInfo) recipientInfo[recipientIndex];

					KeyIdentifier ki[] = ktri.getRecipientIdentifiers();

					// Only the first identifier of each recipient is used; recipients not identified
					// by issuer and serial number are skipped.
					if (!(ki[0] instanceof IssuerAndSerialNumber)) {
						continue;
					}
					IssuerAndSerialNumber issuerAndSerialNumber = (IssuerAndSerialNumber) ki[0];

					if (!issuerAndSerialNumber.isIssuerOf(encCert)) {
						continue;
					}

					log.debug("RecipientSerial = " + issuerAndSerialNumber.getSerialNumber().toString());
					log.debug("RecipientIssuer = " + issuerAndSerialNumber.getIssuer().getName());

					encryptedSymmetricKey = ktri.getEncryptedKey();

					algorithmId = ktri.getKeyEncryptionAlgorithm();

					break;
				}

				if (recipientIndex == recipientInfo.length) {
					log.error("decryption certificate not in message recipient list");
					RecipientNotFoundException rnfe = new RecipientNotFoundException(
							"decryption certificate not in message recipient list");
					// Every issuer/serial recipient is listed in the exception so the caller can
					// show for whom the message was encrypted.
					for (recipientIndex = 0; recipientIndex < recipientInfo.length; recipientIndex++) {
						KeyIdentifier ki[] = recipientInfo[recipientIndex].getRecipientIdentifiers();
						if (!(ki[0] instanceof IssuerAndSerialNumber)) {
							continue;
						}

						IssuerAndSerialNumber issuerAndSerialNumber = (IssuerAndSerialNumber) ki[0];

						String issuer = issuerAndSerialNumber.getIssuer().getName();
						String serial = issuerAndSerialNumber.getSerialNumber().toString();

						rnfe.addRecipientInfo(issuer, serial);
					}
					throw rnfe;
				}

				try {
					// The content-encryption key is unwrapped on the token with the encryption
					// private key; only the content decryption runs in software.
					byte[] decryptedSymmetricKey = rsaDecrypt(encryptedSymmetricKey, algorithmId, pin);

					EncryptedContentInfo encryptedContentInfo = (EncryptedContentInfo) envelopedData
							.getEncryptedContentInfo();

					AlgorithmID contentEncryptionAlgorithm = encryptedContentInfo.getContentEncryptionAlgorithm();

					SecretKey secretKey = null;

					// des-ede3-cbc
					if (contentEncryptionAlgorithm.getAlgorithm().getID().equals("1.2.840.113549.3.7")) {
						// DESedeKeySpec uses the first 24 bytes and throws InvalidKeyException for
						// fewer, which ends in CryptoProviderException through the
						// GeneralSecurityException handler.
						DESedeKeySpec secretKeySpec = new DESedeKeySpec(decryptedSymmetricKey);
						SecretKeyFactory mySecretKeyFactory = SecretKeyFactory.getInstance(CMS_3DES_ENC_ALGORITHM_NAME);
						secretKey = mySecretKeyFactory.generateSecret(secretKeySpec);
					} else if (contentEncryptionAlgorithm.getImplementationName().contains("AES")) {
						secretKey = new SecretKeySpec(decryptedSymmetricKey, "AES");
					} else {
						throw new WrongParameterException(
								"Unsupported Key " + contentEncryptionAlgorithm.getImplementationName());
					}

					// getContent returns the plaintext only after the cipher has been set up with
					// the unwrapped key.
					encryptedContentInfo.setupCipher(secretKey);

					decryptedContent = encryptedContentInfo.getContent();
				} catch (UserInvalidException cfie) {
					log.debug("pkcs7 decrypt failed: Fehler beim Entschlüsseln des SymKey:" + cfie.getMessage());
					throw cfie;
				} catch (CMSException cfie) {
					log.debug("pkcs7 decrypt failed: Fehler beim Entschlüsseln des SymKey:" + cfie.getMessage());
					throw new CryptoProviderException("pkcs7 decrypt failed", cfie);
				}
			}

			int iLen = -1;
			if (decryptedContent != null) {
				iLen = decryptedContent.length;
			}
			log.debug("pkcs7 decrypt: Length of decrypted data = " + iLen);

			return decryptedContent;
		} catch (GeneralSecurityException certEx) {
			// Wenn eine Sicherheitsüberprüfung fehlgeschlagen ist -> Fehler an
			// den Aufrufer weiterleiten
			log.error(certEx.getMessage());
			throw new CryptoProviderException("pkcs7 decrypt failed", certEx);
		} catch (CodingException codingEx) {
			log.error(codingEx.getMessage());
			throw new CryptoProviderException("pkcs7 decrypt failed", codingEx);
		} catch (CMSParsingException cmsex) {
			log.error(cmsex.getMessage());
			throw new CryptoProviderException("pkcs7 decrypt failed", cmsex);
		}
	}

	@Override
	public byte[] rsaDecrypt(byte[] cryptedData, AlgorithmID algorithmId, String pin) throws SecurityDeviceException {
		byte[] sessionKey = null;
		SecurityDeviceException sex = null;
		String msg = null;
		Session session = null;

		log.info("rsaDecrypt()");
		log.debug("Thread: " + Thread.currentThread());

		byte id[] = getId(1);
		log.debug("decrypt with " + Util.toString(id));

		// Checked before login so an uninitialized instance fails without opening a session.
		if (m_certInfo[1].token == null) {
			throw new InitializationErrorException("rsaDecrypt failed");
		}

		// login opens the session and logs in; if it returns null, nothing is decrypted and null
		// is returned.
		session = login(pin, 1);

		if (session != null) {

			try {
				// Looks for an RSA private key allowed to decrypt whose CKA_ID equals the
				// encryption certificate's id; at most one object is fetched, and the search is
				// closed before decryptInit uses the same session.
				RSAPrivateKey privateEncryptionKeyTemplate = new RSAPrivateKey();
				privateEncryptionKeyTemplate.getDecrypt().setBooleanValue(Boolean.TRUE);
				privateEncryptionKeyTemplate.getId().setByteArrayValue(id);
				// prepare to search
				session.findObjectsInit(privateEncryptionKeyTemplate);

				// find private key object
				iaik.pkcs.pkcs11.objects.Object[] foundPrivateKeyObjects = session.findObjects(1);

				session.findObjectsFinal();

				// The missing-key error is only recorded here and thrown after the session has
				// been logged out and closed.
				if (foundPrivateKeyObjects.length == 0) {
					msg = "decryption failed: no decryption key";
					sex = new InvalidDeviceException(msg);
				} else {
					log.debug("decryption key objects: " + foundPrivateKeyObjects.length);

					// use the retrieved object to decrypt.
					PrivateKey decryptionKey = (PrivateKey) foundPrivateKeyObjects[0];
					// Log for verification
					try {
						// The key's subject is decoded only for the debug log; any error there is
						// ignored.
						byte[] subjectBytes = decryptionKey.getSubject().getByteArrayValue();
						log.debug(Util.toString(subjectBytes));
						Name subject = new Name(subjectBytes);
						log.debug("Subject : " + subject.toString());
					} catch (Exception e) {
						log.debug("WARN: logging decryption key subject: " + e.getMessage());
					}

					// The key-encryption algorithm name picks the path: "rsaEncryption" decrypts
					// with MECHANISM_RSA_PKCS_NOHASH and takes the output as the key, "RSAES-OAEP"
					// is handled below, and for any other name sessionKey stays null and null is
					// returned.
					if (algorithmId.getName().equalsIgnoreCase("rsaEncryption")) {
						log.debug("Using mechanism " + MECHANISM_RSA_PKCS_NOHASH.getName() + " for "
								+ algorithmId.getName());

						session.decryptInit(MECHANISM_RSA_PKCS_NOHASH, decryptionKey);
						sessionKey = session.decrypt(cryptedData);
						log.info("Decryption successful using algorithm {} and mechanism {}", algorithmId.getName(),
								MECHANISM_RSA_PKCS_NOHASH.getName());

					} else if (algorithmId.getName().equalsIgnoreCase("RSAES-OAEP")) {
						// Try a decryption in two steps, first raw RSA decryption on the token, then remove the OAEP
						// padding here; fall back to the token's OAEP mechanism
						try {
							log.debug("Using mechanism " + MECHANISM_RSA_PKCS_RAW.getName() + " for "
									+ algorithmId.getName());
							// Raw decryption returns the still-padded block, which
							// GenericSecurityDevice.unpadOAEP strips using the parameters in
							// algorithmId. Only a TokenException from this block leads to the
							// fallback.
							session.decryptInit(MECHANISM_RSA_PKCS_RAW, decryptionKey);
							byte[] paddedData = session.decrypt(cryptedData);
							sessionKey = GenericSecurityDevice.unpadOAEP(paddedData, algorithmId);
							log.info("Decryption successful using algorithm {} and mechanism {}", algorithmId.getName(),
									MECHANISM_RSA_PKCS_RAW.getName());

						} catch (TokenException tokenException) {

							log.debug("Using mechanism " + MECHANISM_RSA_PKCS_OAEP.getName() + " for "
									+ algorithmId.getName());
							try {
								// The fallback lets the token remove the OAEP padding, with
								// SHA-256 as hash mechanism and the fixed further values given
								// here rather than values read from algorithmId. Any failure
								// becomes a SecurityDeviceException thrown directly; the finally
								// block still logs out.
								RSAPkcsOaepParameters rsaPkcsOaepParameters = new RSAPkcsOaepParameters(
										Mechanism.get(PKCS11Constants.CKM_SHA256), 2L,
										1L, null);

								Mechanism mechanism = MECHANISM_RSA_PKCS_OAEP;
								mechanism.setParameters(rsaPkcsOaepParameters);
								session.decryptInit(mechanism, decryptionKey);
								sessionKey = session.decrypt(cryptedData);
								log.info("Decryption successful using algorithm {} and mechanism {}",
										algorithmId.getName(), MECHANISM_RSA_PKCS_OAEP.getName());

							} catch (Exception e) {
								// If everything fails, map to SecurityDeviceException
								throw new SecurityDeviceException("Decryption failed", e);
							}

						}
					}
				}
			} catch (TokenException e) {
				// Token errors are mapped by TokenUtil and thrown after cleanup.
				msg = "decryption failed " + e.getMessage();
				sex = TokenUtil.newException(e, "decryption failed");
			} finally {
				// logout and closeSession are attempted separately, so a failed logout doesn't
				// keep the session open; both errors are dropped.
				if (session != null) {
					try {
						try {
							session.logout();
						} catch (TokenException te1) {
						}
						session.closeSession();
						session = null;
					} catch (TokenException te2) {
					}
				}
			}
		}
		if (sex != null) {
			log.error(msg);
			throw sex;
		}

		return sessionKey;
	}

	/**
	 * nicht implementiert
	 * 
	 * @param pin ...
	 * @param pinNew ...
	 * @throws SecurityDeviceException ...
	 */
	@Override
	public void changePin(String pin, String pinNew) throws SecurityDeviceException {
		// Always throws InternalErrorException; PIN changes are not supported for this token type.
		throw new InternalErrorException("Function not implemented");
	}

	/**
	 * nicht implementiert
	 * 
	 * @see de.norrivia.client.shared.SupportedToken#resetPin(String, String)
	 */
	@Override
	public void resetPin(String soPin, String newPin) throws SecurityDeviceException, IOException {
		// Always throws InternalErrorException, even with a valid SO PIN.
		throw new InternalErrorException("ExternalToken: Function 'resetPin' not implemented");
	}

	@Override
	public void importReply(byte[] abReply, String pin) throws InternalErrorException {
		// Always throws; replies cannot be imported into this token type.
		throw new InternalErrorException("Function not implemented");
	}

	/**
	 * get X509Certificate
	 * 
	 * @param iType 0 =Signierschlüßel, 1 = Entschlüßelungsschlüßel
	 * @return Zertifikat
	 * @throws SecurityDeviceException Fehler beim Lesen des Zertifikates
	 */
	@Override
	protected java.security.cert.X509Certificate getCertificate(int iType) throws SecurityDeviceException {
		X509Certificate certificate = null;
		byte keyID[] = null;
		SecurityDeviceException sex = null;
		String msg = null;
		Session session = null;

		log.info("getCertificate()");
		log.debug("Thread: " + Thread.currentThread());

		log.debug("GetCertificate(" + iType + ") ...");
		// iType must be 0 (signature) or 1 (encryption): getId reduces it modulo 2, but m_certInfo
		// is indexed with it directly below.
		keyID = getId(iType);
		log.debug("ID[" + iType + "] : " + Util.toString(keyID));

		X509PublicKeyCertificate certificateTemplate = new X509PublicKeyCertificate();
		// Certificate and private key are linked by a shared CKA_ID, so the certificate is found
		// with the same id the key operations search for.
		certificateTemplate.getId().setByteArrayValue(keyID);

		if (m_certInfo[iType].token == null) {
			throw new InitializationErrorException("getCertificate failed");
		}
		log.debug("SlotID : " + m_certInfo[iType].token.getSlot().getSlotID());
		try {
			// open a session
			session = m_certInfo[iType].token.openSession(true, // serialSession
					false, // readWrite
					null, // application
					null);// notify callback

			// find objects
			session.findObjectsInit(certificateTemplate);
			iaik.pkcs.pkcs11.objects.Object[] foundCertificate = session.findObjects(1);
			session.findObjectsFinal();
			// Only the first match is used; without a match the method returns null, which
			// pkcs7Sign turns into InvalidDeviceException.
			if (foundCertificate.length > 0) {
				log.debug(Util.toString(
						((X509PublicKeyCertificate) foundCertificate[0]).getValue().getByteArrayValue()));
				certificate = new X509Certificate(((X509PublicKeyCertificate) foundCertificate[0]).getValue()
						.getByteArrayValue());
			}
			// close the session
			session.closeSession();
			session = null;

		} catch (TokenException e) {
			msg = e.getMessage();
			sex = TokenUtil.newException(e, "find certificate failed");
		} catch (CertificateException e) {
			msg = e.getMessage();
			// Token errors are mapped by TokenUtil and decoding errors become
			// CryptoProviderException; both are thrown after the session is closed.
			sex = new CryptoProviderException("decoding certificate failed");
		} finally {
			// The success path has closed the session already; an error path closes it here.
			if (session != null) {
				try {
					session.closeSession();
				} catch (TokenException te) {
				}
			}
		}
		if (sex != null) {
			log.error(msg);
			throw sex;
		}

		return certificate;
	}

	/**
	 * check if token holds signature and crypt key by it's one self
	 * 
	 * @param pin the authentication pin
	 * @return always false
	 */
	public boolean hasSelfSignedCert(String pin) throws SecurityDeviceException {
		return false;
	}

	/**
	 * get maximum supported RSA-Key Size
	 * 
	 * @return max supported RSA-Keysize in bits, 0 for error or no token
	 */
	@Override
	public long getMaxKeySize() {
		log.debug("++getMaxKeySize()");

		// max supported key length for both tokens is needed
		long maxKeySize = 0;
		long tmpKeySize = 0;

		for (int idxToken = 0; idxToken < 2; idxToken++) {
			MechanismInfo miRsaPkcs = null;
			try {
				// Each record's token is asked for the mechanism info; a record without token, as
				// before init, throws here and counts as unsupported.
				miRsaPkcs = m_certInfo[idxToken].token.getMechanismInfo(MECHANISM_RSA_PKCS_NOHASH);
			} catch (Exception ex) {
				log.debug("getMaxKeySize: Cannot get MechanismInfo for " + MECHANISM_RSA_PKCS_NOHASH.getName() + ": "
						+ ex.getMessage());
			}
			// An unsupported mechanism resets the running maximum to 0, but a later record can
			// raise it again, so order matters: record 0 unsupported and record 1 at 2048 give
			// 2048, while record 0 at 4096 and record 1 unsupported give 0.
			if (miRsaPkcs == null || !miRsaPkcs.isSign()) {
				// Token unterstützt RSA PKCS#1 ohne Hash nicht
				log.info("Mechanism " + MECHANISM_RSA_PKCS_NOHASH.getName() + " not supported.");
				maxKeySize = 0;
			} else {
				tmpKeySize = miRsaPkcs.getMaxKeySize();
				if (tmpKeySize > maxKeySize) {
					maxKeySize = tmpKeySize;
				}
			}
		}

		log.debug("--getMaxKeySize()");
		return maxKeySize;
	}

	/**
	 * sign the input data
	 * 
	 * @param data data bytes to sign
	 * @param iType 0 =Signierschlüßel, 1 = Entschlüßelungsschlüßel
	 * @return signature bytes
	 * @throws SecurityDeviceException ...
	 */
	@Override
	public byte[] sign(byte[] data, String strPin, int iType) throws SecurityDeviceException {
		log.info("+++sign()");

		byte[] signatureValue = null;
		byte[] tbsData = null;
		SecurityDeviceException sex = null;
		String msg = null;
		Session session = null;

		// Adding 2 leaves the key choice unchanged, since getId and the index below reduce it
		// modulo 2: iType 0 becomes 2 and selects record 0, 1 becomes 3 and selects record 1.
		iType += 2;

		log.debug("Thread: " + Thread.currentThread());

		byte id[] = getId(iType);
		log.debug("sign with " + Util.toString(id));

		if (m_certInfo[iType % 2].token == null) {
			throw new InitializationErrorException("sign failed");
		}

		// Opens and logs in a session on the chosen record's token; a null session skips signing
		// and null is returned.
		session = login(strPin, iType % 2);

		if (log.isDebugEnabled()) {
			log.debug("dataToSign:");
			log.debug(Util.toString(data));
		}

		if (session != null) {
			try {
				// Searches for an RSA private key with sign permission and the certificate's
				// CKA_ID; if none is found, the TokenException thrown below goes through TokenUtil
				// like any token error.
				RSAPrivateKey privateSignatureKeyTemplate = new RSAPrivateKey();
				privateSignatureKeyTemplate.getSign().setBooleanValue(Boolean.TRUE);
				privateSignatureKeyTemplate.getId().setByteArrayValue(id);

				// prepare to search
				session.findObjectsInit(privateSignatureKeyTemplate);

				// find private key object
				iaik.pkcs.pkcs11.objects.Object[] foundPrivateKeyObjects = session.findObjects(1);

				session.findObjectsFinal();

				if (foundPrivateKeyObjects.length <= 0) {
					throw new TokenException("No mechanism for signing");
				}
				// use the retrieved object to sign.
				RSAPrivateKey signatureKey = (RSAPrivateKey) foundPrivateKeyObjects[0];

				// create asn.1 coded octets
				MessageDigest digestEngine = MessageDigest.getInstance(HASH_ALGORITHM.getImplementationName());
				byte[] abDigest = digestEngine.digest(data);
				DigestInfo digestInfoEngine = new DigestInfo(HASH_ALGORITHM, abDigest);
				tbsData = digestInfoEngine.toByteArray();

				// Sign! (hashed version)
				session.signInit(MECHANISM_RSA_PKCS_NOHASH, signatureKey);
				if (log.isDebugEnabled()) {
					log.debug("tbsData:");
					log.debug(Util.toString(tbsData));
				}
				signatureValue = session.sign(tbsData);

			} catch (NoSuchAlgorithmException e) {
				msg = " sign : " + e.getMessage();
				sex = new CryptoProviderException(msg, e);
			} catch (TokenException e) {
				msg = " sign : " + e.getMessage();

				sex = TokenUtil.newException(e, msg);
			} finally {
				// As in rsaDecrypt, logout and close are tried independently and their errors are
				// dropped.
				if (session != null) {
					try {
						try {
							session.logout();
						} catch (TokenException te1) {
						}
						session.closeSession();
						session = null;
					} catch (TokenException te2) {
					}
				}
			}
		}
		if (sex != null) {
			log.error(msg);
			throw sex;
		}
		log.info("---sign()");

		return signatureValue;
	}

	// ***************************************************
	// ** PRIVATE *****
	// ***************************************************
	/**
	 * reads the certificates of the token and fills m_certInfo
	 * 
	 * @param token the token to read
	 * @return bitmask, 0 no valid keys found, bit 0: signature key found, bit 1: encryption key found
	 * @throws SecurityDeviceException reading the slot failed
	 */
	protected int readSlot(Token token) throws SecurityDeviceException {
		SecurityDeviceException sex = null;
		String msg = null;
		Session session = null;
		int iR = 0;

		try {
			// open a session
			session = token.openSession(true, // serialSession
					false, // readWrite
					null, // application
					null);// notify callback

			log.info("searching certificates ...");
			// find objects
			Certificate certificateTemplate = new Certificate();
			// Every certificate object on the token is visited one at a time with findObjects(1)
			// until an empty result; non-X.509 objects, CA certificates and certificates without
			// key usage are skipped.
			session.findObjectsInit(certificateTemplate);
			iaik.pkcs.pkcs11.objects.Object[] foundCertificate = session.findObjects(1);
			while (foundCertificate.length > 0) {
				if (!(foundCertificate[0] instanceof X509PublicKeyCertificate)) {
					// Certificate does not hold a X509 PublicKey, proceed to next certificate
					foundCertificate = session.findObjects(1);
					continue;
				}

				try {
					X509PublicKeyCertificate cert = (X509PublicKeyCertificate) foundCertificate[0];
					byte[] abId = cert.getId().getByteArrayValue();

					ByteArrayInputStream is = new ByteArrayInputStream(cert.getValue().getByteArrayValue());
					// Parsed with the "SUN" provider's X.509 factory; without that provider,
					// NoSuchProviderException skips this certificate with an error log.
					CertificateFactory cf = CertificateFactory.getInstance("X.509", "SUN");
					java.security.cert.X509Certificate certificate = (java.security.cert.X509Certificate) cf
							.generateCertificate(is);
					// getBasicConstraints returns -1 for a certificate that is not a CA; any other
					// value marks a CA certificate, which is skipped below.
					int c = certificate.getBasicConstraints();

					try {
						Name subject = new Name(cert.getSubject().getByteArrayValue());
						log.debug("Subject : " + subject.toString());
					} catch (CodingException e) {
						// Log for verification ignore in case of exception
					} catch (Exception e) {
						// Log for verification ignore in case of exception
					}

					is.reset(); // back to start of input stream
					byte[] aB = new byte[is.available()];
					is.read(aB, 0, aB.length);

					if (c != -1) {
						log.info("Skipping certificate, not an enduser certificate (basicConstraints=" + c + ")");
						foundCertificate = session.findObjects(1);
						continue;
					}
					log.info("Found enduser certificate (basicConstraints=" + c + ")");

					// Key usage indices follow the X.509 bit order: 0 digitalSignature, 1
					// nonRepudiation, 2 keyEncipherment.
					boolean[] ab = certificate.getKeyUsage();
					if (ab == null) {
						log.info("... has no keyusage !!! (not used)");
						foundCertificate = session.findObjects(1);
						continue;
					}

					// key usage and qc non repudiation
					// Wir erwarten zwei Zertifikate: Digitales Signaturzertifikat (QES oder Token)
					// und Datenverschlüsselungszertifikat. Es darf nur ein als qualifiziert gekennzeichnetes
					// Zertifikat geben, alles andere ist Token oder Datenverschlüsselungszertifikat.

					byte[] qcExt = certificate.getExtensionValue("1.3.6.1.5.5.7.1.3"); // id-pe-qcStatements
					// A certificate carrying the qcStatements extension never fills a key record:
					// with nonRepudiation the first one is kept in m_qcCertificate, without it
					// only a log line is written.
					if (qcExt != null) {
						if (ab[1]) {
							// qualifiziertes Zertifikat
							if (m_qcCertificate == null) {
								m_qcCertificate = certificate;
							} else {
								log.info("oops more then one qualified certificate !!!");
							}
							log.info("... is qualified certificate (not used, only CN is stored to XML)");
						} else {
							// qualifiziertes Zertifikat
							log.info("oops : qualified certificate without non repudiation flag !!!");
						}
					} else if (!(ab[0] || ab[1] || ab[2])) {
						// nichts zu tun
						log.info("... is neither signature/non repudiation nor encrytion certificate !!!");
					} else {

						// keep the best certificate for each key type (see checkCert)
						for (int iKey = 0; iKey < 2; iKey++) {
							if (checkCert(certificate, iKey)) {
								iR |= (1 << iKey);
								m_certInfo[iKey].keyId = abId;
								m_certInfo[iKey].token = token;
							}
						}
					} // else
				} catch (CertificateException e) {
					// A certificate that fails to parse is logged and the scan continues with the
					// next one.
					log.error("certificate check failed" + e.getMessage());
				} catch (NoSuchProviderException e) {
					log.error("certificate check failed" + e.getMessage());
				}

				// check next
				foundCertificate = session.findObjects(1);
			}
			// Reached when the loop ends normally; token errors skip it and are mapped and thrown
			// after the session is closed.
			session.findObjectsFinal();
		} catch (TokenException e) {
			msg = e.getMessage();
			sex = TokenUtil.newException(e, "reading slot failed");
		} finally {
			// close the session
			if (session != null) {
				try {
					session.closeSession();
				} catch (Exception e) {
				}
				session = null;
			}
		}
		if (sex != null) {
			log.error(msg);
			throw sex;
		}
		return iR;

	}

	/**
	 * check new certificate against the currently stored one
	 * 
	 * @param certificate ...
	 * @param iKey ...
	 * @return true if new certificate is better
	 */
	private boolean checkCert(java.security.cert.X509Certificate certificate, int iKey) {
		boolean[] keyUsage = certificate.getKeyUsage();
		// Bit length of the whole DER-encoded public key, not of the modulus: a 2048-bit RSA key
		// with the usual exponent encodes to 294 bytes, giving 2352. It is only compared between
		// candidates.
		int keyLength = certificate.getPublicKey().getEncoded().length * 8;
		Date notAfter = certificate.getNotAfter();
		BigInteger serialNumber = certificate.getSerialNumber();

		int iOnly;
		boolean bR = true;
		iOnly = 0; // not valid
		// key usage and qc non repudiation

		switch (iKey) {
			// Signature record: needs digitalSignature or nonRepudiation; iOnly is 2 when
			// keyEncipherment is absent and 1 when present.
			case 0:
				// Wenn in doubt use sign Key only for Signature purposes
				// where signature == contentCommitment
				if ((!keyUsage[0] && !keyUsage[1])) {
					bR = false;
				} else {
					iOnly = keyUsage[2] ? 1 : 2; // also keyEncipherment -> mixed usage
				}
				break;

			// Encryption record: needs keyEncipherment; iOnly is 2 without either signature bit,
			// else 1.
			case 1:
				if (keyUsage[2]) {
					iOnly = (!keyUsage[0] && !keyUsage[1]) ? 2 : 1; // encryption only or mixed usage
				} else {
					bR = false;
				}
				break;

		}

		// Ranking: a higher iOnly wins outright, then a longer key, then a notAfter at least
		// tDelta later; anything else, including the same certificate seen again, is rejected.
		// Example with equal iOnly and length: a notAfter 12 hours after the stored one is
		// rejected, two days after is accepted.
		if (bR) {
			if (iOnly < m_certInfo[iKey].iOnly) {
				// less restrictive key
				bR = false;
			} else {
				if (iOnly == m_certInfo[iKey].iOnly) {
					// check key length
					if (keyLength < m_certInfo[iKey].keyLength) {
						bR = false;
					} else {
						if (keyLength == m_certInfo[iKey].keyLength) {
							// use key valid at least one day longer
							if ((m_certInfo[iKey].notAfter != null) && (notAfter == null)) {
								bR = false;
							} else {
								if ((m_certInfo[iKey].notAfter != null) && (notAfter != null)) {
									long lR = notAfter.getTime() - m_certInfo[iKey].notAfter.getTime();
									if (lR < tDelta) {
										bR = false;
									}
								}
							}
						}
					}
				}
			}
		}

		if (bR) {
			log.info(String.format(
					"updating %1$s certificate of:%2$d->%3$d kl:%4$d->%5$d na:%6$tF %6$tT->%7$tF %7$tT se:%8$d->%9$d",
					(iKey > 0) ? "encryption" : "signature", m_certInfo[iKey].iOnly, iOnly, m_certInfo[iKey].keyLength,
					keyLength, m_certInfo[iKey].notAfter, notAfter, m_certInfo[iKey].serialNumber, serialNumber));
			// Only ranking fields are updated here; readSlot sets keyId and token after a true
			// result.
			m_certInfo[iKey].iOnly = iOnly;
			m_certInfo[iKey].keyLength = keyLength;
			m_certInfo[iKey].notAfter = notAfter;
			m_certInfo[iKey].serialNumber = serialNumber;
		}

		return bR;
	}

	private Session login(String strPin, int iType) throws SecurityDeviceException {
		Session session = null;

		try {
			// open a session
			session = m_certInfo[iType].token.openSession(true, // serialSession
					false, // readWrite
					null, // application
					null);// notify callback
			// Opens a read-only serial session on the token of record iType; with m_noLogin set
			// the session is returned without login.
			if (!m_noLogin) {
				// The PIN is passed only when bit 0x01 of mNeedsPinDialog is set, whichever key
				// type is requested; otherwise session.login gets a null PIN.
				char[] tmpPin = ((mNeedsPinDialog & 1) != 0) ? strPin.toCharArray() : null;
				session.login(true, tmpPin);
				if (tmpPin == null) {
					log.debug("session.login wurde aufgerufen mit NULL Pin");
				} else {
					log.debug("session.login wurde aufgerufen mit Pin (Pin Länge: " + tmpPin.length + ")");
				}
			} else {
				log.debug("session.login wurde nicht aufgerufen, da nicht notwendig (cardWithSigGSignature=false, m_noLogin="
						+ m_noLogin + ")");
			}
		} catch (TokenException e) {
			// ignore if the user is already logged in
			if (((PKCS11Exception) e).getErrorCode() != PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN) {
				String msg;
				if (session != null) {
					try {
						session.closeSession();
					} catch (TokenException te1) {
					}
					session = null;
					msg = "sign : login failed: " + e.getMessage();
				} else {
					msg = "sign : open session failed: " + e.getMessage();
				}
				log.error(msg);
				throw TokenUtil.newException(e, msg);
			} else {
				log.debug("Login: CKR_USER_ALREADY_LOGGED_IN");
			}
		}
		return session;
	}

	@Override
	public RegistrationInfo registerNorriviaMemberNpaDelegate(final String pin,
			final RegistrationStepListener registrationStepListener)
			throws de.norrivia.client.shared.exceptions.UnsupportedOperationException {
		// Always throws UnsupportedOperationException.
		throw new de.norrivia.client.shared.exceptions.UnsupportedOperationException(
				"External token is actually not supported for nPA registration");
	}

	@Override
	public String getFingerPrint(byte[] asn1Chain) {
		// parseASN1 splits the chain; null entries and entries that don't parse as certificates
		// are skipped.
		ASN1[] asn1Array = parseASN1(asn1Chain);
		byte[] fingerprint = null;
		for (int i = 0; i < asn1Array.length; i++) {
			if (asn1Array[i] != null) {
				X509Certificate certificate = null;
				try {
					certificate = new X509Certificate(asn1Array[i].toByteArray());
				} catch (CertificateException ce) {
					log.info("Found an invalid certificate, fingerprint calculation skips this entry");
				}
				if (certificate != null) {
					// The first certificate's fingerprint is the start value and each later one is
					// XORed into it, so the result doesn't depend on order and a certificate
					// present twice cancels out: fingerprints f1, f2, f1 yield f2.
					if (fingerprint == null) {
						fingerprint = certificate.getFingerprint();

						log.debug("Fingerprint " + (i + 1) + ": " + iaik.utils.Util.toString(fingerprint, ":"));
					} else {
						byte[] xor1 = certificate.getFingerprint();
						log.debug("Fingerprint " + (i + 1) + ": " + iaik.utils.Util.toString(xor1, ":"));

						// xor the two fingerprints and replace the old one
						byte[] xor2 = new byte[fingerprint.length];
						iaik.utils.CryptoUtils.copyBlock(fingerprint, xor2);

						iaik.utils.CryptoUtils.xorBlock(xor1, xor2, fingerprint);
					}
				}
			}
		}
		// log fingerprint
		log.debug("Fingerprint: " + iaik.utils.Util.toString(fingerprint, ":"));
		// Returned as colon-separated bytes.
		return iaik.utils.Util.toString(fingerprint, ":");
	}

	@Override
	public boolean resetToken() {
		// Returns true without touching the token.
		return true;
	}

	@Override
	public byte[] pkcs7Sign(final byte[] data, final byte[] tokenBindingVerifier,
			final AlgorithmID tokenBindingChallengeDigestAlgorithmId, final String pin,
			final LocalDateTime signingTime) throws SecurityDeviceException {
		SecurityDeviceException sex = null;
		String msg = null;
		byte[] baContentInfoBytes = null;

		log.info("+++pkcs7Sign()");
		log.debug("Thread: " + Thread.currentThread());

		if (log.isDebugEnabled()) {
			log.debug("data:");
			log.debug(Util.toString(data));
		}

		try {
			// The content hash is handed to createPkcsSignedAttributes; sign later hashes the
			// attribute encoding separately.
			MessageDigest digestEngine = MessageDigest.getInstance(HASH_ALGORITHM_NAME);
			byte[] contentHash = digestEngine.digest(data);

			log.debug("contentHash:");
			log.debug(Util.toString(contentHash));

			// IMPLICIT embeds the data itself in the SignedData.
			SignedData signedData = new SignedData(data, SignedData.IMPLICIT);

			if (!loadKeystore(pin)) {
				throw new CryptoProviderException("device access failed");
			}

			// The signature certificate (record 0); a null result stops here with
			// InvalidDeviceException.
			java.security.cert.X509Certificate certificate = getCertificate(0);
			if (certificate == null) {
				throw new InvalidDeviceException("find signature certificate failed");
			}

			X509Certificate signerCertificate = new X509Certificate(certificate.getEncoded());

			signedData.setCertificates(new X509Certificate[] { signerCertificate });

			// The algorithm identifier is RSA_LEGACY_SIG_ALGORITHM unless bFoundRsaRaw is set; a
			// clone goes into the SignerInfo, so the shared constant instance is not handed over.
			AlgorithmID algId = (AlgorithmID) RSA_LEGACY_SIG_ALGORITHM.clone();
			if (bFoundRsaRaw) {
				algId = (AlgorithmID) RSA_SIG_ALGORITHM.clone();
			}

			SignerInfo signerInfo = new SignerInfo(new IssuerAndSerialNumber(signerCertificate), HASH_ALGORITHM, algId,
					null);
			Date signDate = Date.from(signingTime.atZone(ZoneId.systemDefault()).toInstant());
			Attribute[] signedAttributesArray = createPkcsSignedAttributes(tokenBindingVerifier,
					tokenBindingChallengeDigestAlgorithmId, signingTime, contentHash);

			signerInfo.setSignedAttributes(signedAttributesArray);
			// The signature covers the DER SET OF the signed attributes, not the content itself;
			// sign(…, 0) hashes that encoding again and signs it with the signature key, logging
			// in once per call.
			byte[] toBeSigned = DerCoder.encode(ASN.createSetOf(signedAttributesArray, true));
			byte[] signatureValue = sign(toBeSigned, pin, 0);

			log.debug("signatureValue:");
			log.debug(Util.toString(signatureValue));

			signerInfo.setSignatureValue(signatureValue);

			signedData.addSignerInfo(signerInfo);

			ContentInfo contentInfo = new ContentInfo(signedData);
			baContentInfoBytes = contentInfo.toByteArray();
		} catch (GeneralSecurityException certEx) {
			msg = "pkcs7Sign : " + certEx.getMessage();
			sex = new CryptoProviderException(msg, certEx);
		} catch (CodingException codingEx) {
			msg = "pkcs7Sign : " + codingEx.getMessage();
			sex = new CryptoProviderException(msg, codingEx);
		} catch (CMSException cmsEx) {
			msg = "pkcs7Sign : " + cmsEx.getMessage();
			sex = new CryptoProviderException(msg, cmsEx);
		} finally {
			// Only the three wrapped errors are thrown here; SecurityDeviceExceptions from
			// getCertificate or sign propagate unchanged, since sex stays null for them.
			if (sex != null) {
				log.error(msg);
				throw sex;
			}
		}
		log.info("---pkcs7Sign()");

		return baContentInfoBytes;
	}

}
