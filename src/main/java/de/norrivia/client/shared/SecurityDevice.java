package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.MassenentschluesselungException;
import de.norrivia.client.shared.exceptions.RecipientNotFoundException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.client.shared.exceptions.WrongParameterException;
import de.norrivia.client.shared.exceptions.XMLDecodingException;

import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/**
 * Interface to a security device.
 */
public interface SecurityDevice
{
	public static final String VERSION = "$Id$";

	/**
	 * Default character encoding name exposed to implementations and callers.
	 */
	public static final String defaultEncoding = "ISO-8859-15";
	public static final boolean cardWithSigGSignature = false;

	/**
	 * Key slot indexes. Loops over the keys run from iSignatureKey up to, but not including,
	 * iKeyMax.
	 */
	public static final int iSignatureKey = 0;
	public static final int iEncryptionKey = iSignatureKey + 1;
	/**
	 * Number of key slots, which is 2. Adding a key type means inserting it before this line so
	 * that iKeyMax still counts every slot.
	 */
	public static final int iKeyMax = iEncryptionKey + 1;

	/**
	 * Flags returned by needsPinDialog(). They combine by OR, so 1 | 2 = 3, which equals iDlg4All.
	 */
	public static final int iDlg4None = 0;
	public static final int iDlg4Signature = 1;
	public static final int iDlg4Decryption = 2;
	/*
	 * This constant is an example of OR-combination of more than one type of keys for PIN-dialog
	 */
	public static final int iDlg4All = 3;

	/**
	 * Enum for device informations.
	 */
	public static enum SecurityDeviceInfos
	{
		/** MANDATORY Applet ID */
		AppletId,
		/** MANDATORY Applet version */
		AppletVersion,
		/** MANDATORY minimum length of the pin */
		MinPinLength,
		/** MANDATORY maximum length of the pin */
		MaxPinLength,
	};

	/**
	 * Sends the TokenBinding Verifier and logs on to the member portal to create
	 * and register the certificates: First, key pairs are generated on the security
	 * token. Then PKCS#10 requests are generated and sent to the member-portal.
	 * Finally the certificates are downloaded and imported onto the security
	 * token.
	 *
	 * @param aTokenBindingVerifier the token binding verifier
	 * @param aChallengeGenerator the algorithm used for challenge generation, can be null
	 * @param pin the pin used for creating the certificate requests
	 * @return the user data
	 * @throws SecurityDeviceException if any occurs security device related reasons
	 * @throws IOException if any network related causes occur
	 */
	default public RegistrationInfo registerNorriviaMemberTokenBinding(byte[] aTokenBindingVerifier, AlgorithmID aChallengeGenerator,
			String pin) throws SecurityDeviceException, IOException
	{
		// Passes a null listener, so every implementation of the four-argument form must accept a
		// missing step callback.
		return registerNorriviaMemberTokenBinding(aTokenBindingVerifier, aChallengeGenerator, pin, null);
	}

	/**
	 * Sends the TokenBinding Verifier and logs on to the member portal to create
	 * and register the certificates: First, key pairs are generated on the security
	 * token. Then PKCS#10 requests are generated and sent to the member-portal.
	 * Finally the certificates are downloaded and imported onto the security
	 * token.
	 *
	 * @param aTokenBindingVerifier the token binding verifier
	 * @param aChallengeGenerator the algorithm used for challenge generation, can be null
	 * @param pin the pin used for creating the certificate requests
	 * @param aRegistrationStepAdapter a callback implementation called whenever a new step in the process is reached
	 * @return the user data
	 * @throws SecurityDeviceException if any occurs security device related reasons
	 * @throws IOException if any network related causes occur
	 */
	public RegistrationInfo registerNorriviaMemberTokenBinding(byte[] aTokenBindingVerifier, AlgorithmID aChallengeGenerator, String pin,
			RegistrationStepListener aRegistrationStepAdapter)
			throws SecurityDeviceException, IOException;

	/**
	 * Logs on to the member portal to create and register the certificates:
	 * First, key pairs are generated on the security token. Then PKCS#10
	 * requests are generated and sent to the member-portal. Finally the
	 * certificates are downloaded and imported onto the security token.
	 *
	 * @param activationCode the activation code
	 * @param activationID the activation ID
	 * @param pin the pin used for creating the certificate requests
	 * @param commonName the common name
	 * @param id_nr  the ID number (Transport ID) or a unique identifier
	 * @return the user data
	 * @throws SecurityDeviceException if any occurs security device related reasons
	 * @throws IOException if any network related causes occur
	 * @throws UnsupportedOperationException if the operation is not supported
	 */
	@Deprecated
	byte[] registerNorriviaMemberActivationId(String activationCode, String activationID, String pin,
			String commonName, String id_nr)
			throws SecurityDeviceException, IOException, de.norrivia.client.shared.exceptions.UnsupportedOperationException;

