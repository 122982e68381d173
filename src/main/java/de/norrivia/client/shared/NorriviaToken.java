/*
 * Holds the token-side registration and decryption logic for a key store that a concrete subclass
 * supplies, with one key pair and certificate per key type index from 0 to iKeyMax - 1.
 * Registration checks whether every key and certificate is present and, if not, generates key
 * pairs through generateKeypair and self-signs a certificate for each type. It then builds one
 * PKCS#10 request per key, with each request signed on the device through sign(). The
 * activation-id path wraps the requests in CMS authenticated data, while the token-binding path
 * returns the request list as is. Decryption unwraps CMS EnvelopedData with the encryption key,
 * and further helpers read the account id from certificates, detect self-signed certificates and
 * XOR request fingerprints together.
 */
package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.RecipientNotFoundException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.client.shared.exceptions.UserInvalidException;
import de.norrivia.client.shared.exceptions.WrongParameterException;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.ContentInfo;
import iaik.cms.EncryptedContentInfo;
import iaik.cms.EnvelopedData;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.pkcs.pkcs9.ExtensionRequest;
import iaik.utils.CryptoUtils;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements all that is specific for Norrivia. It is abstract so that the concrete devices only provide
 * key and certificate storage.
 */
public abstract class NorriviaToken extends SupportedToken {

    public static final String VERSION = "$Id$";

    public static final String STR_VERSION = "1.0";

    public static final String STR_NORRIVIA = "Norrivia";

    /**
     * Label string; it is not read anywhere in this class.
     */
    public static final String STR_NORRIVIA_LABEL = "NorriviaStick 1.0";

    /**
     * Evaluates to "NorriviaKey 1.0" by plain concatenation; it is not read in this class either.
     */
    public static final String STR_NORRIVIA_SUBJECT = STR_NORRIVIA + "Key " + STR_VERSION;

    public static final String STR_NORRIVIA_KEY_ID_SIGN = "NORRIVIA_SIGN";

    public static final String STR_NORRIVIA_KEY_ID_ENCR = "NORRIVIA_ENCR";

    /**
     * Validity of self-signed certificates in days, added to the start time when the not-after
     * date is computed.
     */
    public static final int NORRIVIA_CERTIFICATE_VALIDITY = 999;

    /**
     * Flag whether a new softtoken has to be created.
     */
    protected boolean mCreate = false;

    /**
     * Logging instance.
     */
    private static Logger log = LoggerFactory.getLogger(NorriviaToken.class);

    /**
     * Constructor.
     */
    protected NorriviaToken() {
    }

    /**
     * Generates a selfsigned certificate.
     *
     * @param accountId the account id
     * @param pin the pin
     * @param iType the key type of the certificate
     * @throws SecurityDeviceException E.g. if the certificate cannot be generated
     */
    protected void generateSelfsignedCertificate(String accountId, String pin, int iType)
            throws SecurityDeviceException {
        // Builds the certificate field by field, then signs its TBS encoding with the device key
        // of the same type, so the key signs a certificate over its own public key. Issuer and
        // subject are both the single name CN=accountId, which is the form
        // checkCertsMatchToAccountID later compares against.
        try {
            // Self-sign
            X509Certificate certificate = new X509Certificate();
            // The same calendar gives both dates: not-before is now, and after adding
            // NORRIVIA_CERTIFICATE_VALIDITY days the calendar holds not-after.
            GregorianCalendar date = (GregorianCalendar) Calendar.getInstance();
            certificate.setValidNotBefore(date.getTime());
            date.add(Calendar.DAY_OF_YEAR, NORRIVIA_CERTIFICATE_VALIDITY);
            certificate.setValidNotAfter(date.getTime());
            Name issuer = new Name();
            issuer.addRDN(ObjectID.commonName, accountId);
            certificate.setIssuerDN(issuer);
            certificate.setSubjectDN(issuer);
            // The date has already been moved forward, so the serial uses the not-after time. For
            // example, a time of 123456 ms with iType 1 gives 10 * 123456 + 1 = 1234561.
            // Multiplying by 10 keeps iType in the last decimal digit for types 0 to 9, so the
            // types of one call get distinct serials.
            Long lCertSerial = (10 * date.getTimeInMillis()) + iType;
            certificate.setSerialNumber(BigInteger.valueOf(lCertSerial));

            // The usage value depends on the key type: 1 for the signature key, 4 for the
            // encryption key, and 5 (both values together) for any other index. The PKCS#10
            // request builders below use the same mapping.
            KeyUsage extKeyUsage = new KeyUsage(iType == iSignatureKey ? 1
                    : (iType == iEncryptionKey ? 4
                    : 5));
            certificate.addExtension(extKeyUsage);
            // Passing false to BasicConstraints marks the certificate as a non-CA certificate,
            // which is the condition hasSelfSignedCert tests for.
            BasicConstraints extBasicConstraints = new BasicConstraints(false);
            certificate.addExtension(extBasicConstraints);

            PublicKey publicKey = this.getPublicKey(iType);
            certificate.setPublicKey(publicKey);
            // The inherited bFoundRsaRaw flag selects which RSA signature algorithm identifier is
            // written. The request builders use the same flag, so certificates and requests from
            // one token declare the same algorithm.
            certificate.setSignatureAlgorithm(bFoundRsaRaw ? RSA_SIG_ALGORITHM : RSA_LEGACY_SIG_ALGORITHM);

            // The TBS bytes must be taken only after every field and extension is set, because the
            // signature covers exactly these bytes and any later change would not match it.
            byte[] tbs = certificate.getTBSCertificate();
            log.debug("tbs:");
            log.debug(Util.toString(tbs));
            byte[] signature = this.sign(tbs, pin, iType);
            certificate.setSignature(signature);

            // Hands a one-element chain with an empty alias to the subclass's storage for this key
            // type.
            this.setCertificate(new java.security.cert.X509Certificate[] {certificate}, "", iType, pin);

        } catch (GeneralSecurityException e) {
            // Every GeneralSecurityException from building or signing is logged and rethrown as
            // CryptoProviderException with the cause attached.
            log.error(e.getMessage());
            throw new CryptoProviderException("generate selfsigned certificate failed", e);
        }
    }

