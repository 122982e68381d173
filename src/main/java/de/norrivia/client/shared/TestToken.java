package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.CryptoProviderException;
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
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Special PKCS#11 token implementation used for NORRIVIA tests.
 */
public class TestToken extends HardToken
{
	public static final String VERSION = "$Id$";

	private static Logger log = LoggerFactory.getLogger(TestToken.class);
	/**
	 * Constructor.
	 */
	protected TestToken(final boolean create)
	{
		// The create flag is stored by HardToken. init() may later force it to true for an
		// uninitialized token.
		super(create);
	}

	@Override
	public int init(TokenParamSpec device) throws SecurityDeviceException, IOException
	{
		// The spec is stored before anything can fail, so the device field is set even when init()
		// throws.
		this.device = device;
		// For this token the spec string names the PKCS#11 library to load.
		String strPKCS11Dll = device.getData();
		String msg = null;

		log.info("init()");
		log.debug("Thread: " + Thread.currentThread());

		try
		{
			// PKCS11 Modul anfordern
			m_pkcs11Module = iaik.pkcs.pkcs11.Module.getInstance(strPKCS11Dll);
			try
			{
				// No initialization arguments are passed. A module that is already initialized is
				// tolerated below, so a second init() in the same process still works.
				m_pkcs11Module.initialize(null);
			}
			catch (PKCS11Exception pkcs11Ex)
			{
				// we ignore an already initialized module
				if (pkcs11Ex.getErrorCode() != PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED)
				{
					// Any other initialization error aborts init() and is wrapped below as a
					// TokenException.
					throw pkcs11Ex;
				}
				else
				{
					log.debug("Error initializing P11 library: " + pkcs11Ex.toString());
				}
			}

			if (beVerbose)
			{
				log.info("------ Information of selected PKCS11 Module: ------");
				log.info("LibraryDescription " + m_pkcs11Module.getInfo().getLibraryDescription());
				log.info("LibraryVersion     " + m_pkcs11Module.getInfo().getLibraryVersion());
				log.info("ManufacturerID     " + m_pkcs11Module.getInfo().getManufacturerID());
				log.info("CryptokiVersion    " + m_pkcs11Module.getInfo().getCryptokiVersion());
				log.info("");
			}

			// Alle Slots mit Tokens holen
			Slot[] slotsWithToken = m_pkcs11Module.getSlotList(true);

			// Noch keinen slot gefunden
			if (slotsWithToken.length == 0)
			{
				// getSlotList(true) returned only slots with a token present, and there are none.
				msg = "No slots with token present.";
				log.error(msg);
				throw new NoSlotException(msg);
			}

			// Alle Tokens suchen und bestimmen, welches Token das Elstertoken ist
			if (slotsWithToken.length >= 1)
			{
				// More than one token is only logged. findNorriviaToken picks one of them.
				if (slotsWithToken.length > 1)
				{
					log.info("Found " + slotsWithToken.length + " slots with token. "
							+ "Only 1 Token should be present.");
				}

				// m_token can remain null here, and that case is rejected right after the try
				// block.
				m_token = findNorriviaToken(slotsWithToken);
			}
		}
		catch (TokenException e)
		{
			msg = e.getMessage();
			log.error(e.getMessage());
			// The PKCS#11 error code decides the concrete SecurityDeviceException subtype.
			throw TokenUtil.newException(e, "init failed");
		}

		// Kein passendes Token gefunden
		if (m_token == null)
		{
			// Slots were present, but none of them held a token that findNorriviaToken accepted.
			msg = "No appropriate token found.";
			log.error(msg);
			throw new NoSlotException(msg);
		}

		if (log.isDebugEnabled() && beVerbose)
		{
			logTokenInfo();
			log.info("");
		}

		// Versuchen den Pinstatus für User- bzw. SO-Pin zu ermitteln.
		// Nicht alle Token unterstützen solche Informationen
		try
		{
			// Everything in this block is best effort. Any failure is only logged, and init()
			// still returns normally.
			TokenInfo tokenInfo = m_token.getTokenInfo();

			log.debug("PinStatus: " + getPinStatus() + " / " +
					Constants.PinState.valueOf(getPinStatus()));
			log.debug("SoPinStatus: " + getSoPinStatus() + " / " +
					Constants.PinState.valueOf(getSoPinStatus()));

			// a token that is not yet initialized is initialized during registration
			if (!isTokenInitialized(m_token))
			{
				// An uninitialized token is switched to create mode, so the next registration
				// generates keys instead of probing for them.
				mCreate = true;
				log.info("Token is not initialized. Token will be initialized during NORRIVIA-registration.");
			}

			String tokenLabel = tokenInfo.getLabel();
			if (tokenLabel != null)
			{
				// The label is trimmed and upper-cased, so the "NORRIVIA" match is case-insensitive
				// and may appear anywhere in the label.
				tokenLabel = tokenLabel.trim().toUpperCase();
				if (tokenLabel.indexOf("Norrivia".toUpperCase()) != -1)
				{
					// Norrivia token with login but without protected authentication path needs a pin dialog for all keys
					if (tokenInfo.isLoginRequired())
					{
						if (!tokenInfo.isProtectedAuthenticationPath())
						{
							// iDlg4All means both the signature and decryption keys need a
							// PIN dialog. In every other case the inherited value of
							// mNeedsPinDialog is kept.
							mNeedsPinDialog = iDlg4All;
						}
					}
				}
				log.info("Login reqirement for Token is set to: " + mNeedsPinDialog);
			}
		}
		catch (Exception e)
		{
			// Wir tun also hier so, als ob alles OK ist :-)
			log.error(e.getMessage());
		}

		// Returns the PIN-dialog flags rather than the registration indicator described for init()
		// in SecurityDevice.
		return needsPinDialog();
	}