	/**
	 * Logs on to the member portal to create and register the certificates:
	 * First, key pairs are generated on the security token. Then PKCS#10
	 * requests are generated and sent to the member-portal. Finally the
	 * certificates are downloaded and imported onto the security token.
	 *
	 * @return the user data
	 * @param pin the pin used for creating the certificate requests
	 * @throws SecurityDeviceException if any occurs security device related reasons
	 */
	@Deprecated
	public byte[] registerNorriviaMember(String pin) throws SecurityDeviceException;

	/**
	 * Logs on to the member portal to create and register the certificates:
	 * First, key pairs are generated on the security token. Then PKCS#10
	 * requests are generated and sent to the member-portal. Finally the
	 * certificates are downloaded and imported onto the security token.
	 *
	 * @return the user data
	 * @param activationCode the activation code
	 * @param activationID the activation ID
	 * @param pin the pin used for creating the certificate requests
	 * @param commonName the common name
	 * @param id_nr  the ID number (Transport ID) or a unique identifier
	 * @throws SecurityDeviceException if any occurs security device related reasons
	 * @throws IOException if any network related causes occur
	 */
	default public RegistrationInfo registerNorriviaMemberActivationId2(String activationCode, String activationID, String pin,
			String commonName, String id_nr) throws SecurityDeviceException, IOException
	{
		// Passes a null listener, so the six-argument form must treat a missing callback as "no
		// progress reports".
		return registerNorriviaMemberActivationId2(activationCode, activationID, pin, commonName, id_nr, null);
	}

	/**
	 * Logs on to the member portal to create and register the certificates:
	 * First, key pairs are generated on the security token. Then PKCS#10
	 * requests are generated and sent to the member-portal. Finally the
	 * certificates are downloaded and imported onto the security token.
	 *
	 * @param activationCode the activation code
	 * @param activationID the activation ID
	 * @param pin the pin used for creating the certificate requests
	 * @param commonName the common name
	 * @param id_nr  the ID number (Transport ID) or a unique identifier
	 * @param aRegistrationStepAdapter a callback implementation called whenever a new step in the process is reached
	 * @return the registration info
	 * @throws SecurityDeviceException if any occurs security device related reasons
	 * @throws IOException if any network related causes occur
	 */
	public RegistrationInfo registerNorriviaMemberActivationId2(String activationCode, String activationID, String pin,
			String commonName, String id_nr, RegistrationStepListener aRegistrationStepAdapter)
			throws SecurityDeviceException, IOException;

	/**
	 * Logs on to the member portal to create and register the certificates:
	 * First, key pairs are generated on the security token. Then PKCS#10
	 * requests are generated and sent to the member-portal. Finally the
	 * certificates are downloaded and imported onto the security token.
	 *
	 * @param pin the pin used for creating the certificate requests
	 * @return the RegistrationInfo structure
	 * @throws SecurityDeviceException if any occurs security device related reasons
	 */
	default public RegistrationInfo registerNorriviaMember2(String pin) throws SecurityDeviceException
	{
		// Passes a null listener, so registerNorriviaMember2(String, RegistrationStepListener) must
		// accept null.
		return registerNorriviaMember2(pin, null);
	}

	/**
	 * Logs on to the member portal to create and register the certificates:
	 * First, key pairs are generated on the security token. Then PKCS#10
	 * requests are generated and sent to the member-portal. Finally the
	 * certificates are downloaded and imported onto the security token.
	 *
	 * @param pin the pin used for creating the certificate requests
	 * @param aRegistrationStepAdapter a callback implementation called whenever a new step in the process is reached
	 * @return the RegistrationInfo structure
	 * @throws SecurityDeviceException if any occurs security device related reasons
	 */
	public RegistrationInfo registerNorriviaMember2(String pin, RegistrationStepListener aRegistrationStepAdapter)
			throws SecurityDeviceException;

	/**
	 * This method generates a string containing authentication information.
	 *
	 * @param activationCode the activation code the MAC key is derived from
	 * @param pin a pin
	 * @return authenticateString containing authentication information
	 * @throws SecurityDeviceException if any occurs security device related reasons
	 */
	@Deprecated
	public byte[] authenticateCertificates(String activationCode, String pin) throws SecurityDeviceException;