    /**
     * Decrypts cryptoData that is encoded as a PKCS#7 EnvelopedData object that was supposed to be encrypted using the local firefly\'s certificate\'s key exchange key.
     *
     * @param cryptoData - the encrypted data (PKCS#7 EnvelopedData object).
     * @param pin - the soft token\'s pin.
     * @return the decrypted data.
     * @throws de.norrivia.client.shared.exceptions.SecurityDeviceException e.g. if anything goes wrong...
     */
    @Override
    public byte[] decrypt(byte[] cryptoData, String pin) throws SecurityDeviceException {
        // Parses the DER input as CMS ContentInfo, requires the enveloped-data type and opens the
        // key store with the pin. It then tries to recover the content-encryption key from the
        // recipient entries with rsaDecrypt. Parse failures and a wrong content type raise
        // CryptoProviderException and include a hex dump of the input.
        byte[] decryptedContent = null;
        EnvelopedData envelopedData = null;
        ContentInfo contentInfo;

        log.info("decrypt()");
        log.debug("Thread: " + Thread.currentThread());

        try {
            ASN1Object asn1 = DerCoder.decode(cryptoData);
            contentInfo = new ContentInfo(asn1);
        } catch (CodingException | CMSParsingException e) {
            throw new CryptoProviderException("Dump: " + Util.toString(cryptoData), e);
        }

        // Any other content type is rejected before the cast below, so the cast to EnvelopedData
        // can only see enveloped content.
        if (!contentInfo.getContentType().equals(ObjectID.cms_envelopedData)) {
            throw new CryptoProviderException("cms_envelopedData decrypt failed, dump: " + Util.toString(cryptoData));
        }
        envelopedData = (EnvelopedData) contentInfo.getContent();

        // The key store must be loaded before getCertificate and rsaDecrypt are used; if loading
        // fails, the method stops with InvalidDeviceException.
        if (!loadKeystore(pin)) {
            throw new InvalidDeviceException("device access failed");
        }

        try {
            // load certificate
            X509Certificate encCert = new X509Certificate(getCertificate(iEncryptionKey).getEncoded());

            log.debug("EncCertSerial = " + encCert.getSerialNumber().toString());
            log.debug("EncCertIssuer = " + encCert.getIssuerDN().toString());
            if (encCert.getExtension(SubjectKeyIdentifier.oid) != null) {
                log.debug("EncCertSubjectID = " + ((SubjectKeyIdentifier)encCert.getExtension(SubjectKeyIdentifier.oid)).toString());
            }

            // Find the recipient info matching the encryption certificate
            List<KeyTransRecipientInfo> rList = new ArrayList<KeyTransRecipientInfo>();
            // First asks the library for the recipient entry that matches the encryption
            // certificate. Only a key-transport entry is accepted from that lookup.
            RecipientInfo recipientInfo = envelopedData.getRecipientInfo(encCert);
            if ((recipientInfo != null)
                    && KeyTransRecipientInfo.class.isAssignableFrom(recipientInfo.getClass())) {
                log.debug("Matching RecipientInfo found.");
                log.debug(recipientInfo.toString());
                rList.add((KeyTransRecipientInfo)recipientInfo);
            } else {
                // Try to find recipients manually in enveloped data
                RecipientInfo[] keyTransRecipientInfos = envelopedData.getRecipientInfos(0);
                for (RecipientInfo ri : keyTransRecipientInfos) {
                    rList.add((KeyTransRecipientInfo)ri);
                }
            }

            // Try to decrypt message with every matching Recipient found
            Iterator<KeyTransRecipientInfo> it = rList.iterator();
            // The loop has no break, so every candidate is attempted. The content from the last
            // candidate whose key unwraps is the one returned.
            while (it.hasNext()) {
                KeyTransRecipientInfo keyTransRecipientInfo = it.next();
                byte[] encryptedSymmetricKey = keyTransRecipientInfo.getEncryptedKey();

                AlgorithmID algorithmId = keyTransRecipientInfo.getKeyEncryptionAlgorithm();

                byte[] decryptedSymmetricKey;
                try {
                    // A UserInvalidException means this entry's key could not be unwrapped with
                    // the token key, so the loop moves on to the next candidate instead of
                    // failing.
                    decryptedSymmetricKey = rsaDecrypt(encryptedSymmetricKey, algorithmId, pin);
                } catch (UserInvalidException e) {
                    continue;
                }

                // get the information how the actual data is encrypted
                EncryptedContentInfo encryptedContentInfo = envelopedData.getEncryptedContentInfo();

                // extract key from decrypted key of key recipient info
                SecretKey secretKey = null;
                AlgorithmID contentEncryptionAlgorithm = encryptedContentInfo.getContentEncryptionAlgorithm();
                // The algorithm is matched by its OID string; this branch builds a DESede key
                // through the factory named by CMS_3DES_ENC_ALGORITHM_NAME. An implementation name
                // containing "AES" gets a raw AES key spec, and any other algorithm raises
                // WrongParameterException, which leaves the method directly.
                if (contentEncryptionAlgorithm.getAlgorithm().getID().equals("1.2.840.113549.3.7")) {
                    DESedeKeySpec secretKeySpec = new DESedeKeySpec(decryptedSymmetricKey);
                    SecretKeyFactory mySecretKeyFactory = SecretKeyFactory.getInstance(CMS_3DES_ENC_ALGORITHM_NAME);
                    secretKey = mySecretKeyFactory.generateSecret(secretKeySpec);
                } else if (contentEncryptionAlgorithm.getImplementationName().contains("AES")) {
                    secretKey = new SecretKeySpec(decryptedSymmetricKey, "AES");
                } else {
                    throw new WrongParameterException("Unsupported Key " + contentEncryptionAlgorithm.getImplementationName());
                }
                // initialize cipher which shall be used for decrypting
                encryptedContentInfo.setupCipher(secretKey);
                decryptedContent = encryptedContentInfo.getContent();
            }
            // A null result means no candidate could be unwrapped. The RecipientNotFoundException
            // thrown here is not one of the caught types below, so it reaches the caller unchanged
            // after the dump is logged.
            if (decryptedContent == null) {
                // No recipient could be decrypted
                log.error("Invalid enveloped data: " + Util.toString(cryptoData));

                String err = envelopedData.toString();
                for (RecipientInfo ri : envelopedData.getRecipientInfos()) {
                    err += ri.toString();
                }
                log.error("Dump EnvelopedData:\n" + err);

                throw new RecipientNotFoundException("decryption certificate not in message recipient list");
            }
        } catch (CMSException  | GeneralSecurityException e) {
            log.error("Invalid enveloped data: " + Util.toString(cryptoData));

            String err = envelopedData.toString();
            for (RecipientInfo ri : envelopedData.getRecipientInfos()) {
                err += ri.toString();
            }
            log.error("Dump EnvelopedData:\n" + err);

            throw new CryptoProviderException("pkcs7 decrypt failed", e);
        }
        return decryptedContent;
    }

