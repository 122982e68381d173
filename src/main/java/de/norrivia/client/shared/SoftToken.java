package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.PSECorruptException;
import de.norrivia.client.shared.exceptions.PinIncorrectException;
import de.norrivia.client.shared.exceptions.PinInvalidException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.client.shared.exceptions.UserInvalidException;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.cms.CMSParsingException;
import iaik.cms.ContentInfo;
import iaik.cms.SignedData;
import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.pkcs.pkcs9.ExtensionRequest;
import iaik.x509.extensions.KeyUsage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoftToken extends NorriviaToken {

	// Logger instance
	private static Logger log = LoggerFactory.getLogger(SoftToken.class);

	private PublicKey mKey1_pub = null;
	private PrivateKey mKey1_priv = null;
	private Certificate[] mCertChain1 = null;
	private static final String LABEL_SIG_KEY = "SignatureKey";

	private PublicKey mKey2_pub = null;
	private PrivateKey mKey2_priv = null;
	private Certificate[] mCertChain2 = null;
	private static final String LABEL_ENC_KEY = "EncryptionKey";

	private KeyStore store = null;
	private static String mPKCS12 = "PKCS12";

	private static int SleepOneTick = 60;

	private String keyStoreFilename = "softtoken.p12";

	private String[] mKeynames = null;

	public static final String VERSION = "$Id$";

	/**************************************************************/
	/* Implementation of the SoftToken */
	/**************************************************************/

	/**
	 * SoftToken with PKCS12 keystore
	 * @param create is true if the keystore should be created
	 */
	protected SoftToken(boolean create) {
		mCreate = create;
		mKeynames = new String[2];
		mKeynames[0] = null;
		mKeynames[1] = null;
		bFoundRsaRaw = true;
	}

	/**
	 * registerNorriviaMemberActivationIdDelegate verifies the PIN, loads the keystore if necessary,
	 * delegates the registration to the super class and stores the key entries in the keystore file.
	 * @param activationCode activationCode, cannot be null
	 * @param activationId activationId, cannot be null
	 * @param pin the PIN
	 * @param commonName (SERIALNUMBER of the certificate), cannot be null
	 * @param accountId the account id
	 * @param registrationStepListener optional parameter, may be null
	 * @return the RegistrationInfo object
	 * @throws SecurityDeviceException .
	 */
	@Override
	public RegistrationInfo registerNorriviaMemberActivationIdDelegate(String activationCode,
			String activationId, String pin, String commonName,
			String accountId, RegistrationStepListener registrationStepListener) throws SecurityDeviceException {

		if (checkPin(pin) == false) {
			throw new PinInvalidException("registerNorriviaMember failed");
		}

		// The keystore is loaded only if not yet in memory; a cached store still verifies the PIN.
		if (loadKeystore(pin) == false) {
			throw new CryptoProviderException("SoftToken-Exception: Cannot read data from keystore !");
		}

		RegistrationInfo out = super.registerNorriviaMemberActivationIdDelegate(activationCode, activationId, pin, commonName, accountId, registrationStepListener);

		// keystore writing
		try {
			log.debug("   store.setKeyEntry(" + LABEL_SIG_KEY + ")");
			try {
				Thread.sleep(SleepOneTick);
			} catch (InterruptedException e) {
				log.debug(e.getMessage());
			}
			// Both entries are written with the PIN as entry password, matching the store password
			// used below, so loadKeystore can read them with the same PIN.
			store.setKeyEntry(LABEL_SIG_KEY, this.mKey1_priv, pin.toCharArray(), this.mCertChain1);

			log.debug("   store.setKeyEntry(" + LABEL_ENC_KEY + ")");
			try {
				Thread.sleep(SleepOneTick);
			} catch (InterruptedException e) {
				log.debug(e.getMessage());
			}
			this.store.setKeyEntry(LABEL_ENC_KEY, this.mKey2_priv, pin.toCharArray(), this.mCertChain2);
		} catch (Exception ex) {
			String cErrorString = "SoftToken-Exception (Saving key data in keystore) leaving with = " + ex.toString();
			log.error(cErrorString);
			throw new CryptoProviderException(cErrorString);
		}

		/*
		 * open & write keystore
		 */
		try (FileOutputStream fOut = new FileOutputStream(this.keyStoreFilename)) {
			log.debug("   store.store(" + this.keyStoreFilename + ")");
			// The store is written directly over the keystore file, without a temporary copy.
			this.store.store(fOut, pin.toCharArray());
			fOut.flush();
		} catch (Exception ex) {
			String cErrorString = "SoftToken-Exception (Saving keystore) leaving with = " + ex.toString();
			log.error(cErrorString);
			throw new CryptoProviderException(cErrorString);
		}

		return out;
	}

	/**
	 * Verifies the PIN, loads the keystore if necessary and delegates the
	 * token binding registration to the super class.
	 * @param tokenBindingVerifier .
	 * @param tokenBindingChallengeDigestAlgorithmId .
	 * @param pin .
	 * @param registrationStepListener .
	 * @return .
	 * @throws SecurityDeviceException .
	 */
	@Override
	public RegistrationInfo registerNorriviaMemberTokenBindingDelegate(byte [] tokenBindingVerifier,
			final AlgorithmID tokenBindingChallengeDigestAlgorithmId,
			String pin, RegistrationStepListener registrationStepListener) throws SecurityDeviceException {

		if (checkPin(pin) == false) {
			throw new PinInvalidException("registerNorriviaMember failed");
		}

		if (loadKeystore(pin) == false) {
			throw new CryptoProviderException("SoftToken-Exception: Cannot read data from keystore !");
		}

		return super.registerNorriviaMemberTokenBindingDelegate(tokenBindingVerifier, tokenBindingChallengeDigestAlgorithmId, pin, registrationStepListener);
	}

	/**
	 * Changes the user PIN.
	 *
	 * @param pin User's current PIN/input
	 * @param pinNew User's new PIN
	 * @throws SecurityDeviceException .
	 */
	@Override
	public void changePin(String pin, String pinNew)
			throws SecurityDeviceException {

		// Only the new PIN's syntax is checked here; the current PIN is verified later, when the
		// store is loaded or its entries are read.
		if (checkPin(pinNew) == false) {
			throw new PinInvalidException("changePin failed");
		}

		FileOutputStream fOut = null;
		File tmpFile = new File(keyStoreFilename + ".tmp");
		KeyStore ks_new;

		// Load keystore
		if (loadKeystore(pin) == false) {
			throw new CryptoProviderException("SoftToken-Exception: Cannot read data from keystore !");
		}

		try {
			// Write new keystore file to temporary file
			ks_new = KeyStore.getInstance(mPKCS12);
			ks_new.load(null, pinNew.toCharArray());

			for (Enumeration<String> e = store.aliases(); e.hasMoreElements();) {
				String alias = e.nextElement();
				// Each entry is read with the old PIN and rewritten under the new PIN, so every
				// alias must be recoverable with the current PIN or the whole change aborts.
				KeyStore.Entry en = store.getEntry(alias, new KeyStore.PasswordProtection(pin.toCharArray()));
				System.out.println("Alias: " + alias + ", Type: " + (en.getClass().getSimpleName()));
				ks_new.setEntry(alias, en, new KeyStore.PasswordProtection(pinNew.toCharArray()));
			}

			log.debug("opening SoftToken : " + tmpFile.getAbsolutePath());
			fOut = new FileOutputStream(tmpFile.getAbsolutePath());
			ks_new.store(fOut, pinNew.toCharArray());
			fOut.flush();
			fOut.close();
			fOut = null;

			// Write temp file to real keystore
			File origFile = new File(this.keyStoreFilename);
			// The temp file replaces the old keystore in one step; if that fails, an IOException
			// leaves the old keystore file and the in-memory store as they were.
			Files.move(tmpFile.toPath(), origFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// The in-memory store is switched to the new keystore only after the file has been
			// written, so later calls use the new PIN.
			store = ks_new;
		} catch (KeyStoreException | NoSuchAlgorithmException
				|CertificateException |IOException |UnrecoverableEntryException  e) {
			String cErrorString = "SoftToken-Exception (Saving keystore) leaving with = " + e.toString();
			log.error(cErrorString);

			/* Close stream to file*/
			if (fOut != null) {
				try {
					fOut.flush();
					fOut.close();
					fOut = null;
				}
				catch (IOException e1) {}
			}

			// On failure the temporary file is removed, and the original keystore file and the
			// in-memory store stay unchanged.
			tmpFile.delete();

			throw new CryptoProviderException(cErrorString);
		}
	}

	/**
	 * Resets the user PIN using the SO PIN.
	 * Throws an UnsupportedOperationException.
	 *
	 * @param soPin ignored
	 * @param newPin ignored
	 * @throws SecurityDeviceException .
	 * @throws IOException .
	 */
	@Override
	public void resetPin(String soPin, String newPin) throws SecurityDeviceException,
	IOException {
		throw new de.norrivia.client.shared.exceptions.UnsupportedOperationException("SoftToken: Function 'resetPin' not supported");
	}

	/**
	 * Initialize the softtoken; create a new keystore if not yet existing.
	 * @param device definition of the token(lib, id, slot)
	 * @return the result of needsPinDialog()
	 * @see NorriviaToken#needsPinDialog()
	 * @throws SecurityDeviceException .
	 * @throws IOException .
	 */
	@Override
	public int init(TokenParamSpec device) throws SecurityDeviceException, IOException {
		this.keyStoreFilename = device.getData(); //data contains the filename of the requested soft token (file).

		//load or create keystore, if not yet existing
		File f = new File (keyStoreFilename);
		if (mCreate) {
			try {
				// The empty block is intended: a writable or newly created file lets the keystore
				// be created, and only the else case is an error.
				if (f.canWrite() || f.createNewFile()) {
					//file exists and we have write access or we were able to
					//create a new file, so database can be created
				}
				else {
					throw new IOException("Pathname " + keyStoreFilename + " has no create/write access!");
				}
			} catch (IOException ex) {
				throw new IOException("Pathname "  + keyStoreFilename + " has no access!" + ex.getMessage());
			}

			/* configure keystore instance, pass a null stream to create an empty keystore */
			try {
				this.store = KeyStore.getInstance(mPKCS12);
				log.debug("Instantiating new Keystore with Mechanism '" + mPKCS12 + "' using Provider '" + this.store.getProvider().getName() + "'.");
				// Loading a null stream creates an empty keystore in memory; the file is written
				// only when entries are stored.
				this.store.load (null, null);
			}
			catch (GeneralSecurityException ex) {
				String cErrorString = "SoftToken-Exception (Creating keystore) leaving with = " + ex.toString();
				log.error(cErrorString);
				throw new CryptoProviderException(cErrorString);
			}
		}
		else {
			if (f.exists() == false) {
				throw new IOException("Keystore " + keyStoreFilename + " does not exist!");
			}
			if (f.canRead() == false) {
				throw new IOException("Keystore " + keyStoreFilename + " has no read access!");
			}
		}
		
		return needsPinDialog();
	}

	/**
	 * Load keystore from disk
	 * @param pin pin for decryption
	 * @return true on success, false on failure.
	 * @throws SecurityDeviceException if there was an error opening the member store.
	 */
	@Override
	public boolean loadKeystore(String pin) throws SecurityDeviceException {

		// check if keystore is already loaded --------------------
		if (this.store != null) {
			// Once loaded, the store is reused; a given PIN must still open its first key.
			try {
				if (pin != null && this.store.size() > 0) {
					this.store.getKey(this.store.aliases().nextElement(), pin.toCharArray());
				}
			} catch (GeneralSecurityException e) {
				throw new PinIncorrectException("Login failed, incorrect password", e);
			}
			return true;
		}

		// open keystore file,
		File ks_file = new File(keyStoreFilename);
		if (ks_file.exists() == false) {
			log.info("KeyStore does not exist! KeyStore=" + ks_file.getAbsolutePath());
			return false;
		}
		if (ks_file.canRead() == false) {
			log.info("KeyStore has no read access! KeyStore=" + ks_file.getAbsolutePath());
			return false;
		}

		// read keystore file --------------------
		try {
			FileInputStream fis = new FileInputStream(ks_file);
			// available() on a local file stream gives the file length, and a single read fills
			// the buffer with the whole keystore.
			byte[] p12 = new byte[fis.available()];
			fis.read(p12);
			fis.close();
			fis = null;

			// verify the password before loading, if one is given
			if(pin != null && !SoftToken.verify(p12, pin.toCharArray()))
			{
			    throw new PinIncorrectException("Login failed, incorrect password");
			}

			// construct store & load data
			ByteArrayInputStream is = new ByteArrayInputStream(p12);
			this.store = KeyStore.getInstance(SoftToken.mPKCS12);

			log.debug("Instantiating existing Keystore with Mechanism '" + SoftToken.mPKCS12 + "' using Provider '" + this.store.getProvider().getName() + "'.");

			try {
				// A null PIN is passed as an empty password; in that case the pre-check above is
				// skipped.
				this.store.load(is, pin == null ? new char[0] : pin.toCharArray());
			}
			catch (IOException e) {
				is.close();

				// reset to force new load on next call
				this.store = null;

				// check for possible PIN error by the exception message
				String eDecrypt = "failed to decrypt";
				String eIntegrity = "integrity";
				String eInvalidZero = "/ by zero";
				String eInvalidAscii = "not ASCII";
				// Matches both "Padding" and "padding"; it maps to the same PinIncorrectException
				// as any other decrypt failure.
				String eBadPadding = "adding";
				String eSequenceTag = "Sequence tag error";

				String message = e.getMessage();
				if (message == null) {
					throw new InvalidDeviceException("Login failed", e);
				}
				// Integrity and sequence-tag errors are checked first, so a message containing
				// both "integrity" and "failed to decrypt" is reported as a corrupt PSE.
				if (message.indexOf(eIntegrity) != -1 || message.indexOf(eSequenceTag) != -1) {
					throw new PSECorruptException("PSE is corrupt", e);
				}
				else if (message.indexOf(eDecrypt) != -1) {
					if (message.indexOf(eInvalidZero) != -1 || message.indexOf(eInvalidAscii) != -1) {
						throw new PinInvalidException("Login failed", e);
					}
					else if (message.indexOf(eBadPadding) != -1) {
						 throw new PinIncorrectException("Login failed", e);
					}
					throw new PinIncorrectException("Login failed", e);
				}
				else {
					throw new InvalidDeviceException("Login failed", e);
				}
			} // catch (IOException e)
			catch (NoSuchAlgorithmException e) {
				is.close();

				// reset to force new load on next call
				this.store = null;

				throw new CryptoProviderException("Login failed", e);
			}
			catch (CertificateException e) {
				is.close();

				// reset to force new load on next call
				this.store = null;

				throw new CryptoProviderException("Login failed", e);
			}

			is.close();
			is = null;

		} catch (IOException ex) {
			String cErrorString = "SoftToken-Exception (Loading keystore) leaving with = " + ex.getMessage();
			log.error(cErrorString);
			throw new de.norrivia.client.shared.exceptions.InvalidDeviceException(cErrorString);
		} catch (GeneralSecurityException ex) {
			String cErrorString = "SoftToken-Exception (Loading keystore) leaving with = " + ex.getMessage();
			log.error(cErrorString);
			throw new de.norrivia.client.shared.exceptions.InvalidDeviceException(cErrorString);
		}

		/********************************* parse keystore ********************************************/
		try {
			if (log.isTraceEnabled()) {
				for (Enumeration<String> en1 = this.store.aliases(); en1.hasMoreElements();) {
					String keyName1 = en1.nextElement();
					log.trace("Found Alias = " + keyName1);
				}
			}

			// open all entries and get their key info ---------------------------------
			for (Enumeration<String> en = this.store.aliases(); en.hasMoreElements();) {
				String keyName = en.nextElement();
				log.trace("Untersuche Alias: " + keyName);

				// Every alias is cast to a private key entry; a trusted-certificate-only entry
				// would make this cast fail.
				KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) this.store.getEntry(keyName, new KeyStore.PasswordProtection(pin == null ? new char[0] : pin.toCharArray()));

				// check for signature intended key
				if (keyName.equalsIgnoreCase(LABEL_SIG_KEY)) {
					this.mKey1_priv = entry.getPrivateKey();
					this.mKey1_pub = entry.getCertificate().getPublicKey();
					this.mCertChain1 = entry.getCertificateChain();
				}
				else
					// check for encryption intended key
					if (keyName.equalsIgnoreCase(LABEL_ENC_KEY)) {
						this.mKey2_priv = entry.getPrivateKey();
						this.mKey2_pub = entry.getCertificate().getPublicKey();
						this.mCertChain2 = entry.getCertificateChain();
					}
					else
						// check for signature intended key
						if (((X509Certificate)entry.getCertificate()).getKeyUsage() != null && ((X509Certificate)entry.getCertificate()).getKeyUsage()[0] == true /*digitalSignature*/) {
							this.mKey1_priv = entry.getPrivateKey();
							this.mKey1_pub = entry.getCertificate().getPublicKey();
							this.mCertChain1 = entry.getCertificateChain();
						}
						else
							// check for encryption intended key
							if (((X509Certificate)entry.getCertificate()).getKeyUsage() != null && ((X509Certificate)entry.getCertificate()).getKeyUsage()[2] == true /*keyEncipherment*/) {
								this.mKey2_priv = entry.getPrivateKey();
								this.mKey2_pub = entry.getCertificate().getPublicKey();
								this.mCertChain2 = entry.getCertificateChain();
							}
							else {
								log.info("Unbekannter Alias: " + keyName);
							}

				// re-parse the certificate of the alias
				byte[] abCert = this.store.getCertificate(keyName).getEncoded();
				ByteArrayInputStream baisCert = new ByteArrayInputStream(abCert);
				CertificateFactory cf;
				cf = CertificateFactory.getInstance("X.509");
				X509Certificate cert = (X509Certificate)cf.generateCertificate(baisCert);

				// log the key size of the certificate
				int iCertLaenge = Util.getCertKeySize(cert);
				log.trace(keyName + " Länge = " + iCertLaenge);

				if (cert instanceof X509Certificate) {
					// skip CA certificates
					int iBasicConstr = cert.getBasicConstraints();
					// getBasicConstraints returns -1 for end-entity certificates, so any other
					// value marks a CA certificate.
					if (iBasicConstr != -1) {
						continue;
					}
					if (this.store.isKeyEntry(keyName) == false) {
						log.trace("Cert Alias '" + keyName + "' hat keinen zugeordneten Key.");
					}
				}
			}
			// ---------------------------------

			return true;
		} catch (GeneralSecurityException ex) {
			log.error("SoftToken-Exception (Loading keys) leaving with = " + ex.toString(), ex);
			// reset to force new load on next call
			this.store = null;
			return false;
		}
	}

	public static boolean verify(byte[] p12, char[] password) throws PSECorruptException
	{
	    KeyStore ks;
		try
		{
		    ks = KeyStore.getInstance(SoftToken.mPKCS12);

			InputStream is = new ByteArrayInputStream(p12);
			// A wrong password gives false; a file that cannot be read as a keystore is corrupt.
			ks.load(is, password);

			return true;
		} catch (IOException e)
		{
			if (!(e.getCause() instanceof UnrecoverableKeyException)) {
				throw new PSECorruptException("PSE is corrupt", e);
			}
		} catch (Exception e)
		{
		}
		return false;
	}

	/**
	 * Unload keystore (call on shutdown)
	 * Hint: there is no close method, so we only
	 *       set objects to null
	 */
	@Override
    public void release() {
		mKey1_pub = null;
		mKey1_priv = null;
		mCertChain1 = null;

		mKey2_pub = null;
		mKey2_priv = null;
		mCertChain2 = null;

		this.store = null;
	}

	/**
	 * Decrypts cipher data with the encryption keys of the keystore,
	 * using the specified PIN.
	 *
	 * @param cryptedData The cipher data to be decrypted
	 * @param algorithmId the algorithm used for decryption
	 * @param pin User PIN
	 * @return byte[] The decrypted data
	 * @throws SecurityDeviceException .
	 *            Detail handling of exceptions thrown must be done by the
	 *            calling logic.
	 */
	@Override
	public byte[] rsaDecrypt(byte [] cryptedData, AlgorithmID algorithmId, String pin)
			throws SecurityDeviceException {

		if (loadKeystore(pin) == false) {
			throw new CryptoProviderException("SoftToken-Exception: Cannot read data from keystore !");
		}

		byte[] decData = null;
		// Type 1 selects keys whose certificate has keyEncipherment and no digitalSignature.
		Vector<PrivateKey> decKeys = getPrivateKeys(1/*encryption*/, pin);

		// check all available private keys for decryption
		PrivateKey myDecKey;
		// The loop stops at the first key that decrypts without an exception, so with several
		// encryption keys the first usable one wins.
		for (Iterator<PrivateKey> itPrivKeys=decKeys.iterator() ; itPrivKeys.hasNext() && decData == null; ) {

			myDecKey = itPrivKeys.next();

			// decrypt data using JCE intern key
			try {
				Cipher rsa = GenericSecurityDevice.getInitializedCipher(Cipher.DECRYPT_MODE, myDecKey, algorithmId);
				decData = rsa.doFinal(cryptedData);
			} catch (Exception e) {
				log.error("SoftToken-Exception leaving with = " + e.toString(), e);
				// next private key
			}
		}

		//throw exception, if no decrypt was possible
		if (decData == null) {
			String cErrorString = "Decryption of session key failed.";
			log.trace(cErrorString);
			throw new UserInvalidException(cErrorString);
		}

		return decData;
	}

	/**
	 * Generates two new 3072-bit RSA key pairs (signature and encryption).
	 * @param strPin .
	 * @param activationCode not used
	 * @param registrationStepListener optional parameter, may be null
	 * @return always null
	 * @throws SecurityDeviceException .
	 */
	@Override
	protected String generateKeypair(String strPin, String activationCode, RegistrationStepListener registrationStepListener)
			throws SecurityDeviceException {

		KeyPairGenerator asymKeyGen = null;

		log.debug("+++generateKeypair()");

		// Load keystore, if not loaded yet
  		if (loadKeystore(strPin) == false) {
  			throw new CryptoProviderException("SoftToken-Exception: Cannot read data from keystore !");
		}

		// Create KeyPairGenerator object
		try {
			asymKeyGen = KeyPairGenerator.getInstance("RSA");
		} catch (NoSuchAlgorithmException ex) {
			String cErrorString = "SoftToken-Exception leaving with = " + ex.toString();
			log.error(cErrorString);
			throw new CryptoProviderException(cErrorString);
		}

		// Both pairs come from the same 3072-bit generator, which matches getMaxKeySize.
		asymKeyGen.initialize(Constants.RSA_KEY_SIZE_SOFTPSE);
		log.debug("initialization finished");

		// Generate key pairs
		for(int i = 0; i < 2; i++) {
			log.debug("generate key " + i + " with 3072 bit ...");
			if (registrationStepListener != null) {
				RegistrationStepListener.RegistrationStepEvent evt = null;
				if (i == 0)
					evt = RegistrationStepListener.RegistrationStepEvent.GENKEYPAIR_DIGITAL_SIGNATURE ;
				else if (i == 1)
					evt = RegistrationStepListener.RegistrationStepEvent.GENKEYPAIR_KEY_ENCRYPTION;
				if (evt != null)
					registrationStepListener.onStep(evt);
			}
			KeyPair asymKey = asymKeyGen.genKeyPair();
			if (asymKey == null) {
				String cErrorString = "SoftToken-Exception: Couldn't generate key.";
				log.info(cErrorString);
				throw new CryptoProviderException(cErrorString);
			}
			else {
				// keys of pair 1 are signature keys
				if (i == 0) {
					this.mKey1_priv = asymKey.getPrivate();
					this.mKey1_pub = asymKey.getPublic();
				}
				// keys of pair 2 are encryption keys
				else if (i == 1) {
					this.mKey2_priv = asymKey.getPrivate();
					this.mKey2_pub = asymKey.getPublic();
					// The GENKEYPAIR_KEY_ENCRYPTION step is reported both before and after
					// generating the second pair, so listeners see it twice.
					if (registrationStepListener != null)
						registrationStepListener.onStep(RegistrationStepListener.RegistrationStepEvent.GENKEYPAIR_KEY_ENCRYPTION);
				}
				else {
					log.info("SoftToken-Exception: Unknown key ID !");
					throw new CryptoProviderException("SoftToken-Exception: Unknown key ID.");
				}
			}
		}
	    log.debug("---generateKeypair()");

		return null;
	}

	/**
	 * Determines if user credentials are desired or not (e.g. from login dialog)
	 * in case of using a token with a keystore
	 *
	 * @return always iDlg4All
	 * @see NorriviaToken#needsPinDialog()
	 */
	@Override
	public int needsPinDialog() {
		return iDlg4All;
	}

	/**
	 * Gets the status of the user PIN.
	 *
	 * @return an integer representing the status of the user PIN
	 * @throws SecurityDeviceException .
	 */
	@Override
	public int getPinStatus() throws SecurityDeviceException {
        return Constants.PinState.statusNone.getValue();
    }

	/**
	 * Gets the status of the SO PIN.
	 *
	 * @return an integer representing the status of the SO PIN
	 * @throws SecurityDeviceException .
	 */
	@Override
	public int getSoPinStatus() throws SecurityDeviceException {
        return Constants.PinState.statusNone.getValue();
    }

	/**
	 * Get the certificate.
	 * @param iType defines if the signature or the decryption certificate is wanted
	 * @return the certificate with requested usage.
	 * @throws SecurityDeviceException .
	 */
	@Override
	protected X509Certificate getCertificate(int iType) throws SecurityDeviceException {
		X509Certificate cert = null;

		// signature
		if (iType == 0) {
			try {
				// A null chain throws NullPointerException, which is reported as a missing
				// certificate; an empty chain would throw an index error instead.
				cert = (X509Certificate)this.mCertChain1[0];
			}
			catch (NullPointerException e) {
				String cErrorString = "SoftToken-Exception: missing certificate";
				throw new CryptoProviderException(cErrorString);
			}
		}
		else
			// encryption
			if (iType == 1) {
				try {
					cert = (X509Certificate)this.mCertChain2[0];
				}
				catch (NullPointerException e) {
					String cErrorString = "SoftToken-Exception: missing certificate";
					throw new CryptoProviderException(cErrorString);
				}
			}
			else {
				log.info("SoftToken-Exception: Unknown key ID !");
				throw new CryptoProviderException("SoftToken-Exception: Unknown key ID.");
			}


		return cert;
	}


	/**
	 * Gets the maximum supported key size in bits.
	 *
	 * @return the maximum supported key size in bits
	 */
	@Override
	public long getMaxKeySize() {
		return Constants.RSA_KEY_SIZE_SOFTPSE;
	}

	/**
	 * Sign the given data.
	 * @param data		byte array
	 *					- referencePartHash  or
	 *					- signed_inf
	 * @param strPin	pin
	 * @param iType		defines if the signature or the decryption certificate is wanted
	 * @return byte array with signature
	 * @throws SecurityDeviceException .
	 */
	@Override
	public byte[] sign(byte[] data, String strPin, int iType)
			throws SecurityDeviceException {
		log.info("+++sign()");

		byte[] signature = null;

		PrivateKey privKey = null;

		// Load keystore, if not loaded yet
  		if (loadKeystore(strPin) == false) {
  			throw new CryptoProviderException("SoftToken-Exception: Cannot read data from keystore !");
		}

		// get private key
		if (iType%2 == 0) {
			privKey = this.mKey1_priv;
		}
		else if (iType%2 == 1) {
			privKey = this.mKey2_priv;
		}
		else {
			log.info("SoftToken-Exception: Unknown key ID !");
			throw new CryptoProviderException("SoftToken-Exception: Unknown key ID.");
		}

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// The data is PSS-padded with SHA-256 to the key's modulus length, so the raw RSA step
			// below yields a PSS signature.
			byte [] dataToEncrypt = GenericSecurityDevice.padPSS(data,md, (RSAKey)privKey);

			Cipher cipher = Cipher.getInstance("RSA/ECB/NOPADDING");
			// raw RSA operation on the padded data using the private key
			cipher.init(Cipher.DECRYPT_MODE, privKey);
			signature = cipher.doFinal(dataToEncrypt);
		} catch (Exception ex) {
			log.error(ex.toString());
			throw new CryptoProviderException("",ex);
		}

		log.info("---sign()");
		return signature;
	}

	@Override
	protected PublicKey getPublicKey(int iType) throws SecurityDeviceException {
		if (iType == 0)
			return this.mKey1_pub;
		else if (iType == 1)
			return this.mKey2_pub;
		else {
			log.info("SoftToken-Exception: Unknown key ID !");
			throw new CryptoProviderException("SoftToken-Exception: Unknown key ID.");
		}
	}

	/**
	 * Import a PKCS7 reply message to soft token to use the new certificates.
	 *
	 * @param pkcs7Reply PKCS7 reply message in ASN.1 DER format
	 * @param pin user PIN used for authentication
	 * @throws SecurityDeviceException Detail handling of exceptions thrown must be
	 *    done by the calling logic
	 * @throws IOException .
	 */
	@Override
	public void importReply(byte[] pkcs7Reply, String pin) throws SecurityDeviceException, IOException {
		log.debug("+importReply()");

		// Load keystore, if not loaded yet
		if (!loadKeystore(pin)) {
			throw new CryptoProviderException("SoftToken-Exception: Cannot read data from keystore !");
		}
		else {
			File f = new File (keyStoreFilename);
			if (f.exists() == false) {
				throw new IOException ("Keystore " + keyStoreFilename + " does not exist!");
			}

			if (f.canRead() == false) {
				throw new IOException ("Keystore "  + keyStoreFilename + " has no read access!");
			}

			if (f.canWrite() == false) {
				throw new IOException ("Keystore "  + keyStoreFilename + " has no write access!");
			}
		}

		ContentInfo contentInfo = null;

		ASN1[] asn1Objects;

		asn1Objects = super.parseASN1 (pkcs7Reply);

		// we expect that we got two certificates in different objects
		if (asn1Objects.length < 2) {
			String msg = "importReply: missing certificates, incomplete PKCS7 reply ";
			throw new InvalidDeviceException(msg);
		}

		// number of imported certificates
		int importCount = 0;
		for(int iObjNr = 0; iObjNr < asn1Objects.length; iObjNr++)
		{
			ASN1Object pkcs7asn1 = asn1Objects[iObjNr].toASN1Object();
			try {
				contentInfo = new ContentInfo(pkcs7asn1);
			} catch(CMSParsingException e) {
				log.error(e.getMessage());
				throw new InvalidDeviceException("importReply: invalid PKCS7 reply: ", e);
			}
			if (!contentInfo.getContentType().equals(ObjectID.pkcs7_signedData)) {
				throw new InvalidDeviceException("importReply: invalid PKCS7 reply.");
			}

			SignedData signedData = (SignedData)contentInfo.getContent();

			Certificate[] certificates = signedData.getCertificates();

			// store local copy of public keys
			byte[] signatureKey = this.getPublicKey(0).getEncoded();
			byte[] encryptionKey = this.getPublicKey(1).getEncoded();

		    for (int iCertNr=0; iCertNr<certificates.length; iCertNr++) {
		    	Certificate certificate = certificates[iCertNr];
		        byte[] publicKey = certificate.getPublicKey().getEncoded();
		        if (Arrays.equals(publicKey, signatureKey)) {
					// The whole certificate array of the reply is passed on as the chain, not only
					// the matching certificate; that certificate heads it, as the reply's set has
					// no order.
					certificates[iCertNr] = certificates[0];
					certificates[0] = certificate;
					setCertificate(certificates, "", 0, pin);
					++importCount;
					break;
				}
		        else if (Arrays.equals(publicKey, encryptionKey)) {
					certificates[iCertNr] = certificates[0];
					certificates[0] = certificate;
					setCertificate(certificates, "", 1, pin);
					++importCount;
					break;
				}
			}
		}
		// importCount reaches 2 only if the replies matched two keys, though two replies for the
		// same key would also count as 2.
		if (importCount < 2) {
			String msg = "importReply: certificates in PKCS7 reply do not match keystore content. ";
			throw new InvalidDeviceException(msg);
		}

		log.debug("-importReply()");
	}

	/**
	 * Check if one cert contains a specifically public key
	 *
	 * @param certificates certificate array
	 * @param iType target key type
	 * @return true, if public key is in on of the certificates
	 */
	private boolean isPubKey_in_Cert(Certificate[] certificates, int iType) {
		PublicKey pubKey1 = null;
		PublicKey pubKey2 = null;

		Certificate cert = null;

		if (iType == 0)
			pubKey1 = this.mKey1_pub;
		else if (iType == 1)
			pubKey1 = this.mKey2_pub;
		else {
			String cErrorString = "SoftToken-Exception: Unknown key ID !";
			log.info(cErrorString);
			return false;
		}

		// compare with all given certificates
		for(int i=0; i < certificates.length; i++) {
			cert = certificates[i];

			// Null entries in the array are skipped; pubKey1 must be set, or getEncoded throws.
			if (cert != null) {
				pubKey2 = cert.getPublicKey();

				// compare public key of certificate with given public key
				byte[] array1 = pubKey1.getEncoded();
				byte[] array2 = pubKey2.getEncoded();

			    if (Arrays.equals(array1, array2)) {
			    	return true;
			    }
		    }
		}

		return false;
	}


	/**
	 * Set certificate chain in soft token.
	 *
	 * @param certificates certificate chain
	 * @param KeySizeExt suffix appended to the key alias
	 * @param iType target key type
	 * @param pin user PIN
	 *
	 * @throws SecurityDeviceException .
	 */
	@Override
	protected void setCertificate(Certificate[] certificates, String KeySizeExt, int iType, String pin) throws SecurityDeviceException {
		log.debug("+++setCertificate()");

		if (checkPin(pin) == false) {
			throw new PinInvalidException("setCertificate failed");
		}

		X509Certificate cert = null;

		// Load keystore, if not loaded yet
		if (loadKeystore(pin) == false) {
			throw new CryptoProviderException("SoftToken-Exception: Cannot read data from keystore !");
		}

		if (isPubKey_in_Cert(certificates, iType) == false) {
			log.info("SoftToken-Exception: Wrong certificates !");
			throw new CryptoProviderException("SoftToken-Exception: Wrong certificates.");
		}

		if (iType == 0) {
			// store certificate chain
			this.mCertChain1 = certificates;

			// store public key
			cert = (X509Certificate)this.mCertChain1[0];
			this.mKey1_pub = cert.getPublicKey();
		}
		else if (iType == 1) {
			// store certificate chain
			this.mCertChain2 = certificates;

			// store public key
			cert = (X509Certificate)this.mCertChain2[0];
			this.mKey2_pub = cert.getPublicKey();
		}
		else {
			log.info("SoftToken-Exception: Unknown key ID !");
			throw new CryptoProviderException("SoftToken-Exception: Unknown key ID.");
		}

		// keystore writing
		if (certificates.length > 0) {

			try {
				Thread.sleep(SleepOneTick);
			} catch (InterruptedException e) {
				log.debug(e.getMessage());
			}

			try
			{
				if (iType == 0) {
					log.debug("   store.setKeyEntry(" + LABEL_SIG_KEY + KeySizeExt + ")");
					// KeySizeExt is appended to the alias, so a non-empty suffix writes a new
					// entry next to the fixed-label one.
					this.store.setKeyEntry(LABEL_SIG_KEY + KeySizeExt, this.mKey1_priv, pin.toCharArray(), this.mCertChain1);
				}
				else if (iType == 1) {
					log.debug("   store.setKeyEntry(" + LABEL_ENC_KEY + KeySizeExt + ")");
					this.store.setKeyEntry(LABEL_ENC_KEY + KeySizeExt, this.mKey2_priv, pin.toCharArray(), this.mCertChain2);
				}
			} catch (Exception ex) {
				String cErrorString = "SoftToken-Exception (Saving key data in keystore) leaving with = " + ex.toString();
				log.error(cErrorString);
				throw new CryptoProviderException(cErrorString, ex);
			}

			log.debug("   store.store(" + this.keyStoreFilename + ")");
			try (FileOutputStream fOut = new FileOutputStream(this.keyStoreFilename)) {
				this.store.store(fOut, pin.toCharArray());
				fOut.flush();
			} catch (Exception ex) {
				String cErrorString = "SoftToken-Exception (Saving keystore) leaving with = " + ex.toString();
				log.error(cErrorString);
				throw new CryptoProviderException(cErrorString);
			}
		}

	    log.debug("---setCertificate()");
	}

	/**
	 * Checks that the PIN contains only printable ASCII characters.
	 * @param pin .
	 * @return true if the syntax is valid
	 * @throws SecurityDeviceException .
	 */
	protected boolean checkPin(String pin) throws SecurityDeviceException {
		boolean bCheck;
        // The character class [ -~] covers printable ASCII from space (0x20) to tilde (0x7E); an
        // empty PIN matches, and a null PIN throws NullPointerException.
        bCheck=pin.matches("[ -~]*");
		return bCheck;
	}

	/**
	 * Get all private keys of given usage
	 * @param iKeyType Indicates for which purpose (signing, decrypting ...) the key will be used
	 * @param pin user PIN
	 * @return Vector of private keys, null if no keystore is loaded
	 * @throws SecurityDeviceException
	 */
	protected Vector<PrivateKey> getPrivateKeys(int iKeyType, String pin) throws SecurityDeviceException {
		log.trace("+getPrivateKeys()");

		Vector<PrivateKey> vecPrivKeys = new Vector<PrivateKey>();
		PrivateKey PrivKey = null;

		// no keystore loaded
		if (store == null) {
			// The documented null return happens only when no store is loaded; callers that load
			// first never see it.
			return null;
		}

		try {
			String useAlias = null;
			for (Enumeration<String> en = this.store.aliases(); en.hasMoreElements();) {
				String keyName = en.nextElement();

				// re-parse the certificate of the alias
				byte[] abCert = this.store.getCertificate(keyName).getEncoded();
				ByteArrayInputStream baisCert = new ByteArrayInputStream(abCert);
				CertificateFactory cf;
				cf = CertificateFactory.getInstance("X.509");
				Certificate cert = cf.generateCertificate(baisCert);

				// log the key size of the certificate
				int iCertLaenge = Util.getCertKeySize(cert);
				log.debug(keyName + " Länge = " + iCertLaenge);

				if (cert instanceof X509Certificate) {
					X509Certificate certx509 = (X509Certificate)cert;

					// skip CA certificates
					int iBasicConstr = certx509.getBasicConstraints();
					if (iBasicConstr != -1) {
						continue;
					}

					// check key usage ------------------------------
					boolean[] ku = certx509.getKeyUsage();
					 // no info ?
					if (ku == null) {
						continue;
					}

					PrivKey = null;
					useAlias = null;

					// Signature keys need digitalSignature or nonRepudiation and no
					// keyEncipherment; encryption keys need keyEncipherment and no
					// digitalSignature, so a certificate with both bits 0 and 2 is never chosen.
					if ((ku[0] == true || ku[1] == true) && ku[2] == false && iKeyType == 0) {
						useAlias = keyName;
					}

					if (ku[2] == true && ku[0] == false && iKeyType == 1) {
						useAlias = keyName;
					}

					if (useAlias != null) {
						PrivKey = (PrivateKey)this.store.getKey(useAlias, pin.toCharArray());
						if (PrivKey == null) {
							log.error("Requested private key '" + keyName + "' was not found in keystore");
						} else {
							vecPrivKeys.add(PrivKey);
						}
					}
				} // if (cert instanceof X509Certificate)
			} // for (Enumeration<String> en = this.store.aliases(); en.hasMoreElements();) {

			// An empty result is turned into an exception, so a non-null return always holds at
			// least one key.
			if (vecPrivKeys.size() == 0) {
				//throw exception, if no matching key was found
				String msg = "Requested private key was not found in keystore";
				throw new InvalidDeviceException(msg);
			}
		} // try
		catch (GeneralSecurityException ex) {
			String cErrorString = "SoftToken: " + "getPrivateKeys() leaving with = " + ex.getMessage();
			log.error(cErrorString);
			throw new de.norrivia.client.shared.exceptions.InvalidDeviceException("Requested private key was not found in keystore");
		}

		log.trace("-getPrivateKeys()");

		return vecPrivKeys;
	}

	/**
	 * registerNorriviaMemberNpaDelegate verifies the PIN, loads the keystore if necessary,
	 * creates the PKCS#10 requests with a random ID number and creates the
	 * RegistrationInfo object from them.
	 * @param pin the PIN
	 * @param registrationStepListener optional parameter, may be null
	 * @return the RegistrationInfo object
	 * @throws SecurityDeviceException .
	 */
	@Override
	public RegistrationInfo registerNorriviaMemberNpaDelegate(String pin,
			RegistrationStepListener registrationStepListener)
			throws SecurityDeviceException {

		log.info("registerNorriviaMember()");
		log.debug("Thread: " + Thread.currentThread());

		if (checkPin(pin) == false) {
			throw new PinInvalidException("registerNorriviaMember failed");
		}

		/*
		 * In case of missing keystore, load it
		 */
		if (loadKeystore(pin) == false) {
			throw new CryptoProviderException("SoftToken-Exception: Cannot read data from keystore " + this.keyStoreFilename);
		}

		byte[] out = registerNorriviaMemberIdNr(pin, registrationStepListener);

		// create RegistrationInfo object based on the requests
		RegistrationInfo regInfo = new RegistrationInfo(out);

		return regInfo;
	}

	/**
	 * Generates the key pairs if they are missing or a new keystore is created, creates
	 * self-signed certificates with a random ID Number and builds a PKCS#10 request for
	 * each key. The ID Number is written to the CN and uniqueIdentifier.<br />
	 * @param pin .
	 * @param registrationStepListener optional parameter, may be null
	 * @return Der blobs without any encoding.
	 * @throws SecurityDeviceException .
	 */
	private byte[] registerNorriviaMemberIdNr(String pin, RegistrationStepListener registrationStepListener) throws SecurityDeviceException {

		/********************************************/
		/* Generate Keys if keys are not available */
		/********************************************/
		ByteArrayOutputStream os = new ByteArrayOutputStream ( );

		boolean bKeyMissing = true;
		boolean bCertMissing = true;

		/**
		 * Keys and certificates
		 */
		SecurityDeviceException sex = null;
		String msg = null;

		// With an existing keystore, keys and certificates count as present only if both indexes 0
		// and 1 return non-null without an exception.
		if (mCreate == false) {
			// check existence of keys of old keystore
			int iKey;
			for(iKey = 0; iKey < 2; iKey++) {
				try {
					// The check stops at the first missing key, so iKey is 2 only when both keys
					// exist.
					if (getPublicKey(iKey) == null) {
						break;
					}
				}
				catch (Exception e) {
					break;
				}
			}
			if (iKey == 2) {
				bKeyMissing = false;
			}

			// check existence of certs of old keystore
			for(iKey = 0; iKey < 2; iKey++) {
				try {
					if (getCertificate(iKey) == null) {
						break;
					}
				}
				catch (Exception e) {
					break;
				}
			}
			if (iKey == 2) {
				bCertMissing = false;
			}
		}

		//create random ID Number
		String idNumber = createRandomIdNr();


		// Both branches create self-signed certificates for the same fresh ID number; keys are
		// regenerated only when missing or when a new keystore is created.
		if (!bKeyMissing && !bCertMissing && !mCreate) {
			if (registrationStepListener != null) {
				registrationStepListener.onStep(RegistrationStepListener.RegistrationStepEvent.GENERATE_PKCS10_REQUESTS);
			}

			for(int iKey = 0; iKey < 2; iKey++) {
				generateSelfsignedCertificate(idNumber, pin, iKey);
			}
		}
		else {
			if (bKeyMissing || mCreate)
				generateKeypair(pin, null, registrationStepListener);

			if (registrationStepListener != null) {
				registrationStepListener.onStep(RegistrationStepListener.RegistrationStepEvent.GENERATE_PKCS10_REQUESTS);
			}

			for(int iKey = 0; iKey < 2; iKey++) {
				generateSelfsignedCertificate(idNumber, pin, iKey);
			}
		}

		try {
			for(int iKey = 0; iKey < 2; iKey++) {
				//
				// build subject
				//

				Name subject = new Name();

				// add ID Numer as unique identifier
				Attribute attribute = new Attribute(ObjectID.uniqueIdentifier,
						new ASN1Object[] { new BIT_STRING(idNumber.getBytes()) });

				//  add ID Number as Common Name
				PublicKey publicKey = getPublicKey(iKey);
				log.debug("commonName: '" + idNumber + "'");
				log.debug(Util.toString(idNumber.getBytes()));
				subject.addRDN(ObjectID.commonName, idNumber);
				// build key usage bits
				/*
				keyUsageValue	
				bit  0 == digitalSignature
				bit  1 == nonRepudiation
				bit  2 == keyEncipherment
				bit  3 == dataEncipherment
				bit  4 == keyAgreement
				bit  5 == keyCertSign
				bit  6 == cRLSign
				bit  7 == encipherOnly
				bit  8 == decipherOnly
				 */
				KeyUsage ext = new KeyUsage(iKey == 0 ? 1 :
											iKey == 1 ? 4 :
														5);

				// adds KeyUsageExtension to PKCS10Request
				ExtensionRequest extensionRequest = new ExtensionRequest();
				extensionRequest.addExtension(ext);
                Attribute attribute1 = new Attribute(extensionRequest);

				//
				// build PKCS#10 request
				//
				CertificateRequest certificateRequest = new CertificateRequest(publicKey, subject);
				certificateRequest.addAttribute(attribute);
				certificateRequest.addAttribute(attribute1);

				//sign PKCS#10 request using predefined private key
				byte [] tbs = certificateRequest.getCertificateRequestInfo();
				log.debug("tbs:");
				log.debug(Util.toString(tbs));
				// Each request is signed with the private key of its own index, so key 1's request
				// is signed with the encryption key.
				byte[] signatureValue = sign(tbs, pin, iKey);
				log.debug("signature:");
				log.debug(Util.toString(signatureValue));

				certificateRequest.setSignature(RSA_SIG_ALGORITHM, signatureValue);

				byte [] outBytes = certificateRequest.toByteArray ();
				// The requests are concatenated as raw DER, signature request first.
				os.write (outBytes, 0, outBytes.length);
			}
		} catch (GeneralSecurityException e) {
			msg = "registerNorriviaMemberIdNr: " + e.getMessage();
			sex = new CryptoProviderException (msg, e);
		} catch (PKCSException e) {
			msg = "registerNorriviaMemberIdNr: " + e.getMessage();
			sex = new InvalidDeviceException (msg, e);
		} catch (CodingException e) {
			msg = "registerNorriviaMemberIdNr: " + e.getMessage();
			sex = new InvalidDeviceException (msg, e);
		} catch (CryptoProviderException e) {
			msg = "registerNorriviaMemberIdNr: " + e.getMessage ();
			sex = e;
		} catch (SecurityDeviceException e) {
			msg = "registerNorriviaMemberIdNr: " + e.getMessage ();
			sex = e;
		}

	    // All caught errors are rethrown after logging, so the concatenated bytes are only
	    // returned when both requests were built.
	    if (sex != null) {
			log.error (msg);
	        throw sex;
	    }

	    return os.toByteArray ();
   	}

	/**
	 * ResetToken
	 * Always return true
	 */
	@Override
    public boolean resetToken() {
		return true;
	}

	/**
	 * @return .
	 */
	public KeyStore getStore() {
		return store;
	}

	/**
	 * @return .
	 */
	public PublicKey getKey1Pub() {
		return mKey1_pub;
	}

	/**
	 * @param key1Pub .
	 */
	public void setKey1Pub(PublicKey key1Pub) {
		this.mKey1_pub = key1Pub;
	}

	/**
	 * @return .
	 */
	public PrivateKey getKey1Priv() {
		return mKey1_priv;
	}

	/**
	 * @param key1Priv .
	 */
	public void setKey1Priv(PrivateKey key1Priv) {
		this.mKey1_priv = key1Priv;
	}

	/**
	 * @return .
	 */
	public PublicKey getKey2Pub() {
		return mKey2_pub;
	}

	/**
	 * @param key2Pub .
	 */
	public void setKey2Pub(PublicKey key2Pub) {
		this.mKey2_pub = key2Pub;
	}

	/**
	 * @return .
	 */
	public PrivateKey getKey2Priv() {
		return mKey2_priv;
	}

	/**
	 * @param key2Priv .
	 */
	public void setKey2Priv(PrivateKey key2Priv) {
		this.mKey2_priv = key2Priv;
	}


	/**
	 * @return .
	 */
	protected String getKeyStoreFilename() {
		return keyStoreFilename;
	}

	/**
	 * @param keyStoreFilename .
	 */
	protected void setKeyStoreFilename(String keyStoreFilename) {
		this.keyStoreFilename = keyStoreFilename;
	}
}