	/**
	 * This method returns a string containing a fingerprint of the certificate.
	 *
	 * @param authenticateCert  the certificate created by the registration with the user ID
	 * @return authenticateString containing authentication information
	 */
	public String getFingerPrint(byte[] authenticateCert);

	/**
	 * This method generates all certificate requests. There will be a certificate request
	 * generated for every key using the same subject. The provided pin protects the access
	 * to private keys.
	 *
	 * @param pin security device access protector
	 * @return DER encoded sequence of certificate requests
	 * @throws SecurityDeviceException if any occurs security device related reasons
	 */
	public byte[] generateCertRequests(String pin) throws SecurityDeviceException;

	/**
	 * Imports the provided CMC object containing certificates into the
	 * security device.
	 *
	 * @param reply the CMC response from Norrivia CA containing the issued certificates
	 * @param pin security device access protector
	 * @throws SecurityDeviceException if any occurs security device related reasons
	 * @throws IOException if any network related causes occur
	 */
	public void importReply(byte[] reply, String pin) throws SecurityDeviceException, IOException;

	/**
	 * Check, if token needs a pin-dialog and if so for what key(s)
	 * (what combination of iXXXXXKey)
	 *
	 * @return  1 = signature-key, 2 = decryption-key, 3= both keys
	 */
	public int needsPinDialog();

	/**
	 * Returns infos regarding the security device.
	 * The parameter infos must be non-null when passed in and after method-call
	 * includes at least all infos as described by SecurityDeviceInfos
	 *
	 * @param infos a map object to be filled with info-values by enum-names
	 * @return 0 if infos received or 1 if infos are not sure
	 * 
	 * @throws SecurityDeviceException if any occurs security device related reasons
	 */
	public int getSecurityDeviceInfo(Map<String, String> infos) throws SecurityDeviceException;

	/**
	 * Returns user pin state
	 *
	 * @return  PinState enum-id
	 * @throws SecurityDeviceException if any occurs security device related reasons
	 */
	public int getPinStatus() throws SecurityDeviceException;

	/**
	 * Returns SO-pin state
	 *
	 * @return  PinState enum-id
	 * @throws SecurityDeviceException if any occurs security device related reasons
	 */
	public int getSoPinStatus() throws SecurityDeviceException;

	/**
	 * Init Security device
	 *
	 * @param token  security device specification (path to norrivia-p12 or PKCS#11 driver
	 *   or internal device specification)
	 * @return  1 if NorriviaMember registration has to be performed prior to usage device
	 * @throws SecurityDeviceException if any occurs security device related reasons
	 * @throws IOException if any network related causes occur
	 */
	public int init(TokenParamSpec token) throws SecurityDeviceException, IOException;

	/**
	 * Release Security device (free hardware and software resources)
	 *
	 * @throws SecurityDeviceException if any occurs security device related reasons
	 */
	public void release() throws SecurityDeviceException;

	/**
	 * Returns the users encryption certificate
	 *
	 * @param pin security device access protector
	 * @return encoded user specific encryption certificate
	 * @throws SecurityDeviceException if any occurs security device related reasons
	 */
	public byte[] getEncrCert(String pin) throws SecurityDeviceException;

	/**
	 * Returns the users signature certificate
	 *
	 * @param pin security device access protector
	 * @return encoded user specific signature certificate
	 * @throws SecurityDeviceException if any occurs security device related reasons
	 */
	public byte[] getSignCert(String pin) throws SecurityDeviceException;

	/**
	 * Returns the maximum key size provided by security device [byte].
	 *
	 * @return the maximum key size [byte]
	 */
	public long getMaxKeySize();

	/**
	 * Generates the XML signature for given XML data using the provided pin.
	 * XML part with id 'Data' is signed using RSA key and SHA256 hash algorithm.
	 * 
	 * @param aXmlData raw XML data
	 * @param aPin security device access protector
	 * @param aFormat Supposed to be null, is for internal use
	 * @param aBit Supposed to be 0, is for internal use
	 * @param aCertificateChain supposed to be null, is for internal use
	 *
	 * @return signed XML data
	 * @throws XMLDecodingException if the XML data cannot be decoded
	 * @throws WrongParameterException if wrong parameters are passed
	 * @throws SecurityDeviceException if any occurs security device related reasons
	 */
	public byte[] ofdXmlSign(byte[] aXmlData, String aPin, String aFormat, int aBit, X509Certificate[] aCertificateChain)
			throws XMLDecodingException, WrongParameterException, SecurityDeviceException;