    /**
     * Registers with an activation code and id. The method makes sure all keys and certificates
     * exist (creating them when they are missing or when mCreate is set) and builds one signed
     * PKCS#10 request per key type. It joins them through createRegData and protects the result
     * with CMS authenticated data keyed by the activation values. The returned RegistrationInfo
     * carries the PUK only when a key pair was generated in this call, and otherwise null.
     * commonName and accountId must be non-null because both are dereferenced while the requests
     * are built.
     */
    @Override
    public RegistrationInfo registerNorriviaMemberActivationIdDelegate(String activationCode,
            String activationId, String pin, String commonName, String accountId,
            RegistrationStepListener registrationStepListener)
            throws SecurityDeviceException, de.norrivia.client.shared.exceptions.UnsupportedOperationException {
        boolean bKeyMissing = true;
        boolean bCertMissing = true;
        String puk = null;
        byte[] regData = null;
        RegistrationInfo ret = null;

        // With mCreate set, the probes are skipped, so both flags stay true and everything is
        // regenerated.
        if (!mCreate) {
            // 1. Pruefen ob Schluessel und Zertifikat vorhanden sind (Fehler gelten als fehlend)
            int iKey = 0;
            // Counts key types from 0 while a public key is present. A null key or any exception
            // ends the count early, so a key is only treated as present when every type up to
            // iKeyMax answers without error.
            while (iKey < iKeyMax) {
                try {
                    if (this.getPublicKey(iKey) == null) {
                        break;
                    }
                } catch (Exception e) {
                    break;
                }
                ++iKey;
            }
            if (iKey == iKeyMax) {
                bKeyMissing = false;
            }

            // The same probe is run for certificates; it is independent of the key probe.
            iKey = 0;
            while (iKey < iKeyMax) {
                try {
                    if (this.getCertificate(iKey) == null) {
                        break;
                    }
                } catch (Exception e) {
                    break;
                }
                ++iKey;
            }
            if (iKey == iKeyMax) {
                bCertMissing = false;
            }
        }

        // 2. Erzeuge Key Pair wenn notwendig und selbstsigniertes Zertifikat
        if (bKeyMissing || bCertMissing || mCreate) {
            // Key pairs are generated only when a key is missing or creation is forced. If only a
            // certificate is missing, the existing keys are kept and only the certificates are
            // rebuilt.
            if (bKeyMissing || mCreate) {
                puk = this.generateKeypair(pin, activationCode, registrationStepListener);
            }

            // Notify listener about the next step
            if (registrationStepListener != null) {
                registrationStepListener.onStep(RegistrationStepListener.RegistrationStepEvent.GENERATE_PKCS10_REQUESTS);
            }

            // Wenn (Alt-)Zertifikate vorhanden sind, muessen diese anhand
            // des Name
            // eindeutig identifizierbar sein (Issuer Name)
            for (int iKey = 0; iKey < iKeyMax; ++iKey) {
                this.generateSelfsignedCertificate(accountId, pin, iKey);
            }
        } else {
            // When keys and certificates already exist, they must have been issued to this
            // account; otherwise InvalidDeviceException stops the registration.
            checkCertsMatchToAccountID(accountId);
        }

        try {
            // 5. PKCS#10 Antraege ueber die Zertifikate erzeugen
            List<CertificateRequest> p10 = new ArrayList<CertificateRequest>();
            // Builds one request per key type: the subject is CN=commonName, the uniqueIdentifier
            // attribute holds the account id bytes as a BIT_STRING, and an extension request holds
            // the key usage.
            for (int i = 0; i < iKeyMax; ++i) {
                Name subject = new Name();
                ASN1Object[] asn1Object = new ASN1Object[1];
                PublicKey publicKey = this.getPublicKey(i);

                // getBytes uses the platform default charset, so account ids outside ASCII may
                // encode differently on different systems.
                asn1Object[0] = new BIT_STRING(accountId.getBytes());
                Attribute attribute = new Attribute(ObjectID.uniqueIdentifier, asn1Object);

                log.debug("commonName: '" + commonName + "'");
                // The ISO8859_1 conversion is used only for logging, but it is the reason
                // UnsupportedEncodingException appears in the catch list.
                log.debug(Util.toString(commonName.getBytes("ISO8859_1")));
                subject.addRDN(ObjectID.commonName, commonName);

                KeyUsage ext = new KeyUsage(i == iSignatureKey ? 1
                        : (i == iEncryptionKey ? 4
                        : 5));
                ExtensionRequest extensionRequest = new ExtensionRequest();
                extensionRequest.addExtension(ext);
                Attribute attribute1 = new Attribute(extensionRequest);

                CertificateRequest certificateRequest = new CertificateRequest(publicKey, subject);
                certificateRequest.addAttribute(attribute);
                certificateRequest.addAttribute(attribute1);

                // The request info is signed on the device with the key of the same index, so each
                // request proves possession of the key it certifies.
                byte[] tbs = certificateRequest.getCertificateRequestInfo();
                log.debug("tbs:");
                log.debug(Util.toString(tbs));
                byte[] signatureValue = sign(tbs, pin, i);
                log.debug("signature:");
                log.debug(Util.toString(signatureValue));
                certificateRequest.setSignature(bFoundRsaRaw ? RSA_SIG_ALGORITHM : RSA_LEGACY_SIG_ALGORITHM, signatureValue);
                p10.add(certificateRequest);
            }
            CertificateRequest[] reqs = p10.toArray(new CertificateRequest[p10.size()]);

            // The requests are combined into one byte block, and only that block is authenticated
            // with the activation code and id.
            byte[] dataToMac = GenericSecurityDevice.createRegData(reqs);

            regData = GenericSecurityDevice.generateCMSAuthenticatedData(dataToMac, activationCode, activationId);

            ret = new RegistrationInfo(regData, puk);

        } catch (X509ExtensionException  | CMSException | CodingException | InvalidKeyException
                | PKCSException | SignatureException | NoSuchAlgorithmException
                | InvalidAlgorithmParameterException | InvalidParameterSpecException | UnsupportedEncodingException e) {
            // All listed checked exceptions are wrapped in InvalidDeviceException with the
            // original as cause. SecurityDeviceExceptions thrown by the device calls pass through
            // unchanged.
            final String msg = "registerNorriviaMemberAccountId: " + e.getMessage();
            throw new InvalidDeviceException(msg, e);
        }

        return ret;
    }