	/**
	 * Generates new keypairs and creates anonymous self-signed certificate requests.
	 *
	 * {@inheritDoc}
	 */
	@Override
	protected RegistrationInfo registerNorriviaMemberIdNr(String pin, RegistrationStepListener registrationStepListener) throws SecurityDeviceException
	{
		// Collects the DER certificate requests for all keys, written one after another in key
		// index order.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		boolean bKeyMissing = true;
		boolean bCertMissing = true;
		SecurityDeviceException sex = null;
		String msg = null;

		// In create mode nothing is probed, and keys are always generated anew.
		if (!mCreate)
		{
			int iKey;

			// testing existence of our keys
			for (iKey = 0; iKey < iKeyMax; iKey++)
			{
				try
				{
					// testing a keys existence
					if (getPublicKey(iKey) == null)
					{
						// Public key missing
						break;
					}
				}
				catch (Exception e)
				{
					break;
				}
			}
			// The loop only reaches iKeyMax if every public key was found. A null result or an
			// exception stops it early.
			if (iKey == iKeyMax)
			{
				// Public keys already exists
				bKeyMissing = false;
			}

			// testing existence of the certificates
			for (iKey = 0; iKey < iKeyMax; iKey++)
			{
				try
				{
					// testing a certs existence
					if (getCertificate(iKey) == null)
					{
						// Certificate missing
						break;
					}
				}
				catch (Exception e)
				{
					break;
				}
			}
			// bCertMissing is computed here but does not affect the steps below.
			if (iKey == iKeyMax)
			{
				// Certificate already exists
				bCertMissing = false;
			}
		}

		// One random ID serves as the common name and unique identifier for every key's
		// self-signed certificate and request.
		String commonName = createRandomIdNr();

		// puk stays null when existing keys are reused.
		String puk = null;

		try
		{
			int iKey;

			// New key pairs are generated when any key is missing or the device is in create mode.
			if (bKeyMissing || mCreate)
			{
				puk = generateKeypair(pin, null, null);
			}

			if (registrationStepListener != null)
			{
				registrationStepListener.onStep(RegistrationStepListener.RegistrationStepEvent.GENERATE_PKCS10_REQUESTS);
			}

			// create self-signed certificates for all keys
			for (iKey = 0; iKey < iKeyMax; iKey++)
			{
				// Self-signed certificates are written for every key before any request is built.
				generateSelfsignedCertificate(commonName, pin, iKey);
			}

			// Now generate certificate requests for all keys
			for (iKey = 0; iKey < iKeyMax; iKey++)
			{
				// Each request has subject CN = commonName, a uniqueIdentifier attribute and a
				// key-usage extension request.
				Name subject = new Name();

				Attribute attribute = new Attribute(
						ObjectID.uniqueIdentifier,
						new ASN1Object[] {
								new BIT_STRING(commonName.getBytes())
						});
				PublicKey publicKey = getPublicKey(iKey);

				log.debug("commonName: '" + commonName + "'");
				log.debug(Util.toString(commonName.getBytes("ISO8859_1")));

				subject.addRDN(ObjectID.commonName, commonName);

				// key usage bits: 1 for the signature key, 4 for the encryption key, 5 otherwise
				KeyUsage ext = new KeyUsage(iKey == SecurityDevice.iSignatureKey ? 1 :
						iKey == SecurityDevice.iEncryptionKey ? 4 :
								5);

				ExtensionRequest extensionRequest = new ExtensionRequest();
				extensionRequest.addExtension(ext);

				Attribute attribute1 = new Attribute(extensionRequest);

				CertificateRequest certificateRequest = new CertificateRequest(publicKey, subject);

				certificateRequest.addAttribute(attribute);
				certificateRequest.addAttribute(attribute1);

				// Only the encoded CertificationRequestInfo is signed, and it is signed on the
				// token with the key being certified. The request is therefore self-proving.
				byte[] tbs = certificateRequest.getCertificateRequestInfo();

				log.debug("tbs:");
				log.debug(Util.toString(tbs));

				byte[] signatureValue = sign(tbs, pin, iKey);

				log.debug("signature:");
				log.debug(Util.toString(signatureValue));

				// The signature must be attached before toByteArray(), otherwise the request is
				// incomplete.
				certificateRequest.setSignature(bFoundRsaRaw ? RSA_SIG_ALGORITHM : RSA_LEGACY_SIG_ALGORITHM, signatureValue);

				byte[] outBytes = certificateRequest.toByteArray();
				// The requests are concatenated in key order: signature key first, then encryption
				// key.
				os.write(outBytes, 0, outBytes.length);
			}
		}
		catch (GeneralSecurityException e)
		{
			msg = "registerNorriviaMember2: " + e.getMessage();
			sex = new CryptoProviderException(msg, e);
		}
		catch (PKCSException pkcsEx)
		{
			msg = "registerNorriviaMember2: " + pkcsEx.getMessage();
			sex = new InvalidDeviceException(msg, pkcsEx);
		}
		catch (CodingException codingEx)
		{
			msg = "registerNorriviaMember2: " + codingEx.getMessage();
			sex = new InvalidDeviceException(msg, codingEx);
		}
		catch (UnsupportedEncodingException encodingEx)
		{
			msg = "registerNorriviaMember2: " + encodingEx.getMessage();
			sex = new InvalidDeviceException(msg, encodingEx);
		}
		catch (CryptoProviderException cpEx)
		{
			msg = "registerNorriviaMember2: " + cpEx.getMessage();
			sex = cpEx;
		}
		catch (SecurityDeviceException e)
		{
			msg = "registerNorriviaMember2: " + e.getMessage();
			sex = e;
		}

		// All failures are logged once under a common prefix and then rethrown as a
		// SecurityDeviceException subtype.
		if (sex != null)
		{
			log.error(msg);
			throw sex;
		}

		// The concatenated requests are returned together with the PUK from key generation, or
		// null if no keys were generated.
		RegistrationInfo regInfo = new RegistrationInfo(os.toByteArray(), puk);

		return regInfo;
	}