	/**
	 * Generates the XML signature for given XML data using the provided pin.
	 * XML part with id 'Data' is signed using RSA key and SHA256 hash algorithm.
	 * 
	 * @param aXmlData raw XML data
	 * @param aPin security device access protector
	 * @param aFormat Supposed to be null, is for internal use
	 * @param aBit Supposed to be 0, is for internal use
	 * @param aCertificateChain supposed to be null, is for internal use
	 * @param aProfile profile to create the signature
	 *
	 * @return signed XML data
	 * @throws WrongParameterException if wrong parameters are passed
	 * @throws SecurityDeviceException if any occurs security device related reasons
	 */
	public byte[] ofdXmlSign(byte[] aXmlData, String aPin, String aFormat, int aBit, X509Certificate[] aCertificateChain, String aProfile)
			throws WrongParameterException, SecurityDeviceException;

	/**
	 * Generates the signature info for given XML data using the provided pin.
	 * The document is not changed, only the signature info is returned.
	 * XML part with id 'Data' is signed using RSA key and SHA256 hash algorithm.
	 *
	 * @param aXmlData raw XML data
	 * @param aPin security device access protector
	 * @param aFormat Supposed to be null, is for internal use
	 * @param aBit Supposed to be 0, is for internal use
	 * @param aCertificateChain supposed to be null, is for internal use
	 *
	 * @return structure containing the signature info
	 * @throws XMLDecodingException if the XML data cannot be decoded
	 * @throws WrongParameterException if wrong parameters are passed
	 * @throws SecurityDeviceException if any occurs security device related reasons
	 */
	public DsigSignatureInfo ofdXmlSignWithSigInfoOnly(byte[] aXmlData, String aPin, String aFormat, int aBit,
			X509Certificate[] aCertificateChain)
			throws XMLDecodingException, WrongParameterException, SecurityDeviceException;

	/**
	 * Generates the signature info for given XML data using the provided pin.
	 * The document is not changed, only the signature info is returned.
	 * XML part with id 'Data' is signed using RSA key and SHA256 hash algorithm.
	 *
	 * @param aXmlData raw XML data
	 * @param aPin security device access protector
	 * @param aFormat Supposed to be null, is for internal use
	 * @param aBit Supposed to be 0, is for internal use
	 * @param aCertificateChain supposed to be null, is for internal use
	 * @param aProfile profile to create the signature
	 *
	 * @return structure containing the signature info
	 * @throws XMLDecodingException if the XML data cannot be decoded
	 * @throws WrongParameterException if wrong parameters are passed
	 * @throws SecurityDeviceException if any occurs security device related reasons
	 */
	public List<DsigSignatureInfo> ofdXmlSignWithSigInfoOnly(byte[] aXmlData, String aPin, String aFormat, int aBit,
			X509Certificate[] aCertificateChain, String aProfile)
			throws XMLDecodingException, WrongParameterException, SecurityDeviceException;

	/**
	 * Creates and serializes a pkcs7 signed-data type, where the data is a pkcs7-data type with the given data as ContentInfo,
	 * the signing time attribute is set to the current time.
	 *
	 * @param aDataToBeSigned data to be signed
	 * @param aPin security device access protector
	 *
	 * @return DER encoded signed-data type
	 * @throws SecurityDeviceException if any occurs security device related reasons
	 */
	default public byte[] pkcs7Sign(byte[] aDataToBeSigned, String aPin) throws SecurityDeviceException
	{
		// The signing time is read from the local clock at the moment of the call. LocalDateTime
		// carries no time zone.
		return pkcs7Sign(aDataToBeSigned, aPin, LocalDateTime.now());
	}

	/**
	 * Creates and serializes a pkcs7 signed-data type, where the data is a pkcs7-data type with the given data as ContentInfo.
	 *
	 * @param aDataToBeSigned data to be signed
	 * @param aPin security device access protector
	 * @param aSigningTime signing time to be set as authenticated attribute
	 *
	 * @return DER encoded signed-data type
	 * @throws SecurityDeviceException if any occurs security device related reasons
	 */
	default public byte[] pkcs7Sign(byte[] aDataToBeSigned, String aPin, LocalDateTime aSigningTime) throws SecurityDeviceException
	{
		// Without a token binding verifier the full variant adds no token binding attribute.
		return pkcs7Sign(aDataToBeSigned, null, null, aPin, aSigningTime);
	}

