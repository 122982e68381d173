package com.tellanor.helper;

import com.tellanor.provider.TellanorProvider;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.NULL;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.AuthenticatedData;
import iaik.cms.CMSAlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.ContentInfo;
import iaik.cms.PasswordRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.pkcs.pkcs5.PBKDF2KeyAndParameterSpec;
import iaik.pkcs.pkcs5.PBKDF2ParameterSpec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Builds a CMS ContentInfo wrapping AuthenticatedData whose MAC key is protected by a password
 * recipient info; callers read the result through getContentInfo or getDerEncodedContentInfo.
 */
public class AuthenticatedDataContentInfo {

	ContentInfo ci;

	public AuthenticatedDataContentInfo(byte[] clearData, String actCode, String accountId) throws CMSParsingException,
			NoSuchAlgorithmException, InvalidAlgorithmParameterException, CodingException,
			InvalidParameterSpecException {

		ObjectID contentType = ObjectID.cms_data;

		// select HMAC algorithm
		AlgorithmID macAlgorithm;
		// Before Java 8 HMAC-SHA1 is used and SunJCE is given OID aliases so it can resolve the
		// HMAC-SHA1 MAC and key generator by object identifier; getProvider returns null if SunJCE
		// is absent, which would throw here.
		if (getJavaVersion() < 8) {
			macAlgorithm = (AlgorithmID) AlgorithmID.hMAC_SHA1_.clone();
			Provider p = Security.getProvider("SunJCE");
			p.put("Alg.Alias.Mac.1.2.840.113549.2.7", "HmacSHA1");
			p.put("Alg.Alias.KeyGenerator.1.2.840.113549.2.7", "HmacSHA1");
		} else {
			macAlgorithm = (AlgorithmID) AlgorithmID.hMAC_SHA256.clone();
		}
		macAlgorithm.setParameter(new NULL());
		// Key length in bits equals the MAC output length, e.g. 32 bytes for HMAC-SHA256 gives
		// 256.
		int macKeyLength = macAlgorithm.getMacInstance().getMacLength() * 8;

		AlgorithmParameterSpec macParams = null;

		AlgorithmID digestAlgorithm = null;
		// An empty account id means no digest algorithm and no authenticated attributes; a null
		// account id also takes this branch, and createAttribute then receives null.
		if (!"".equals(accountId)) {
			digestAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
			// absent parameters are omitted instead of being encoded as NULL
			digestAlgorithm.encodeAbsentParametersAsNull(false);
		}

		int mode = 1;
		AuthenticatedData authenticatedData = new AuthenticatedData(contentType, clearData, macAlgorithm, macKeyLength, macParams,
				digestAlgorithm, mode);

		// add Act Code with PWRI
		RecipientInfo[] recipients = new RecipientInfo[1];
		recipients[0] = generatePwRecipeintInfo(actCode, macAlgorithm);
		authenticatedData.setRecipientInfos(recipients);

		// add Account ID to the AuthenticatedData object
		if (!"".equals(accountId)) {
			Attribute[] attributes = { createAttribute(accountId) };
			authenticatedData.setAuthenticatedAttributes(attributes);
		}

		this.ci = new ContentInfo(authenticatedData);
	}

	public ContentInfo getContentInfo() {
		return ci;
	}

	/**
	 * Queries the Java-Virtual-Machine for a valid version string
	 * @return the major version
	 */
	static int getJavaVersion() {
		// Handles both "1.7" style (returns 7) and "9" or "17" style (returns the number itself);
		// a non-numeric value throws NumberFormatException.
		String[] versionElements = System.getProperty("java.specification.version").split("\\.");
		int discard = Integer.parseInt(versionElements[0]);
		if (discard == 1) {
			return Integer.parseInt(versionElements[1]);
		} else {
			return discard;
		}
	}