	/**
	 * Initializes the token with given label.
	 *
	 * @param tokenLabel token label to be given for the token
	 * @param pin PIN to be initialized
	 *
	 * @return the pin
	 *
	 * @throws SecurityDeviceException an error occurred during initialization.
	 */
	@Override
	public synchronized String initToken(String tokenLabel, String pin) throws SecurityDeviceException
	{
		SecurityDeviceException sex = null;
		String msg = null;
		Session session = null;

		log.info("initToken()");
		log.debug("Thread: " + Thread.currentThread());

		try
		{
			// Token initialisieren
			char[] szSoPin = pin.toCharArray();
			// The same pin is used as the SO PIN for initialization and login, and then set as the
			// user PIN.
			m_token.initToken(szSoPin, tokenLabel);
			// Opening the session for P11 Operations
			session = m_token.openSession(Token.SessionType.SERIAL_SESSION, true, null, null);

			// login to the token
			session.login(Session.UserType.SO, szSoPin);

			// set the users pin
			session.initPIN(pin.toCharArray());

			// session is set to null after closing, so the finally block only cleans up when an
			// exception interrupted this sequence.
			session.closeSession();
			session = null;
		}
		catch (TokenException e)
		{
			msg = "initToken: " + e.getMessage();

			sex = TokenUtil.newException(e, msg);
		}
		finally
		{
			// Cleanup errors are swallowed so that they cannot replace the original exception.
			if (session != null)
			{
				try
				{
					try
					{
						// logout is tried before close. Its failure must not prevent the session
						// from closing.
						session.logout();
					}
					catch (TokenException e)
					{
						// Ignoriert
					}
					session.closeSession();
					session = null;
				}
				catch (TokenException e)
				{
					// Ignoriert
				}
			}
		}

		if (sex != null)
		{
			log.error(msg);
			throw sex;
		}

		// Returns the pin that was passed in, which is now both the SO PIN and the user PIN.
		return pin;
	}

	/**
	 * Returns false only if the token reports that it is not initialized and
	 * its label is not "NorriviaStick 1.0".
	 */
	@Override
	protected boolean isTokenInitialized(Token token) throws TokenException
	{
		// Get the label of the token
		String label = token.getTokenInfo().getLabel();

		// a token labeled "NorriviaStick 1.0" counts as initialized regardless of its token info
		if (!token.getTokenInfo().isTokenInitialized() && !STR_NORRIVIA_LABEL.equalsIgnoreCase(label.trim()))
		{
			// Only an uninitialized token with a label other than "NorriviaStick 1.0" triggers
			// create mode in init().
			return false;
		}

		return true;
	}

	/**
	 * Key templates are left as HardToken builds them.
	 */
	@Override
	public void setTemplateTokenSpecific(RSAPrivateKey rsaPrivateKeyTemplate, RSAPublicKey rsaPublicKeyTemplate)
	{
		// no token specific template attributes
	}
}