	/**
	 * Creates and serializes a pkcs7 signed-data type, where the data is a pkcs7-data type with the given data as ContentInfo.
	 * if aTokenBindingVerifier is provided, a token binding attribute with it and aTokenBindingDigestAlgorithm is
	 * added to the signed attributes.
	 *
	 * @param aDataToBeSigned data to be signed
	 * @param aTokenBindingVerifier binds the signature to a TLS channel, or null
	 * @param aTokenBindingDigestAlgorithm the algorithm of the token binding challenge digest iff aTokenBindingVerifier is not null
	 * @param aPin security device access protector
	 * @param aSigningTime signing time to be set as authenticated attribute
	 *
	 * @return DER encoded signed-data type
	 * @throws SecurityDeviceException if any occurs security device related reasons
	 */
	public byte[] pkcs7Sign(byte[] aDataToBeSigned, byte[] aTokenBindingVerifier, AlgorithmID aTokenBindingDigestAlgorithm, String aPin, LocalDateTime aSigningTime)
			throws SecurityDeviceException;

	/**
	 * Changes the old pin to the new pin on the user.
	 *
	 * @param oldPin the old pin
	 * @param newPin the new pin
	 * @throws SecurityDeviceException if any occurs security device related reasons
	 * @throws IOException if any network related causes occur
	 */
	public void changePin(String oldPin, String newPin) throws SecurityDeviceException, IOException;

	/**
	 * Resets the pin on the user by using the puk.
	 *
	 * @param puk the puk
	 * @param newPin the new pin
	 * @throws SecurityDeviceException if any occurs security device related reasons
	 * @throws IOException if any network related causes occur
	 */
	public void resetPin(String puk, String newPin) throws SecurityDeviceException, IOException;

	/**
	 * The method that will decrypt a message with the given pin.
	 *
	 * @param encryptedData the bytes that will be decrypted
	 * @param pin           security device access protector
	 * @return decrypted byte array (may be empty but never null)
	 * @throws RecipientNotFoundException if certificate of data transfer does not match
	 * @throws SecurityDeviceException    if any occurs security device related reasons
	 */
	public byte[] decrypt(byte[] encryptedData, String pin) throws RecipientNotFoundException, SecurityDeviceException;

	/**
	 * Decrypts all data objects that were addressed for this token in one call.
	 * This will only work with tokens that have a decryption certificate for multiple decryption.
	 * The method will decrypt the available encrypted messages with the given pin. 
	 *
	 * @param encryptedDataMap multiple encrypted data objects that will be decrypted
	 * @param pin              security device access protector
	 * @return A map containing the identifiers of correctly decrypted elements map as keys.
	 *         The map values contain the decrypted content, they may be empty but are never null.
	 *         A map entry value may be missing for elements not decrypted successfully.
	 * @throws MassenentschluesselungException if any occurs security device related reasons
	 */
	public Map<String, byte[]> decrypt(Map<String, byte[]> encryptedDataMap, String pin) throws MassenentschluesselungException;
	
	/**
	 * Encrypts one or multiple data objects for one single user. The data has to share a common
	 * Content Encryption Key symmetric key for the decryption.
	 *
	 * @param data           data to be encrypted (maybe null)
	 * @param certificate    certificate for the encryption
	 * @return DER encoded EnvelopedDataSequence.
	 * @throws GeneralSecurityException if something goes wrong with the crypto
	 */
	public byte[] encryptRSA(byte[] data, X509Certificate certificate) throws GeneralSecurityException;

	/**
	 * Encrypts one or multiple data objects for one single user. The data has to share a common
	 * Content Encryption Key symmetric key for the decryption.
	 *
	 * @param data           data to be encrypted (maybe null)
	 * @param certificate    certificate for the encryption
	 * @return DER encoded EnvelopedDataSequence.
	 * @throws GeneralSecurityException if something goes wrong with the crypto
	 */
	public byte[] encryptAES(byte[] data, X509Certificate certificate) throws GeneralSecurityException;

	/**
	 * Decrypts the encryption key used for symmetric encryption of data.
	 * This is needed only when more than one data objects are encrypted.
	 *
	 * @param encryptedKeyData the encypted key data
	 * @param pin security device access protector
	 * @return the symmtetric encryption key
	 * @throws SecurityDeviceException  if any occurs security device related reasons
	 * @throws GeneralSecurityException if something goes wrong with the crypto
	 */
	public byte[] getContentEncryptionKey(byte[] encryptedKeyData, String pin) throws SecurityDeviceException, GeneralSecurityException;

	/**
	 * Resets the token - either P12 files or the pkcs11 token.
	 *
	 * @return the successful reset all tokens
	 */
	public boolean resetToken();
}