    /**
     * Token-binding variant of registration. It uses the fixed placeholder "0000000000" as common
     * name and account id and returns the list of PKCS#10 requests directly, without creating
     * authenticated data. Unlike the activation-id path, existing certificates are not checked
     * against an account. A non-null verifier adds an extra attribute to every request.
     */
    @Override
    public RegistrationInfo registerNorriviaMemberTokenBindingDelegate(byte[] tokenBindingVerifier,
            AlgorithmID tokenBindingChallengeDigestAlgorithmId,
            String pin, RegistrationStepListener registrationStepListener) throws SecurityDeviceException {
        String commonName = "0000000000";
        String accountId = "0000000000";
        boolean bKeyMissing = true;
        boolean bCertMissing = true;
        String puk = null;

        if (!mCreate) {
            // 1. Pruefen ob Schluessel und Zertifikat vorhanden sind (Fehler gelten als fehlend)
            int iKey = 0;
            while (iKey < iKeyMax) {
                try {
                    if (this.getPublicKey(iKey) == null) {
                        break;
                    }
                } catch (Exception e) {
                    break;
                }
                ++iKey;
            }
            if (iKey == iKeyMax) {
                bKeyMissing = false;
            }

            iKey = 0;
            while (iKey < iKeyMax) {
                try {
                    if (this.getCertificate(iKey) == null) {
                        break;
                    }
                } catch (Exception e) {
                    break;
                }
                ++iKey;
            }
            if (iKey == iKeyMax) {
                bCertMissing = false;
            }
        }

        // 2. Erzeuge Key Pair wenn notwendig und selbstsigniertes Zertifikat
        if (bKeyMissing || bCertMissing || mCreate) {
            if (bKeyMissing || mCreate) {
                // No activation code is available on this path, so null is passed to key
                // generation.
                puk = this.generateKeypair(pin, null, registrationStepListener);
            }

            // Notify listener about the next step
            if (registrationStepListener != null) {
                registrationStepListener.onStep(RegistrationStepListener.RegistrationStepEvent.GENERATE_PKCS10_REQUESTS);
            }

            for (int iKey = 0; iKey < iKeyMax; ++iKey) {
                this.generateSelfsignedCertificate(accountId, pin, iKey);
            }
        }

        try {
            // 5. PKCS#10 Antraege ueber die Zertifikate erzeugen
            List<CertificateRequest> p10 = new ArrayList<CertificateRequest>();
            for (int i = 0; i < iKeyMax; ++i) {
                Name subject = new Name();
                ASN1Object[] asn1Object = new ASN1Object[1];

                PublicKey publicKey = this.getPublicKey(i);

                // The String constructor of BIT_STRING is used here, whereas the activation path
                // passes the account id's bytes.
                asn1Object[0] = new BIT_STRING(accountId);
                Attribute attribute = new Attribute(ObjectID.uniqueIdentifier, asn1Object);

                log.debug("commonName: '" + commonName + "'");
                log.debug(Util.toString(commonName.getBytes("ISO8859_1")));
                subject.addRDN(ObjectID.commonName, commonName);

                KeyUsage ext = new KeyUsage(i == iSignatureKey ? 1
                        : (i == iEncryptionKey ? 4
                        : 5));
                ExtensionRequest extensionRequest = new ExtensionRequest();
                extensionRequest.addExtension(ext);
                Attribute attribute1 = new Attribute(extensionRequest);

                CertificateRequest certificateRequest = new CertificateRequest(publicKey, subject);
                certificateRequest.addAttribute(attribute);
                certificateRequest.addAttribute(attribute1);

                // The token-binding attribute is a pair: the verifier as an OCTET_STRING and the
                // OID of the challenge digest algorithm. When no algorithm is given, the SHA-256
                // OID is used.
                if (tokenBindingVerifier != null) {
                    ASN1Object[] tokenBindingAttributeObj = new ASN1Object[2];
                    tokenBindingAttributeObj[0] = new OCTET_STRING(tokenBindingVerifier);
                    if (tokenBindingChallengeDigestAlgorithmId != null) {
                      tokenBindingAttributeObj[1] = tokenBindingChallengeDigestAlgorithmId.getAlgorithm();
                    } else {
                      // Default digest algorithm
                      tokenBindingAttributeObj[1] = AlgorithmID.sha256.getAlgorithm();
                    }

                    Attribute challengePasswordAttribute = new Attribute(
                            GenericSecurityDevice.OID_TOKEN_BINDING_VERIFIER,
                            tokenBindingAttributeObj);

                    certificateRequest.addAttribute(challengePasswordAttribute);
                }

                byte[] tbs = certificateRequest.getCertificateRequestInfo();
                log.debug("tbs:");
                log.debug(Util.toString(tbs));
                byte[] signatureValue = sign(tbs, pin, i);
                log.debug("signature:");
                log.debug(Util.toString(signatureValue));
                certificateRequest.setSignature(bFoundRsaRaw ? RSA_SIG_ALGORITHM : RSA_LEGACY_SIG_ALGORITHM, signatureValue);
                p10.add(certificateRequest);
            }

            // The unsigned request list goes to the caller. puk is null unless a key pair was
            // generated in this call.
            return new RegistrationInfo(p10, puk);

        } catch (X509ExtensionException  | CodingException | InvalidKeyException
                | PKCSException | SignatureException | UnsupportedEncodingException e) {
            final String msg = "registerNorriviaMemberAccountId: " + e.getMessage();
            throw new InvalidDeviceException(msg, e);
        }
    }

