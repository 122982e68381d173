package de.norrivia.client.shared;

import com.tellanor.helper.AuthenticatedDataContentInfo;
import com.tellanor.provider.RSACipherProviderOAEP;

import de.norrivia.client.shared.exceptions.CryptoProviderException;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.ContentInfo;
import iaik.cms.EnvelopedData;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.NewSecurityProvider;
import iaik.cms.RecipientInfo;
import iaik.cms.SecurityProvider;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static cryptographic helpers: activation code MAC, registration data,
 * CMS encryption and RSA padding schemes.
 */
public class GenericSecurityDevice {

	/** $Id$ */
	public static final String VERSION = "$Id$";

	/**
	 * These two identifiers are public constants for callers; this class does not read them.
	 */
	public static final ObjectID OID_TOKEN_BINDING_CHALLENGE = new ObjectID(
			"2.16.276.1.9.2.6");
	public static final ObjectID OID_TOKEN_BINDING_VERIFIER = new ObjectID(
			"2.16.276.1.9.2.7");

	/**
	 * logger
	 */
	private static Logger log = LoggerFactory
			.getLogger(GenericSecurityDevice.class);

	/**
	 * Generate mac
	 * 
	 * @param dataToMac
	 *            to mac
	 * @param activationCode
	 *            the activation code
	 * @return mac
	 * @throws CryptoProviderException
	 *             mac generation not possible
	 */
	public static byte[] generateMac(final byte[] dataToMac,
			final String activationCode) throws CryptoProviderException {
		// dataToMac is zero-padded to a multiple of Constants.DES_BLOCKSIZE before encryption.
		byte[] bytesToMac = Util.doZeroPadding(dataToMac, Constants.DES_BLOCKSIZE);
		// The key is derived outside the try, so a malformed activation code surfaces as an
		// unchecked InvalidParameterException, not as CryptoProviderException.
		Key key = generateKeyFromActivationCode(activationCode);
		// The IV is the fixed Constants.NULLIV8, so the same data and activation code always give
		// the same MAC.
		IvParameterSpec ivSpec = new IvParameterSpec(Constants.NULLIV8);
		Cipher cipher = null;
		byte[] ciphertext;
		try {
			cipher = Cipher.getInstance(Constants.DES_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
			ciphertext = null;
		} catch (InvalidAlgorithmParameterException e) {
			throw new CryptoProviderException(e);
		} catch (NoSuchPaddingException e) {
			throw new CryptoProviderException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoProviderException(e);
		} catch (InvalidKeyException e) {
			throw new CryptoProviderException(e);
		}
		try {
			ciphertext = cipher.doFinal(bytesToMac);
		} catch (IllegalBlockSizeException e) {
			throw new CryptoProviderException(e);
		} catch (BadPaddingException e) {
			throw new CryptoProviderException(e);
		}
		// The MAC is the last Constants.MAC_LENGTH bytes of the ciphertext.
		byte[] retMac = new byte[Constants.MAC_LENGTH];
		System.arraycopy(ciphertext, ciphertext.length - Constants.MAC_LENGTH, retMac, 0, Constants.MAC_LENGTH);
		log.debug("Mac: " + Util.toString(retMac));
		return retMac;

	}

	/**
	 * Generate an authenticated data and the corresponding der encoding
	 * 
	 * @param dataToMac
	 *            to mac
	 * @param activationCode
	 *            the activation code
	 * @param activationId
	 *            the activation id
	 * @return the DER encoded data
	 * @throws NoSuchAlgorithmException
	 *             -
	 * @throws InvalidAlgorithmParameterException
	 *             -
	 * @throws InvalidParameterSpecException
	 *             -
	 * @throws CodingException
	 *             -
	 * @throws CMSException
	 *             -
	 */
	public static byte[] generateCMSAuthenticatedData(final byte[] dataToMac,
			final String activationCode, final String activationId)
			throws NoSuchAlgorithmException,
			InvalidAlgorithmParameterException, InvalidParameterSpecException,
			CodingException, CMSException {
		AuthenticatedDataContentInfo adci = new AuthenticatedDataContentInfo(
				dataToMac, activationCode, activationId);
		return adci.getDerEncodedContentInfo();
	}

	/**
	 * Create registration data for the
	 * scheme-independence-token-binding-registration.
	 * The registration data contains both CertificationRequests.
	 * 
	 * @param reqs
	 *            - the two ceritifcation requests
	 * @return the registration data
	 * @throws CodingException
	 *             -
	 */
	public static byte[] createRegData(final CertificateRequest[] reqs)
			throws CodingException {
		// Exactly two requests are required; any other count throws an unchecked RuntimeException
		// before anything is encoded.
		if (reqs.length != 2) {
			throw new RuntimeException("Invalid count of certificate requests");
		}
		ASN1Object[] choice = new ASN1Object[2];
		// Each request is decoded back into an ASN1Object, so it is embedded as a DER component
		// rather than as an opaque byte string.
		choice[0] = DerCoder.decode(reqs[0].toByteArray());
		choice[1] = DerCoder.decode(reqs[1].toByteArray());
		return createRegData(choice);
	}

	/** create the binary registration data */
	private static byte[] createRegData(final ASN1Object[] choice) {
		// Component order follows the array: choice[0] first, then choice[1].
		SEQUENCE regInfo = new SEQUENCE();
		regInfo.addComponent(choice[0]);
		regInfo.addComponent(choice[1]);
		return DerCoder.encode(regInfo);
	}

	/**
	 * Generate Activationcode from byte array
	 * 
	 * @param keyBytes
	 *            key bytes
	 * @return activation code
	 * @throws InvalidParameterException
	 *             invalid parameter
	 */
	protected static String generateActivationCodeFromKeyBytes(
			final byte[] keyBytes) throws InvalidParameterException {
		String activationCode = "000000000000";
		// Signum 1 reads keyBytes as unsigned, so a leading byte of 0x80 or more does not give a
		// negative number.
		BigInteger bi = new BigInteger(1, keyBytes);
		// Base 34 uses the digits 0-9 and A-X, which leaves Y and Z free to stand in for 0 and O
		// below.
		String code = bi.toString(34).toUpperCase();
		// Left-pads with zeros to 12 characters. keyBytes must give at most 12 base-34 digits, or
		// substring throws.
		activationCode = activationCode.substring(0, 12 - code.length())
				+ code;
		// Output never contains 0 or O. generateKeyFromActivationCode rejects both and reverses
		// these two replacements.
		activationCode = activationCode.replace('0', 'Y');
		activationCode = activationCode.replace('O', 'Z');
		StringBuffer sb = new StringBuffer(activationCode);
		// Inserts at 4 and then at 9, giving the form XXXX-XXXX-XXXX.
		for (int i = 4; i <= 11; i += 5) {
			sb.insert(i, "-");
		}
		return sb.toString();
	}

	/**
	 * Generate key from activation code string
	 * 
	 * @param actCode
	 *            the activation code as String
	 * @return the generated key
	 */
	private static Key generateKeyFromActivationCode(final String actCode)
			throws InvalidParameterException {
		// Hyphens are removed and case is folded, so "abcd-efgh-ijkl" and "ABCDEFGHIJKL" give the
		// same key.
		String activationCode = actCode.replaceAll("-", "");
		activationCode = activationCode.toUpperCase();
		// Exactly 12 characters must remain once hyphens are removed.
		if (activationCode.length() != 12) {
			throw new InvalidParameterException("Invalid length of activation code");
		}
		// Codes from generateActivationCodeFromKeyBytes never contain 0 or O, so either character
		// is rejected.
		if (activationCode.indexOf("0") != -1
				|| activationCode.indexOf("O") != -1) {
			throw new InvalidParameterException("Invalid character in activation code");
		}
		activationCode = activationCode.replace('Y', '0');
		activationCode = activationCode.replace('Z', 'O');
		// Twelve base-34 digits stay below 34^12 (about 2.4e18), which is under 2^62, so
		// toByteArray returns at most 8 bytes.
		BigInteger bi = new BigInteger(activationCode, 34);
		byte[] b = bi.toByteArray();
		// ab holds 7 bytes (56 bits). A shorter value is right-aligned behind leading zeros.
		byte[] ab = new byte[] { 0, 0, 0, 0, 0, 0, 0 };
		if (b.length < 8) {
			System.arraycopy(b, 0, ab, 7 - b.length, b.length);
		} else {
			// For an 8-byte array the first byte is skipped and the low 7 bytes are kept.
			System.arraycopy(b, b.length - 8 + 1, ab, 0, b.length - 1);
		}
		// The 7 bytes go through Util.addParity before being used as a "DES" key.
		return new SecretKeySpec(Util.addParity(ab), "DES");
	}

	/**
	 * Generate an PBE Key object from a string.
	 * 
	 * @param actCode
	 *            the pin / activation code
	 * @return the generated PBEKey.
	 * @throws NoSuchAlgorithmException
	 *             bad algorithm
	 * @throws InvalidKeySpecException
	 *             bad parameter
	 */
	protected static PBEKey generatePBEKeyFromActivationCode(
			final String actCode) throws NoSuchAlgorithmException,
			InvalidKeySpecException {
		// A fresh random salt is drawn on every call, so the same code gives a different key each
		// time. The salt can only be read back from the returned PBEKey.
		byte[] salt = new byte[Constants.SALT_LENGTH];
		SecureRandom.getInstance("SHA1PRNG").nextBytes(salt);
		SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");		
		// PBEKeySpec takes the key length in bits, hence Constants.HMAC_KEYSIZE * 8.
		KeySpec ks = new PBEKeySpec(actCode.toCharArray(), salt, Constants.ITERATION_COUNT, Constants.HMAC_KEYSIZE * 8);
		return (PBEKey) f.generateSecret(ks);
	}

	/**
	 * Get the size of the result of a RSA encryption.
	 * 
	 * @param cert
	 *            - the certificate (of the corresponding PrivateKey)
	 * @return the size of the encrypted data
	 */
	protected static int getByteLength(final X509Certificate cert) {
		BigInteger modulus = ((RSAPublicKey) cert.getPublicKey())
				.getModulus();
		int i = modulus.bitLength();
		// Ceiling of bitLength / 8: a 2048-bit modulus gives 256, and a 2047-bit one also gives
		// 256.
		return (i + 7) >> 3;
	}

	/**
	 * Generate an {@link Cipher} with the corresponding parameters and mode.
	 * 
	 * @param decryptMode
	 *            the mode to init the device in
	 * @param myDecKey
	 *            the key to decrypt with / to encrypt for
	 * @param algId
	 *            - {@link AlgorithmID} object from encryption info.
	 *            Must be rsaesOAEP or rsaEncryption
	 * @return the initialized {@link Cipher}
	 * @throws CryptoProviderException
	 *             -
	 */
	protected static Cipher getInitializedCipher(final int decryptMode,
			final PrivateKey myDecKey, final AlgorithmID algId)
			throws CryptoProviderException {
		// decryptMode goes straight to Cipher.init, so any Cipher mode is accepted.
		try {
			Cipher rsaCipher = null;
			ObjectID oid = algId.getAlgorithm();
			// Without parameters, OAEP takes its defaults: SHA-1 and MGF1 with SHA-1.
			String cipherAlg = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
			AlgorithmParameters params = null;
			if (algId.hasParameters()) {
				params = algId.getAlgorithmParameters("OAEP");
				OAEPParameterSpec spec = params
						.getParameterSpec(OAEPParameterSpec.class);
				// For example, a SHA-256 spec gives "RSA/ECB/OAEPWithSHA-256AndMGF1Padding".
				// params still go to init and carry the full OAEP spec.
				cipherAlg = "RSA/ECB/OAEPWith" + spec.getDigestAlgorithm()
						+ "AndMGF1Padding";
			}
			// 1.2.840.113549.1.1.1 is rsaEncryption (PKCS#1 v1.5); this path passes no parameters
			// to init.
			if (oid.getID().equals("1.2.840.113549.1.1.1")) {
				rsaCipher = Cipher.getInstance(Constants.RSA_ALGORITHM);
				rsaCipher.init(decryptMode, myDecKey);
			} else if (oid.getID().equals("1.2.840.113549.1.1.7")) {
				// This is the rsaesOAEP path (1.2.840.113549.1.1.7).
				rsaCipher = Cipher.getInstance(cipherAlg);
				rsaCipher.init(decryptMode, myDecKey, params);
			} else {
				throw new CryptoProviderException("Not supported " + algId);
			}
			return rsaCipher;
		} catch (GeneralSecurityException e) {
			// Every JCA failure, including unreadable OAEP parameters, becomes a
			// CryptoProviderException.
			throw new CryptoProviderException(e);
		}
	}

	/**
	 * Encrypt an message for the given certificates
	 * 
	 * @param clearData
	 *            the cleartext to encrypt
	 * @param certs
	 *            the list of the recipents
	 * @param recipentAlgId
	 *            {@link AlgorithmID} for the recipents
	 * @return the PKCS#7 of the encryted data
	 * @throws GeneralSecurityException
	 *             security problem
	 */
	public static byte[] encrypt(final byte[] clearData,
			final X509Certificate[] certs, final AlgorithmID recipentAlgId)
			throws GeneralSecurityException {
		// Cloned on every call, so the EnvelopedData that receives it cannot modify the shared
		// Constants.CMS_ENC_ALGORITHM.
		return encrypt(clearData, certs, recipentAlgId,
				(AlgorithmID) Constants.CMS_ENC_ALGORITHM.clone());
	}

	/**
	 * Encrypt an message for the given certificates
	 * 
	 * @param clearData
	 *            the cleartext to encrypt
	 * @param certs
	 *            the list of the recipents
	 * @param recipentAlgId
	 *            {@link AlgorithmID} for the recipents
	 * @param symEncAlgId
	 *            {@link AlgorithmID} for the symetric encryption
	 * @return the PKCS#7 of the encryted data
	 * @throws GeneralSecurityException
	 *             security problem
	 */
	public static byte[] encrypt(final byte[] clearData,
			final X509Certificate[] certs, final AlgorithmID recipentAlgId,
			final AlgorithmID symEncAlgId) throws GeneralSecurityException {
		log.info("encrypt()");
		log.debug("AlgorithmID: {}", symEncAlgId);
		log.debug("Thread: {}", Thread.currentThread());
		try {
			// Content encryption goes through the JCA provider named "BC".
			SecurityProvider secProvider = new NewSecurityProvider("BC");
			log.info("Encrypting using algorithm: " + symEncAlgId);
			EnvelopedData enveloped_data = new EnvelopedData(
					ObjectID.cms_data, clearData, symEncAlgId, -1, secProvider);
			RecipientInfo[] recipients = createRecipients(certs, recipentAlgId);
			enveloped_data.setRecipientInfos(recipients);
			ContentInfo ci = new ContentInfo(enveloped_data);
			return ci.toByteArray();
		} catch (CMSException e) {
			log.error("encrypt(byte[], X509Certificate)", e);
			throw new GeneralSecurityException(e.getMessage());
		}
	}

	/** create the recipient set for cms */
	private static RecipientInfo[] createRecipients(
			final X509Certificate[] certs, final AlgorithmID algId)
			throws CertificateEncodingException, CertificateException,
			X509ExtensionException {
		// Replaces the process-wide IAIK CMS SecurityProvider and is not reset here, so it stays
		// in force for all later CMS operations in the JVM.
		if (AlgorithmID.rsaesOAEP.equals(algId)) {
			SecurityProvider.setSecurityProvider(new RSACipherProviderOAEP());
		}
		List<RecipientInfo> recs = new ArrayList<RecipientInfo>();
		for (X509Certificate cert : certs) {
			// The certificate is re-encoded into an iaik.x509.X509Certificate, the type
			// KeyTransRecipientInfo takes.
			iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(
					cert.getEncoded());
			// Each recipient gets its own AlgorithmID clone.
			recs
					.add(new KeyTransRecipientInfo(iaikCert,
							(AlgorithmID) algId.clone()));
			// additional recipient by subject key identifier, if present
			if (iaikCert.getExtension(SubjectKeyIdentifier.oid) != null) {
				// A certificate with this extension yields two entries, so n certificates give
				// between n and 2n recipients. An empty certs array gives an empty result.
				recs.add(new KeyTransRecipientInfo(iaikCert, 1,
						(AlgorithmID) algId.clone()));
			}

		}
		RecipientInfo[] recipients = new RecipientInfo[recs.size()];
		int i = 0;
		for (RecipientInfo ri : recs) {
			recipients[i++] = ri;
		}
		return recipients;
	}

	/**
	 * Pad Message using Padding Scheme RSA OAEP MGF1 and the default
	 * MessageDigest SecureRandom is used
	 */
	protected static byte[] padOAEP(final MessageDigest mgfMd,
			final int modulusLen, final byte[] lHash, final byte[] clearData)
			throws BadPaddingException, NoSuchAlgorithmException {
		// EME-OAEP of PKCS#1. lHash is the label hash from the caller; mgfMd only drives MGF1. The
		// result is always modulusLen bytes long.
		int mLen = clearData.length;
		int hLen = lHash.length;
		// For example, modulusLen 256 with a 20-byte lHash allows at most 214 bytes of clearData.
		int maxLen = modulusLen - 2 * hLen - 2;
		if (mLen > maxLen) {
			throw new BadPaddingException("Cleardata too large");
		}
		// DB = lHash || PS || 0x01 || M. With the numbers above it is 235 bytes, and PS is the
		// zeros left by array creation.
		int dbLen = modulusLen - hLen - 1;
		byte[] dataBlock = new byte[dbLen];
		System.arraycopy(lHash, 0, dataBlock, 0, hLen);
		// Calculate PS and add marker byte 0x01
		System.arraycopy(new byte[] { 0x01 }, 0, dataBlock, dbLen - mLen - 1,
				1);
		// add clear data
		System.arraycopy(clearData, 0, dataBlock, dbLen - mLen, mLen);
		// generate the seed
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		byte[] mgfSeed = new byte[hLen];
		random.nextBytes(mgfSeed);
		byte[] maskedDB = copyOf(dataBlock, dbLen);
		// DB is masked with MGF1(seed) first. The seed is then masked with MGF1(maskedDB), so this
		// order must hold.
		maskAndXor(mgfMd, mgfSeed, 0, hLen, maskedDB, 0, dbLen);
		byte[] maskedSeed = copyOf(mgfSeed, hLen);
		maskAndXor(mgfMd, maskedDB, 0, dbLen, maskedSeed, 0, hLen);
		// Prepend with zero octet (at high order)
		byte[] encodedMessage = new byte[modulusLen];
		// Byte 0 stays 0x00 from array creation. The layout is 0x00 || maskedSeed || maskedDB.
		System.arraycopy(maskedSeed, 0, encodedMessage, 1, hLen);
		System.arraycopy(maskedDB, 0, encodedMessage, hLen + 1, dbLen);
		return encodedMessage;
	}

	/**
	 * Unpad RSA/ECB/OAEPWithMGF1 padding without external ASN1 support.
	 * 
	 * @param paddedData
	 *            to unpad
	 * @param algId
	 *            - {@link AlgorithmID} object from encryption info
	 * @return unpadd data
	 * @throws CryptoProviderException
	 *             security problem
	 */
	public static byte[] unpadOAEP(final byte[] paddedData,
			final AlgorithmID algId) throws CryptoProviderException {
		try {
			// paddedData is raw-encrypted under a key sized to its length and then OAEP-decrypted
			// with the private half, so the provider checks and strips the padding. paddedData
			// must be the whole encoded block.
			RSAPrivateCrtKey sk = Util.getDummyRsaKey(paddedData.length);
			KeyFactory kf = KeyFactory.getInstance("RSA");
			RSAPublicKey pk = (RSAPublicKey) kf
					.generatePublic(new RSAPublicKeySpec(sk.getModulus(), sk
							.getPublicExponent()));
			// encrypt the padded data with a dummy key and no padding scheme
			Cipher rsaCipher = Cipher.getInstance(Constants.RSA_RAW_ALGORITHM);
			rsaCipher.init(Cipher.ENCRYPT_MODE, pk);
			byte[] dummyEncryptedKey = rsaCipher.doFinal(paddedData);
			// decrypt the dummy encrypted data with rsaesOAEP
			// Without parameters, OAEP takes its defaults: SHA-1 and MGF1 with SHA-1.
			String cipherAlg = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
			AlgorithmParameters params = null;
			// The cipher name is derived as in getInitializedCipher.
			if (algId.hasParameters()) {
				params = algId.getAlgorithmParameters("OAEP");
				OAEPParameterSpec spec = params
						.getParameterSpec(OAEPParameterSpec.class);
				cipherAlg = "RSA/ECB/OAEPWith" + spec.getDigestAlgorithm()
						+ "AndMGF1Padding";
			}
			rsaCipher = Cipher.getInstance(cipherAlg);
			rsaCipher.init(Cipher.DECRYPT_MODE, sk, params);
			return rsaCipher.doFinal(dummyEncryptedKey);
		} catch (GeneralSecurityException e) {
			// Bad padding arrives here as a CryptoProviderException, like any provider error.
			throw new CryptoProviderException(e);
		}
	}

	/**
	 * Pad Message using Padding Scheme RSA PSS and the default MessageDigest
	 * SecureRandom is used
	 * 
	 * @param tbs
	 *            to be signed
	 * @param md
	 *            MessageDigest
	 * @param pk
	 *            public RSA key
	 * @return padded data
	 * @throws BadPaddingException -
	 * @throws NoSuchAlgorithmException -
	 */
	public static byte[] padPSS(final byte[] tbs, final MessageDigest md,
			final RSAKey pk) throws NoSuchAlgorithmException,
			BadPaddingException {
		return padPSS(tbs, md, pk.getModulus());
	}

	/** pad the data with PSS padding */
	protected static byte[] padPSS(final byte[] tbs, final MessageDigest md,
			final BigInteger modulus) throws NoSuchAlgorithmException,
			BadPaddingException {
		// step: mHash = md( msg );
		byte[] mHash = md.digest(tbs);
		// digest(tbs) also takes in any data already fed into md, so callers must pass md in its
		// reset state. md serves both the hashes and MGF1.
		md.reset();
		// step: emLen = ceil(emBits / 8)
		int emBits = modulus.bitLength() - 1;
		// For example, a 2048-bit modulus gives emBits 2047 and emLen 256. A 2049-bit modulus
		// gives emBits 2048 and still emLen 256, one byte shorter than the modulus.
		int emLen = (emBits + 7) / 8;
		int hLen = mHash.length;
		// The salt length equals the hash length (EMSA-PSS with sLen = hLen).
		int sLen = hLen;
		if (emLen < (hLen + sLen + 2)) { // step: 3
			// Throws an unchecked InvalidParameterException, not BadPaddingException. With
			// SHA-256, emLen must be at least 66.
			throw new InvalidParameterException("Keylen " + emLen
					+ " too short, minimum: " + (hLen + sLen + 2));
		}
		// step: 4
		SecureRandom sr = new SecureRandom();
		byte[] salt = new byte[sLen];
		sr.nextBytes(salt);
		// step: 5
		byte[] mStrich = new byte[8 + hLen + sLen];
		// step: 6
		Arrays.fill(mStrich, 0, 8, (byte) 0x00);
		// step: 7
		System.arraycopy(mHash, 0, mStrich, 8, hLen);
		// step: 8
		System.arraycopy(salt, 0, mStrich, 8 + hLen, sLen);
		// step: 9
		byte[] H = md.digest(mStrich);
		md.reset();
		// For emLen 256 and SHA-256, DB is 223 bytes: 190 zeros of PS, then 0x01, then 32 salt
		// bytes.
		byte[] DB = new byte[emLen - hLen - 1];
		// step: 10
		int psLen = emLen - sLen - hLen - 2;
		// step: 11
		Arrays.fill(DB, 0, psLen, (byte) 0x00);
		Arrays.fill(DB, psLen, psLen + 1, (byte) 0x01);
		// step: 12
		System.arraycopy(salt, 0, DB, psLen + 1, sLen);
		// step: 13
		byte[] maskedDB = copyOf(DB, DB.length);
		maskAndXor(md, H, 0, hLen, maskedDB, 0, DB.length);
		// clear the leftmost 8*emLen-emBits bits
		maskedDB[0] &= (byte) (0xFF >> ((emLen * 8) - emBits));
		// step: 14 concat
		byte[] EM = new byte[emLen];
		// For emBits 2047, 8*256 - 2047 = 1 bit was cleared above (mask 0x7F). EM = maskedDB || H
		// || 0xBC fills exactly emLen bytes.
		System.arraycopy(maskedDB, 0, EM, 0, maskedDB.length);
		System.arraycopy(H, 0, EM, maskedDB.length, H.length);
		Arrays.fill(EM, maskedDB.length + H.length, maskedDB.length
				+ H.length + 1, (byte) 0xBC);
		return EM;
	}

	/**
	 * Generate an MGF1 mask from the seed and XOR it into 'dst'.
	 */
	private static void maskAndXor(final MessageDigest mgfMd, final byte[] mgfSeed,
			final int mgfSeedOff, final int mgfSeedLen, final byte[] dst,
			int dstOff, int maskLen) throws BadPaddingException {
		// The counter is 4 bytes, big-endian, starting at 0.
		byte[] counterBytes = new byte[4];
		byte[] digestBytes = new byte[mgfMd.getDigestLength()];
		// Each round XORs up to one digest into dst in place. For example, maskLen 235 with SHA-1
		// takes 12 rounds, and the last round uses 15 bytes.
		while (maskLen > 0) {
			// mask = Hash(mgfSeed || counter)
			mgfMd.update(mgfSeed, mgfSeedOff, mgfSeedLen);
			mgfMd.update(counterBytes);
			try {
				mgfMd.digest(digestBytes, 0, digestBytes.length);
			} catch (DigestException digestexception) {
				throw new BadPaddingException(digestexception.toString());
			}
			for (int i = 0; (i < digestBytes.length) && (maskLen > 0); ++i, --maskLen) {
				dst[dstOff++] ^= digestBytes[i];
			}
			
			// increment counter bytes
			for (int i = counterBytes.length - 1; i >= 0; --i) {
				// Carry: a byte that wraps to 0 passes the increment on to the next higher byte.
				if (++counterBytes[i] != 0) {
					break;
				}
			}
		}
		// Leaves mgfMd reset for its next use.
		mgfMd.reset();
	}

	/**
	 * Truncates, or zero-fills up to newLength. Callers here pass the original length, which gives
	 * a plain copy.
	 */
	private static byte[] copyOf(final byte[] original, final int newLength) {
		byte[] copy = new byte[newLength];
		System.arraycopy(original, 0, copy, 0, Math.min(original.length,
				newLength));
		return copy;
	}

	/**
	 * Unpad byte[] using the PKCS1 padding scheme
	 * 
	 * @param paddedData
	 *            to unpad
	 * @param algorithmId
	 *            -{@link AlgorithmID} object from 'KeyInfo'
	 * @return unpadd data
	 * @throws BadPaddingException
	 *             data not padded
	 */
	public static byte[] unpadPKCS1(final byte[] paddedData,
			final AlgorithmID algorithmId) throws BadPaddingException {
		// Expects type-2 PKCS#1 v1.5 layout: 0x00 0x02 PS 0x00 M. Input shorter than 2 bytes
		// throws ArrayIndexOutOfBoundsException.
		if (paddedData[0] != 0 || paddedData[1] != 2) {
			throw new BadPaddingException("invalid start bytes");
		}
		// The first zero byte from index 2 onward ends PS.
		int i = 2;
		for (; i < paddedData.length; ++i) {
			if (paddedData[i] == 0) {
				break;
			}
		}
		if (i == paddedData.length) {
			throw new BadPaddingException("no stop 0");
		}
		// Skips the separator. For example, {00 02 AA BB 00 11 22} gives {11 22}, and a zero in
		// the last byte gives an empty array.
		++i;
		byte[] ret = new byte[paddedData.length - i];
		System.arraycopy(paddedData, i, ret, 0, paddedData.length - i);
		return ret;
	}

	/** private */
	private GenericSecurityDevice() {
	}
}