	/**
	 * The MAC algorithm doubles as the PBKDF2 PRF, so the derived key encryption key uses the same
	 * HMAC as the content MAC.
	 */
	private PasswordRecipientInfo generatePwRecipeintInfo(String password, AlgorithmID prf) throws CodingException, NoSuchAlgorithmException,
			InvalidAlgorithmParameterException {

		// create key derivation algorithm and parameters
		AlgorithmID keyDerivationAlg = (AlgorithmID) AlgorithmID.pbkdf2.clone();
		AlgorithmID keyEncrAlgParam = (AlgorithmID) AlgorithmID.aes128_CBC.clone();

		int kekLen;
		// The key encryption key length must match the AES variant chosen above: 16, 24 or 32
		// bytes.
		if (keyEncrAlgParam.equals(AlgorithmID.aes256_CBC)) {
			kekLen = 32;
		} else if (keyEncrAlgParam.equals(AlgorithmID.aes192_CBC)) {
			kekLen = 24;
		} else if (keyEncrAlgParam.equals(AlgorithmID.aes128_CBC)) {
			kekLen = 16;
		} else {
			throw new InvalidParameterException("Only AES-128, AES-192 or AES-256 allowed");
		}

		int iterationCount = 1000;
		SecureRandom random = new SecureRandom();
		// A fresh 16-byte random salt per call means the same password yields a different key
		// encryption key each time.
		byte[] salt = new byte[16];
		random.nextBytes(salt);
		PBKDF2ParameterSpec pbkdf2Params = new PBKDF2ParameterSpec(salt, iterationCount, kekLen);

		// set the PRF to the underlying hmac
		AlgorithmID pbkdf2prf = (AlgorithmID) prf.clone();
		pbkdf2Params.setPrf(pbkdf2prf);

		// create spec for PBKDF2 (AlgParams + Prf + Password)
		@SuppressWarnings("deprecation")
		PBKDF2KeyAndParameterSpec keyDerivationParamSpec = new PBKDF2KeyAndParameterSpec(
				UTF8String.getUTF8EncodingFromString(password), pbkdf2Params);

		// create the ASN1 object
		ASN1Object keyDerivationParams = convertSpec2Asn(pbkdf2Params);

		// set the PBKDF2 Parameters (the key derivation algorithm params) to the keyDerivationAlg object
		keyDerivationAlg.setParameter(keyDerivationParams);

		AlgorithmParameters keyEncrParams = null;
		// PWRI-KEK wraps the MAC key with the AES-CBC algorithm set as its parameter.
		AlgorithmID keyEncrAlg = (CMSAlgorithmID) CMSAlgorithmID.pwri_kek.clone();
		// AES-CBC as the underlying key encryption algorithm of PWRI-KEK
		keyEncrAlg.setParameter(keyEncrAlgParam.toASN1Object());

		PasswordRecipientInfo recipient = new PasswordRecipientInfo(password.toCharArray(), keyDerivationAlg, keyDerivationParamSpec, keyEncrAlg,
				keyEncrParams, new TellanorProvider());

		return recipient;
	}

	/**
	 * The account id is encoded as a PrintableString, so it must contain only PrintableString
	 * characters.
	 */
	private static Attribute createAttribute(String accountId) {
		ObjectID type = new ObjectID("2.16.276.1.9.2.5"); //$NON-NLS-1$ //$NON-NLS-2$
		ASN1Object[] value = new ASN1Object[1];
		value[0] = new PrintableString(accountId);
		Attribute a = new Attribute(type, value);
		return a;
	}

	@SuppressWarnings("deprecation")
	private static ASN1Object convertSpec2Asn(PBKDF2ParameterSpec spec) {
		byte[] salt = spec.getSalt();
		int iterationCount = spec.getIterationCount();
		int keyLength = spec.getDerivedKeyLength();
		AlgorithmID prf = spec.getPrf();

		SEQUENCE seq = new SEQUENCE();

		seq.addComponent(new OCTET_STRING(salt));
		seq.addComponent(new INTEGER(iterationCount));
		// keyLength and a non-default PRF are optional in the PBKDF2 parameters; HMAC-SHA1 is the
		// default and is therefore omitted, e.g. pre-Java-8 output has only salt, count and key
		// length.
		if (keyLength > 0) {
			seq.addComponent(new INTEGER(keyLength));
		}

		if (prf != null && !prf.equals(AlgorithmID.hMAC_SHA1_.clone())) {
			seq.addComponent(prf.toASN1Object());
		}
		return seq;
	}

	public byte[] getDerEncodedContentInfo() throws CMSException {
		return ci.toByteArray();
	}

}