    /**
     * Check if certificates match to the current account id.
     *
     * @param accountId the current account id
     * @throws SecurityDeviceException if the issuer of a certificate does not match the account id
     */
    protected void checkCertsMatchToAccountID(String accountId) throws SecurityDeviceException {
        // Requires, for every key type, that the issuer name equal exactly "CN=" plus the account
        // id. This is the form generateSelfsignedCertificate writes. A certificate whose issuer
        // carries any further name component fails the comparison.
        for (int i = 0; i < iKeyMax; ++i) {
            if (!this.getCertificate(i).getIssuerDN().getName().equals("CN=" + accountId)) {
                throw new InvalidDeviceException("Invalid account ID");
            }
        }
    }

    /**
     * Generate PKCS#10 Requests for certificate creation or renewal.
     *
     * @param pin the pin
     * @return the PKCS#7-signed PKCS#10 requests of both keys.
     * @throws SecurityDeviceException E.g. if the certificate requests cannot be generated
     */
    @Override
    public byte[] generateCertRequests(String pin) throws SecurityDeviceException {
        // Builds renewal requests from existing keys and certificates and never generates
        // anything. Missing keys or certificates are an error. The account id for each request is
        // read from that key's certificate, and the DER encodings of all requests are concatenated
        // and signed as one PKCS#7 structure with pkcs7Sign.
        log.debug("+generateCertRequests()");
        ByteArrayOutputStream osOutData = new ByteArrayOutputStream();
        byte[] abResult = new byte[0];
        boolean bKeyMissing = true;
        boolean bCertMissing = true;
        // Public keys and encoded certificates are collected by index so that request i uses key i
        // and certificate i.
        PublicKey[] pubKeys = new PublicKey[iKeyMax];
        byte[][] baX509Certs = new byte[iKeyMax][];
        int iKey;
        SecurityDeviceException sex = null;
        String msg = null;

        // Load Keystore
        if (!loadKeystore(pin)) {
            // No persistence available
            throw new CryptoProviderException("SoftToken-Exception: Cannot read data from keystore !");
        }

        // 1. Load public keys
        for (iKey = 0; iKey < iKeyMax; iKey++) {
            // As in registration, the first null key or exception ends the loop, leaving iKey
            // below iKeyMax and marking keys as missing.
            try {
                pubKeys[iKey] = this.getPublicKey(iKey);
                if (pubKeys[iKey] == null) {
                    break;
                }
            } catch (Exception e) {
                break;
            }
        }
        if (iKey == iKeyMax) {
            bKeyMissing = false;
        }

        // 2. Load certificates
        for (iKey = 0; iKey < iKeyMax; iKey++) {
            try {
                // This overload takes the pin and returns the encoded certificate bytes, which are
                // parsed again below.
                baX509Certs[iKey] = this.getCertificate(pin, iKey);
                if (baX509Certs[iKey] == null) {
                    break;
                }
            } catch (Exception e) {
                break;
            }
        }
        if (iKey == iKeyMax) {
            bCertMissing = false;
        }

        if (bKeyMissing || bCertMissing) {
            msg = "generateCertRequests: Missing key or certificate.";
            log.error(msg);
            throw new InvalidDeviceException(msg);
        }

        try {
            // 5. PKCS#10 Antraege ueber die Zertifikate erzeugen
            for (int i = 0; i < iKeyMax; i++) {
                String strCN = null;
                String strAccountID = null;
                String strName = "";
                Name subject = new Name();
                ASN1Object[] asn1Object = new ASN1Object[1];

                // Reads the account id from the certificate subject. The subject is upper-cased
                // and split at every comma and equals sign, and each token is compared with the
                // one after it. For example, "CN=ABC,SERIALNUMBER=1234567890X" yields CN "ABC" and
                // SERIALNUMBER "1234567890X". Tokens are not trimmed, so a name part with
                // surrounding spaces does not match.
                try {
                    X509Certificate cert = new X509Certificate(baX509Certs[i]);
                    String strSub = cert.getSubjectDN().getName();
                    strSub = strSub.toUpperCase();
                    String[] strSubsParts = strSub.split("[,=]");
                    for (int iPart = 0; iPart < strSubsParts.length - 1; iPart++) {
                        if (strSubsParts[iPart].equalsIgnoreCase("CN") && (strSubsParts.length > iPart + 1)) {
                            strCN = strSubsParts[iPart + 1];
                        }
                        if (strSubsParts[iPart].equalsIgnoreCase("SERIALNUMBER") && (strSubsParts.length > iPart + 1)) {
                            strAccountID = strSubsParts[iPart + 1];
                        }
                    }
                    // A serial-number value longer than 10 characters is trimmed and loses its
                    // last character. For example, "1234567890X" (11 characters) becomes
                    // "1234567890".
                    if ((strAccountID != null) && (strAccountID.length() > 10)) {
                        strAccountID = strAccountID.trim();
                        strAccountID = strAccountID.substring(0, strAccountID.length() - 1);
                    }
                    // Without a serial number, the common name is used at any length, and the
                    // length test below then rejects anything shorter than 10 characters.
                    if ((strAccountID == null) && (strCN != null)) {
                        strAccountID = strCN;
                    }
                    if ((strAccountID == null) || (strAccountID.length() < 10)) {
                        msg = "generateCertRequests: AccountID in certificate is empty or too short.";
                        throw new InvalidDeviceException(msg);
                    }

                } catch (CertificateException e) {
                    msg = "generateCertRequests: AccountID cannot be retrieved from certificate.";
                    throw new InvalidDeviceException(msg);
                }

                asn1Object[0] = new BIT_STRING(strAccountID.getBytes());
                Attribute attribute = new Attribute(ObjectID.uniqueIdentifier, asn1Object);

                // The account id, upper-cased by the parsing above, serves both as the new subject
                // CN and as the uniqueIdentifier value.
                strName = strAccountID;
                log.debug("name: '" + strName + "'");
                log.debug(Util.toString(strName.getBytes("ISO8859_1")));
                subject.addRDN(ObjectID.commonName, strName);
                KeyUsage ext = new KeyUsage(i == iSignatureKey ? 1
                        : (i == iEncryptionKey ? 4
                        : 5));
                ExtensionRequest extensionRequest = new ExtensionRequest();
                extensionRequest.addExtension(ext);
                Attribute attribute1 = new Attribute(extensionRequest);

                CertificateRequest certificateRequest = new CertificateRequest(pubKeys[i], subject);
                certificateRequest.addAttribute(attribute);
                certificateRequest.addAttribute(attribute1);
                byte[] tbs = certificateRequest.getCertificateRequestInfo();
                log.debug("tbs:");
                log.debug(Util.toString(tbs));
                byte[] signatureValue = this.sign(tbs, pin, i);
                log.debug("signature:");
                log.debug(Util.toString(signatureValue));
                certificateRequest.setSignature(bFoundRsaRaw ? RSA_SIG_ALGORITHM : RSA_LEGACY_SIG_ALGORITHM, signatureValue);
                // Each request's DER bytes are appended in key-type order, with no separator, to
                // the single buffer that is signed afterwards.
                byte[] outBytes = certificateRequest.toByteArray();
                osOutData.write(outBytes, 0, outBytes.length);
            }

            abResult = pkcs7Sign(osOutData.toByteArray(), pin);
        } catch (GeneralSecurityException e) {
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

        log.debug("+generateCertRequests()");
        return abResult;
    }

    /**
     * This method extracts the serialNumber (account id) from a certificate.
     *
     * @param inCert The certs
     * @return The account ID contained in inCert
     * @throws InvalidDeviceException Certificate cannot be parsed or account id missing
     */
    public String getAccountIdFromCertificate(java.security.cert.X509Certificate inCert) throws InvalidDeviceException {
        // Uses the same subject parsing as generateCertRequests, with one difference: the common
        // name is used as the fallback only when it is exactly 10 characters long. For example,
        // with no SERIALNUMBER and CN "12345678901", the id stays null and InvalidDeviceException
        // is thrown.
        String strCN = null;
        String acountId = null;
        String msg = null;
        try {
            X509Certificate cert = new X509Certificate(inCert.getEncoded());

            // get account Id from certificate.
            String strSub = cert.getSubjectDN().getName();
            strSub = strSub.toUpperCase();

            String[] strSubsParts = strSub.split("[,=]");
            for (int iPart = 0; iPart < strSubsParts.length - 1; iPart++) {
                if (strSubsParts[iPart].equalsIgnoreCase("CN") && (strSubsParts.length > iPart + 1)) {
                    strCN = strSubsParts[iPart + 1];
                }

                if (strSubsParts[iPart].equalsIgnoreCase("SERIALNUMBER") && (strSubsParts.length > iPart + 1)) {
                    acountId = strSubsParts[iPart + 1];
                }
            }

            // As in generateCertRequests, an id of more than 10 characters is trimmed and its last
            // character dropped.
            if ((acountId != null) && (acountId.length() > 10)) {
                acountId = acountId.trim();
                acountId = acountId.substring(0, acountId.length() - 1);
            }

            if ((acountId == null) && (strCN != null) && (strCN.length() == 10)) {
                acountId = strCN;
            }

            if ((acountId == null) || (acountId.length() < 10)) {
                msg = "generateNewCertRequests: AccountID in certificate is empty or too short.";
                throw new InvalidDeviceException(msg);
            }

            return acountId;

        } catch (CertificateException e) {
            // The parse error is not passed on as a cause; only the message reaches the caller.
            msg = "generateNewCertRequests: AccountID cannot be retrieved from certificate.";
            throw new InvalidDeviceException(msg);
        }
    }

    /**
     * Checks if one of the norrivia tokens has a self signed certificate.
     *
     * @param pin the pin
     * @return true if one of the norrivia tokens has a self signed certificate, false if both dont have a SS cert.
     * @throws SecurityDeviceException the security device exception could occure if there is no norrivia key
     */
    public boolean hasSelfSignedCert(String pin) throws SecurityDeviceException {
        // Looks at each key type's certificate in order and stops at the first one that counts as
        // self-signed. That means a certificate that is not a CA and whose subject and issuer
        // names match ignoring case. The decision rests on names only; no signature is verified.
        log.debug("+hasSelfSignedCert()");
        boolean bHasSelfSignedCert = false;
        String msg = "";
        byte[] baCert = null;
        for (int type = 0; type < iKeyMax; ++type) {
            baCert = this.getCertificate(pin, type);
            X509Certificate cert = null;
            // A fresh BasicConstraints is used for the CA test when the certificate has no such
            // extension; the generated self-signed certificates carry one with CA false.
            BasicConstraints bc = new BasicConstraints();
            try {

                cert = new X509Certificate(baCert);
                V3Extension isIssuer = cert.getExtension(BasicConstraints.oid);
                // Certificates without BasicConstraints are treated as non-CA
                if (isIssuer != null) {
                    bc.init(isIssuer.toASN1Object());
                }
            } catch (CertificateException e) {
                msg = "hasSelfSignedCert: Cannot analyze certificate. " + e.getMessage();
                log.debug(msg);
            } catch (X509ExtensionInitException e) {
                msg = "hasSelfSignedCert: Cannot analyze certificate. " + e.getMessage();
                log.debug(msg);
            } catch (X509ExtensionException e) {
                msg = "hasSelfSignedCert: Cannot analyze certificate. " + e.getMessage();
                log.debug(msg);
            }

            if (cert == null) {
                continue;
            }

            String strSub = cert.getSubjectDN().getName();
            String strIss = cert.getIssuerDN().getName();
            boolean bIsCA = bc.ca();
            log.debug("Zertifikat mit SubjectDN '" + strSub + "' hat IssuerDN '" + strIss + "' mit isCA = " + bIsCA + ".");
            if (!bIsCA && strSub.equalsIgnoreCase(strIss)) {
                bHasSelfSignedCert = true;
                break;
            }
        }
        log.debug("-hasSelfSignedCert()");
        return bHasSelfSignedCert;
    }

    /**
     * Computes the fingerprint for all certificate signing requests contained in the given asn1Chain. The fingerprint is computed by XORing the fingerprints of all requests. The fingerprint of a request includes all of its attributes!
     * <p/>
     * Entries that cannot be parsed as certificate requests are skipped.
     *
     * @param asn1Chain - the ASN.1 certificate chain over which the fingerprint shall be computed.
     * @return the fingerprint of the certificate chain.
     */
    @Override
    public String getFingerPrint(final byte[] asn1Chain) {
        // Combines the fingerprints of all parseable certificate requests by XOR. The result does
        // not depend on their order, and two identical requests cancel each other out. Entries
        // that are null or fail to parse contribute nothing. The XOR assumes every fingerprint has
        // the same length as the first one.
        ASN1[] asn1Array = parseASN1(asn1Chain);
        byte[] fingerprint = null;
        for (int i = 0; i < asn1Array.length; i++) {
            if (asn1Array[i] != null) {
                CertificateRequest certificateRequest = null;
                try {
                    certificateRequest = new CertificateRequest(asn1Array[i].toByteArray());
                } catch (PKCSParsingException e) {
                    log.info("Found an invalid certificate request, fingerprint calculation skips this entry");
                }
                if (certificateRequest != null) {
                    if (fingerprint == null) {
                        // The first valid request's fingerprint becomes the accumulator as it is;
                        // later fingerprints are folded into it.
                        fingerprint = certificateRequest.getFingerprint();
                        log.debug("Fingerprint " + (i + 1) + ": " + iaik.utils.Util.toString(fingerprint, ":"));
                    } else {
                        byte[] xor1 = certificateRequest.getFingerprint();
                        log.debug("Fingerprint " + (i + 1) + ": " + iaik.utils.Util.toString(xor1, ":"));
                        // The accumulator is copied into xor2 first, because it is also the output
                        // array of xorBlock.
                        byte[] xor2 = new byte[fingerprint.length];
                        CryptoUtils.copyBlock(fingerprint, xor2);
                        CryptoUtils.xorBlock(xor1, xor2, fingerprint);
                    }
                }
            }
        }
        log.debug("Fingerprint: " + iaik.utils.Util.toString(fingerprint, ":"));
        // The result is rendered as colon-separated text.
        return iaik.utils.Util.toString(fingerprint, ":");
    }

    /**
     * Returns the public key stored for the given key type index, or null when none exists. The
     * presence probes treat null or any exception as a missing key.
     */
    protected abstract PublicKey getPublicKey(int type) throws SecurityDeviceException;

    /**
     * Stores a certificate chain for the given key type under the given alias.
     * generateSelfsignedCertificate calls it with a single certificate and an empty alias.
     */
    protected abstract void setCertificate(Certificate[] certChain, String alias,
            int keyType, String pin) throws SecurityDeviceException;

    /**
     * Generates the key pairs of the token and returns the PUK, which the registration methods
     * pass into the RegistrationInfo. The activation code may be null on the token-binding path.
     */
    protected abstract String generateKeypair(String pin, String activationCode,
            RegistrationStepListener registrationStepListener) throws SecurityDeviceException;
}
