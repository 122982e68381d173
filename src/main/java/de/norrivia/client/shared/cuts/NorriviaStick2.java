/*
 * Drives a smart-card applet through the shared card channel, using APDUHelper for every card
 * command. init opens the channel and reads the applet id and version. The registration methods
 * check which keys and certificates the card holds and generate or reuse them. They then build two
 * PKCS#10 requests, one for the signature key (index 0) and one for the encryption key (index 1).
 * Each request is signed by PSS-padding it in software and running the raw RSA step on the card.
 * The channel is static and shared by all instances. init must run first, and most card operations
 * select the applet and verify the PIN before they act. initToken and generateKeypair leave the
 * card manager selected, so the code that follows selects the applet again.
 */
package de.norrivia.client.shared.cuts;

import com.tellanor.helper.StringHelper;

import de.norrivia.client.shared.NorriviaToken;
import de.norrivia.client.shared.GenericSecurityDevice;
import de.norrivia.client.shared.RegistrationInfo;
import de.norrivia.client.shared.RegistrationStepListener;
import de.norrivia.client.shared.SecurityDevice;
import de.norrivia.client.shared.TokenParamSpec;
import de.norrivia.client.shared.cardlayer.CardChannel;
import de.norrivia.client.shared.cardlayer.CardException;
import de.norrivia.client.shared.cardlayer.CardFactory;
import de.norrivia.client.shared.cardlayer.ctk2c.Ctk2cChannelImpl;
import de.norrivia.client.shared.cardlayer.pcsc.CardChannelImpl;
import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.InitializationErrorException;
import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.PinIncorrectException;
import de.norrivia.client.shared.exceptions.PinLockedException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.ContentInfo;
import iaik.cms.SignedData;
import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.pkcs.pkcs9.ExtensionRequest;
import iaik.utils.Util;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.KeyUsage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import com.sun.org.apache.xerces.internal.impl.dv.util.HexBin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class NorriviaStick2.
 */
public class NorriviaStick2 extends NorriviaToken implements Constants {

    /** The version. */
    public static final String VERSION = "$Id$";

    /** The log. */
    private static Logger log = LoggerFactory.getLogger(NorriviaStick2.class);

    /** The card channel. */
    private static CardChannel channel = null;

    /** The applet version. */
    private byte[] appletVersion = null;

    /** The applet id. */
    private byte[] appletId = null;

    /**
     * Instantiates a new elsterstick2.
     *
     * @param create
     *            the create
     */
    public NorriviaStick2(final boolean create) {
        // bFoundRsaRaw and mCreate are inherited flags. When create is true, each registration
        // method skips its check of what the card already holds and always generates a new key
        // pair and new self-signed certificates.
        bFoundRsaRaw = true;
        mCreate = create;
    }

    /**
     * Inits the.
     *
     * @param device
     *            the device
     * @return the int
     * @throws SecurityDeviceException
     *             Security Device exception
     */
    @Override
    public int init(TokenParamSpec device) throws SecurityDeviceException, IOException {
        // The device data has the form layer:identifier. The first token picks the card layer, and
        // the optional second token is passed on as the identifier, defaulting to an empty string.
        // Data with no tokens makes nextToken throw before the try block, so that exception is not
        // wrapped.
        String data = device.getData();

        String delim = ":";
        StringTokenizer st = new StringTokenizer(data, delim);

        CardFactory.CardLayer type = CardFactory.CardLayer.fromString(st.nextToken());
        String identifier = st.hasMoreTokens() ? st.nextToken() : "";

        try {
            log.debug("Get card channel for : '" + data + "'");
            // The channel field is static, so opening a channel here replaces it for every
            // instance of this class. The applet id used later is read back from the two known
            // channel implementations and stays null for any other implementation.
            channel = CardFactory.getInstance(type).getCardChannel(identifier, Constants.AID_AP);
            log.debug("ATR: '" + iaik.utils.Util.toString(channel.getATR()) + "'");
            if (channel instanceof CardChannelImpl) {
                appletId = ((CardChannelImpl) channel).getAid();
            } else if (channel instanceof Ctk2cChannelImpl) {
                appletId = ((Ctk2cChannelImpl) channel).getAid();
            }

            // The card manager is selected before the applet. The bytes returned by selecting the
            // applet are kept as appletVersion, and getSecurityDeviceInfo formats the first two of
            // them.
            APDUHelper.select(channel, Constants.AID_CM);
            appletVersion = APDUHelper.select(channel, appletId);

        } catch (RuntimeException | CardException | NoSuchAlgorithmException e) {
            log.error("Failed to get card channel for {} : {}", type.toString(), e.toString());
            // Only NoSuchAlgorithmException is unwrapped. Without a cause it becomes
            // InitializationErrorException. With the project's UnsupportedOperationException as
            // its cause it becomes an IOException carrying that cause. Any other cause is wrapped
            // on its own. Runtime and card exceptions are wrapped directly.
            if (e instanceof NoSuchAlgorithmException) {
                final Throwable t = ((NoSuchAlgorithmException) e).getCause();
                if (t == null) {
                    throw new InitializationErrorException(e.getMessage(), e);
                }

                log.error("With cause : {}", t.toString());
                if (t instanceof de.norrivia.client.shared.exceptions.UnsupportedOperationException) {
                    throw new IOException(t.getMessage(), t);
                } else {
                    throw new InitializationErrorException(t.getMessage(), t);
                }
            } else {
                throw new InitializationErrorException(e.getMessage(), e);
            }
        }

        // iDlg4All is returned unchanged on success, as in needsPinDialog.
        return iDlg4All;
    }

    /**
     * Register norrivia member with a random id number.
     *
     * @param pin
     *            the pin
     * @param registrationStepListener
     *            the registration step listener
     * @return the registration info
     * @throws SecurityDeviceException
     *             Security Device exception
     */
    @SuppressWarnings("deprecation")
    protected RegistrationInfo registerNorriviaMemberIdNr(final String pin,
            final RegistrationStepListener registrationStepListener) throws SecurityDeviceException {
        // Collects the DER encodings of both PKCS#10 requests back to back, signature key first;
        // this buffer becomes the registration data.
        final ByteArrayOutputStream os = new ByteArrayOutputStream();

        // Both flags start as missing, so with mCreate set the scans below are skipped and
        // everything is regenerated.
        boolean bKeyMissing = true;
        boolean bCertMissing = true;

        SecurityDeviceException sex = null;
        String msg = null;

        /* check for missing keys and certs first */

        if (!mCreate) {

            int iKey;

            // The loop stops at the first index whose public key is null or cannot be read. iKey
            // reaches 2 only when both the signature key (0) and the encryption key (1) were read,
            // so a single absent key counts as keys missing.
            for (iKey = 0; iKey < 2; iKey++) {
                try {
                    if (getPublicKey(iKey) == null) {
                        break;
                    }
                } catch (final Exception ex) {
                    break;
                }
            }
            if (iKey == 2) {
                bKeyMissing = false;
            }

            // Same scan for certificates: bCertMissing is cleared only when indexes 0 and 1 both
            // return a certificate without error.
            for (iKey = 0; iKey < 2; iKey++) {
                try {
                    if (getCertificate(iKey) == null) {
                        break;
                    }
                } catch (final Exception ex) {
                    break;
                }
            }
            if (iKey == 2) {
                bCertMissing = false;
            }

        }

        // A new random id is made on every call, even when keys and certificates are reused. It
        // goes into any new self-signed certificates and into the common name and uniqueIdentifier
        // of both requests.
        final String idNumber = createRandomIdNr();

        // Stays null unless a key pair is generated, so the returned RegistrationInfo carries a
        // PUK only after key generation.
        String puk = null;

        /* ********* generate keypair and self signed certs ********* */
        try {
            // A missing certificate with both keys present rewrites only the self-signed
            // certificates over the existing keys. A missing key, or mCreate, first generates new
            // keys and then writes both certificates.
            if (bKeyMissing || bCertMissing || mCreate) {

                if (bKeyMissing || mCreate) {
                    /* generate keypair and export puk */
                    puk = generateKeypair(pin, null, null);
                }

                if (registrationStepListener != null) {
                    registrationStepListener.onStep(RegistrationStepListener.RegistrationStepEvent.GENERATE_PKCS10_REQUESTS);
                }

                // generateKeypair ends with the card manager selected, so the applet is selected
                // again and the PIN verified before the certificates are written. Without key
                // generation this also unlocks the applet for writeCert.
                APDUHelper.select(channel, appletId);
                APDUHelper.verifyPIN(channel, pin);

                /* generate self signed certificates for key 1 and key 2 */
                for (int iKey = 0; iKey < 2; iKey++) {

                    TYPE type;
                    if (iKey == 0) {
                        type = Constants.TYPE.SIGN;
                    } else if (iKey == 1) {
                        type = Constants.TYPE.ENCR;
                    } else {
                        throw new SecurityDeviceException("Only 2 keys are supported");
                    }
                    // Each self-signed certificate is built over the public key read back from the
                    // card and signed on the card, then written into the slot of the same type.
                    final PublicKey pk = this.getPublicKey(iKey);
                    final X509Certificate cert = this.generateSelfsignedCertificate(idNumber, pk, iKey);

                    APDUHelper.writeCert(channel, cert.getEncoded(), type);
                }
            }
            /* ********** generate P10 or PKCS10 ********** */
            for (int iKey = 0; iKey < 2; iKey++) {
                // One request per key index. Both requests carry the same subject and the same
                // uniqueIdentifier, so they differ only in key, requested usage and signature.
                final Name subject = new Name();

                // The uniqueIdentifier attribute holds the id's bytes as a BIT STRING.
                final Attribute attribute = new Attribute(ObjectID.uniqueIdentifier,
                        new ASN1Object[] { new BIT_STRING(idNumber.getBytes()) });

                final PublicKey publicKey = getPublicKey(iKey);

                // Subject anlegen
                log.debug("commonName: '" + idNumber + "'");
                log.debug(Util.toString(idNumber.getBytes("ISO8859_1")));
                subject.addRDN(ObjectID.commonName, idNumber);

                // KeyUsage Extension für Signatur-/Verschlüsselungs-Zertifikat erstellen
                final KeyUsage ext;
                // Index 0 asks for key usage value 1 and index 1 for value 4, so the signature and
                // encryption requests ask for different usages.
                ext = new KeyUsage(iKey == 0 ? 1 : iKey == 1 ? 4 : 5);

                final ExtensionRequest extensionRequest = new ExtensionRequest();
                extensionRequest.addExtension(ext);
                final Attribute attribute1 = new Attribute(extensionRequest);

                // PKCS10 erzeugen
                final CertificateRequest certificateRequest = new CertificateRequest(publicKey, subject);

                certificateRequest.addAttribute(attribute); // UniqueIdentifier beifügen
                certificateRequest.addAttribute(attribute1); // Extension request ( für KeyUsage)

                // The encoded CertificationRequestInfo is the data the card signs. sign() verifies
                // the PIN, PSS-pads these bytes with SHA-256 using the card key of the same index,
                // and has the card run the raw RSA step.
                final byte[] tbs = certificateRequest.getCertificateRequestInfo();

                log.debug("tbs:");
                log.debug(Util.toString(tbs));

                final byte[] signatureValue = sign(tbs, pin, iKey);

                log.debug("signature:");
                log.debug(Util.toString(signatureValue));

                // The card's signature is attached under RSA_SIG_ALGORITHM, and toByteArray below
                // encodes the complete signed request.
                certificateRequest.setSignature(RSA_SIG_ALGORITHM, signatureValue);

                final byte[] outBytes = certificateRequest.toByteArray();

                os.write(outBytes, 0, outBytes.length);
            }
        } catch (final GeneralSecurityException gsx) {
            // Every failure is stored in sex and thrown once after the try, after one log line.
            // The project's CryptoProviderException and SecurityDeviceException pass through
            // unchanged, card errors are wrapped, other security errors become
            // CryptoProviderException, and PKCS, coding and charset errors become
            // InvalidDeviceException.
            msg = "registerNorriviaMember2: " + gsx.getMessage();
            sex = new CryptoProviderException(msg, gsx);
        } catch (final PKCSException pex) {
            msg = "registerNorriviaMember2: " + pex.getMessage();
            sex = new InvalidDeviceException(msg, pex);
        } catch (final CodingException cex) {
            msg = "registerNorriviaMember2: " + cex.getMessage();
            sex = new InvalidDeviceException(msg, cex);
        } catch (final UnsupportedEncodingException uex) {
            msg = "registerNorriviaMember2: " + uex.getMessage();
            sex = new InvalidDeviceException(msg, uex);
        } catch (final de.norrivia.client.shared.exceptions.CryptoProviderException ex) {
            msg = "registerNorriviaMember2: " + ex.getMessage();
            sex = ex;
        } catch (final SecurityDeviceException ex) {
            msg = "registerNorriviaMember2: " + ex.getMessage();
            sex = ex;
        } catch (final CardException ex) {
            msg = "registerNorriviaMember2: " + ex.getMessage();
            sex = new SecurityDeviceException(ex);
        }
        if (sex != null) {
            log.error(msg);
            throw sex;
        }

        // The registration data is the two DER requests concatenated, signature request first.
        final RegistrationInfo ret = new RegistrationInfo(os.toByteArray(), puk);

        return ret;
    }

    /**
     * Register norrivia member token binding delegate.
     *
     * @param tokenBindingVerifier
     *            the token binding verifier
     * @param tokenBindingChallengeDigestAlgorithmId
     *            the token binding challenge digest algorithm id
     * @param pin
     *            the pin
     * @param registrationStepListener
     *            the registration step listener
     * @return the registration info
     * @throws SecurityDeviceException
     *             Security Device exception
     * @see de.norrivia.client.shared.NorriviaToken#registerNorriviaMemberTokenBindingDelegate(byte[],
     *      iaik.asn1.structures.AlgorithmID, java.lang.String,
     *      de.norrivia.client.shared.RegistrationStepListener)
     */
    @Override
    public RegistrationInfo registerNorriviaMemberTokenBindingDelegate(final byte[] tokenBindingVerifier,
            final AlgorithmID tokenBindingChallengeDigestAlgorithmId, final String pin,
            final RegistrationStepListener registrationStepListener) throws SecurityDeviceException {
        // Calls the non-delegate variant with the same arguments, so both entry points behave the
        // same on this device.
        return this.registerNorriviaMemberTokenBinding(tokenBindingVerifier, tokenBindingChallengeDigestAlgorithmId, pin,
                registrationStepListener);
    }

    /**
     * Register norrivia member token binding.
     *
     * @param tokenBindingVerifier
     *            the token binding verifier
     * @param tokenBindingChallengeDigestAlgorithmId
     *            the token binding challenge digest algorithm id
     * @param pin
     *            the pin
     * @param registrationStepListener
     *            the registration step listener
     * @return the registration info
     * @throws SecurityDeviceException
     *             Security Device exception
     * @see de.norrivia.client.shared.NorriviaToken#registerNorriviaMemberTokenBinding(byte[],
     *      iaik.asn1.structures.AlgorithmID, java.lang.String,
     *      de.norrivia.client.shared.RegistrationStepListener)
     */
    @Override
    public RegistrationInfo registerNorriviaMemberTokenBinding(final byte[] tokenBindingVerifier,
            final AlgorithmID tokenBindingChallengeDigestAlgorithmId, final String pin,
            final RegistrationStepListener registrationStepListener) throws SecurityDeviceException {
        // The request subject gets this fixed common name rather than the random id. The random id
        // still goes into the uniqueIdentifier attribute and into any new self-signed
        // certificates.
        final String commonName = "0000000000";
        final ByteArrayOutputStream os = new ByteArrayOutputStream();

        boolean bKeyMissing = true;
        boolean bCertMissing = true;

        SecurityDeviceException sex = null;
        String msg = null;

        /* check for missing keys and certs first */

        if (!mCreate) {

            int iKey;

            // Same presence scan as in registerNorriviaMemberIdNr: iKey reaches 2 only if both
            // keys were read without error.
            for (iKey = 0; iKey < 2; iKey++) {
                try {
                    if (getPublicKey(iKey) == null) {
                        break;
                    }
                } catch (final Exception ex) {
                    break;
                }
            }
            if (iKey == 2) {
                bKeyMissing = false;
            }

            // bCertMissing is cleared only when both certificates read without error.
            for (iKey = 0; iKey < 2; iKey++) {
                try {
                    if (getCertificate(iKey) == null) {
                        break;
                    }
                } catch (final Exception ex) {
                    break;
                }
            }
            if (iKey == 2) {
                bCertMissing = false;
            }

        }

        final String idNumber = createRandomIdNr();

        String puk = null;
        /* ********* generate keypair and self signed certs ********* */

        final List<CertificateRequest> certificateRequests = new ArrayList<>();

        // Requests are collected as objects rather than encoded into a byte stream, and returned
        // through the certificate request list of the result.
        try {
            // Same decision as in the id-number flow: generate keys if one is missing or mCreate
            // is set, and rewrite both self-signed certificates if anything is missing.
            if (bKeyMissing || bCertMissing || mCreate) {

                if (bKeyMissing || mCreate) {
                    /* generate keypair and export puk */
                    puk = generateKeypair(pin, null, null);
                }

                if (registrationStepListener != null) {
                    registrationStepListener.onStep(RegistrationStepListener.RegistrationStepEvent.GENERATE_PKCS10_REQUESTS);
                }

                // generateKeypair leaves the card manager selected, so the applet is selected
                // again and the PIN verified before writing certificates.
                APDUHelper.select(channel, appletId);
                APDUHelper.verifyPIN(channel, pin);

                /* generate self signed certificates for key 1 and key 2 */
                for (int iKey = 0; iKey < 2; iKey++) {

                    TYPE type;
                    if (iKey == 0) {
                        type = Constants.TYPE.SIGN;
                    } else if (iKey == 1) {
                        type = Constants.TYPE.ENCR;
                    } else {
                        throw new SecurityDeviceException("Only 2 keys are supported");
                    }
                    final PublicKey pk = this.getPublicKey(iKey);
                    final X509Certificate cert = this.generateSelfsignedCertificate(idNumber, pk, iKey);

                    APDUHelper.writeCert(channel, cert.getEncoded(), type);
                }
            }
            /* ********** generate P10 or PKCS10 ********** */
            for (int iKey = 0; iKey < 2; iKey++) {
                final Name subject = new Name();

                // uniqueIdentifier carries the random id even though the subject common name is
                // the fixed value.
                final Attribute attribute = new Attribute(ObjectID.uniqueIdentifier,
                        new ASN1Object[] { new BIT_STRING(idNumber.getBytes()) });

                final PublicKey publicKey = getPublicKey(iKey);

                // Subject anlegen
                log.debug("commonName: '" + commonName + "'");
                log.debug(Util.toString(idNumber.getBytes("ISO8859_1")));
                subject.addRDN(ObjectID.commonName, commonName);

                // KeyUsage Extension für Signatur-/Verschlüsselungs-Zertifikat erstellen
                final KeyUsage ext;
                // Same usage split as the id-number flow: value 1 for the signature key, 4 for the
                // encryption key.
                ext = new KeyUsage(iKey == 0 ? 1 : iKey == 1 ? 4 : 5);

                final ExtensionRequest extensionRequest = new ExtensionRequest();
                extensionRequest.addExtension(ext);
                final Attribute attribute1 = new Attribute(extensionRequest);

                // The token binding attribute holds the verifier as an OCTET STRING followed by
                // the digest algorithm's object identifier. When no algorithm is given, SHA-256 is
                // used.
                final Attribute tokenBindingAttribute = new Attribute(de.norrivia.client.shared.GenericSecurityDevice.OID_TOKEN_BINDING_VERIFIER,
                        new ASN1Object[] { new OCTET_STRING(tokenBindingVerifier), (tokenBindingChallengeDigestAlgorithmId != null ? tokenBindingChallengeDigestAlgorithmId : AlgorithmID.sha256).getAlgorithm() });

                // print
                System.err.println("TokenBinding-Attribute:\n" +
                                   StringHelper.formatASN1Object(tokenBindingAttribute.toASN1Object(),
                                                                 0));

                // PKCS10 erzeugen
                final CertificateRequest certificateRequest = new CertificateRequest(publicKey, subject);

                certificateRequest.addAttribute(attribute); // UniqueIdentifier beifügen
                certificateRequest.addAttribute(attribute1); // Extension request ( für KeyUsage)
                certificateRequest.addAttribute(tokenBindingAttribute); // Token Binding

                // The request info is taken after all three attributes are added, so the card's
                // signature also covers the token binding attribute.
                final byte[] tbs = certificateRequest.getCertificateRequestInfo();

                log.debug("tbs:");
                log.debug(Util.toString(tbs));

                final byte[] signatureValue = sign(tbs, pin, iKey);

                log.debug("signature:");
                log.debug(Util.toString(signatureValue));

                certificateRequest.setSignature(RSA_SIG_ALGORITHM, signatureValue);

                // Each signed request is kept whole. A failure in the second iteration throws
                // before the result is built, so no partial list is returned.
                certificateRequests.add(certificateRequest);
            }
        } catch (final GeneralSecurityException gsx) {
            msg = "registerNorriviaMember2: " + gsx.getMessage();
            sex = new CryptoProviderException(msg, gsx);
        } catch (final PKCSException pex) {
            msg = "registerNorriviaMember2: " + pex.getMessage();
            sex = new InvalidDeviceException(msg, pex);
        } catch (final CodingException cex) {
            msg = "registerNorriviaMember2: " + cex.getMessage();
            sex = new InvalidDeviceException(msg, cex);
        } catch (final UnsupportedEncodingException uex) {
            msg = "registerNorriviaMember2: " + uex.getMessage();
            sex = new InvalidDeviceException(msg, uex);
        } catch (final de.norrivia.client.shared.exceptions.CryptoProviderException ex) {
            msg = "registerNorriviaMember2: " + ex.getMessage();
            sex = ex;
        } catch (final SecurityDeviceException ex) {
            msg = "registerNorriviaMember2: " + ex.getMessage();
            sex = ex;
        } catch (final CardException ex) {
            msg = "registerNorriviaMember2: " + ex.getMessage();
            sex = new SecurityDeviceException(ex);
        }
        if (sex != null) {
            log.error(msg);
            throw sex;
        }

        // For this flow the raw registration data is empty; callers read the signed requests from
        // getCertificateRequestList instead.
        final RegistrationInfo ret = new RegistrationInfo(new byte[0], puk);
        ret.getCertificateRequestList().addAll(certificateRequests);

        return ret;
    }

    /**
     * Register norrivia member activation id.
     *
     * @param activationCode
     *            the activation code
     * @param activationId
     *            the activation id
     * @param pin
     *            the pin
     * @param commonName
     *            the common name
     * @param accountId
     *            the account id
     * @param registrationStepListener
     *            registration step listener
     * @return the registration info
     * @throws SecurityDeviceException
     *             Security Device exception
     * @throws de.norrivia.client.shared.exceptions.UnsupportedOperationException
     */
    @SuppressWarnings("deprecation")
    public RegistrationInfo registerNorriviaMemberActivationId(final String activationCode, final String activationId,
            final String pin, final String commonName, final String accountId,
            final RegistrationStepListener registrationStepListener)
            throws SecurityDeviceException, de.norrivia.client.shared.exceptions.UnsupportedOperationException {
        boolean bKeyMissing = true;
        boolean bCertMissing = true;
        int iKey;

        /* check for missing keys and certs first */

        try {
            // Key and certificate checks are the same as in registerNorriviaMemberIdNr, except that
            // any errors raised later in this method are wrapped into InvalidDeviceException.
            if (!mCreate) {

                // The loop stops at the first unreadable or null key; both keys must be present
                // for bKeyMissing to be cleared.
                for (iKey = 0; iKey < 2; iKey++) {
                    try {
                        if (getPublicKey(iKey) == null) {
                            break;
                        }
                    } catch (final Exception ex) {
                        break;
                    }
                }
                if (iKey == 2) {
                    bKeyMissing = false;
                }

                // Same scan for the two certificates.
                for (iKey = 0; iKey < 2; iKey++) {
                    try {
                        if (getCertificate(iKey) == null) {
                            break;
                        }
                    } catch (final Exception ex) {
                        break;
                    }
                }
                if (iKey == 2) {
                    bCertMissing = false;
                }

            }
            /* ********* generate keypair and self signed certs ********* */

            String puk = null;

            // Here the activation code and the step listener are passed on to key generation,
            // unlike the other two registration flows, which pass null.
            if (bKeyMissing || bCertMissing || mCreate) {

                if (bKeyMissing || mCreate) {
                    /* generate keypair and export puk */
                    puk = generateKeypair(pin, activationCode, registrationStepListener);
                }

                if (registrationStepListener != null) {
                    registrationStepListener.onStep(RegistrationStepListener.RegistrationStepEvent.GENERATE_PKCS10_REQUESTS);
                }

                // Selecting the applet again and verifying the PIN are needed because
                // generateKeypair ends with the card manager selected.
                APDUHelper.select(channel, appletId);
                APDUHelper.verifyPIN(channel, pin);

                /* generate self signed certificates for key 1 and key 2 */
                for (iKey = 0; iKey < 2; iKey++) {

                    TYPE type;
                    if (iKey == 0) {
                        type = Constants.TYPE.SIGN;
                    } else if (iKey == 1) {
                        type = Constants.TYPE.ENCR;
                    } else {
                        throw new SecurityDeviceException("Only 2 keys are supported");
                    }
                    final PublicKey pk = this.getPublicKey(iKey);
                    // New self-signed certificates carry accountId as issuer and subject common
                    // name, rather than a random id.
                    final X509Certificate cert = this.generateSelfsignedCertificate(accountId, pk, iKey);

                    APDUHelper.writeCert(channel, cert.getEncoded(), type);
                }
            } else {
                // Only when keys and certificates are reused are the existing certificates checked
                // against the account id; new certificates are built from accountId.
                checkCertsMatchToAccountID(accountId);
            }
            /* ********** generate P10 or PKCS10 ********** */
            final List<CertificateRequest> p10 = new ArrayList<>();
            for (iKey = 0; iKey < 2; iKey++) {
                final Name subject = new Name();

                // uniqueIdentifier holds accountId, while the subject common name is the caller's
                // commonName.
                final Attribute attribute = new Attribute(ObjectID.uniqueIdentifier,
                        new ASN1Object[] { new BIT_STRING(accountId.getBytes()) });

                final PublicKey publicKey = getPublicKey(iKey);

                // Subject anlegen
                log.debug("commonName: '" + commonName + "'");
                log.debug(Util.toString(commonName.getBytes("ISO8859_1")));
                subject.addRDN(ObjectID.commonName, commonName);

                // KeyUsage Extension für Signatur-/Verschlüsselungs-Zertifikat erstellen
                final KeyUsage ext;
                // Value 1 for the signature key and 4 for the encryption key, as in the other
                // flows.
                ext = new KeyUsage(iKey == 0 ? 1 : iKey == 1 ? 4 : 5);

                final ExtensionRequest extensionRequest = new ExtensionRequest();
                extensionRequest.addExtension(ext);
                final Attribute attribute1 = new Attribute(extensionRequest);

                // PKCS10 erzeugen
                final CertificateRequest certificateRequest = new CertificateRequest(publicKey, subject);

                certificateRequest.addAttribute(attribute); // UniqueIdentifier beifügen
                certificateRequest.addAttribute(attribute1); // Extension request ( für KeyUsage)

                final byte[] tbs = certificateRequest.getCertificateRequestInfo();

                log.debug("tbs:");
                log.debug(Util.toString(tbs));

                final byte[] signatureValue = sign(tbs, pin, iKey);

                log.debug("signature:");
                log.debug(Util.toString(signatureValue));

                certificateRequest.setSignature(RSA_SIG_ALGORITHM, signatureValue);

                p10.add(certificateRequest);

            }

            // Both signed requests are combined into one data block. It is then wrapped as CMS
            // authenticated data built with activationCode and activationId, and that wrapped
            // result becomes the registration data.
            final byte[] dataToMac = GenericSecurityDevice.createRegData(p10.toArray(new CertificateRequest[0]));

            final byte[] regData = GenericSecurityDevice.generateCMSAuthenticatedData(dataToMac, activationCode,
                    activationId);

            final RegistrationInfo ret = new RegistrationInfo(regData, puk);

            return ret;
        } catch (final InvalidKeyException | UnsupportedEncodingException
                | X509ExtensionException | PKCSException | SignatureException
                | CodingException | NoSuchAlgorithmException
                | InvalidAlgorithmParameterException | InvalidParameterSpecException
                | CMSException | CardException | CertificateException
                | BadPaddingException | InvalidKeySpecException ex) {
            // The listed library and card exceptions become InvalidDeviceException with this
            // prefix. A SecurityDeviceException thrown by the helpers is not caught and reaches
            // the caller as it is.
            final String msg = "registerNorriviaMemberAccountId: " + ex.getMessage();
            throw new InvalidDeviceException(msg, ex);
        }

    }

    /**
     * initToken: initialize the token.
     *
     * @param tokenLabel
     *            the token label
     * @param pin
     *            the pin
     * @return the string
     * @throws SecurityDeviceException
     *             Security Device exception
     */
    public synchronized String initToken(final String tokenLabel, final String pin) throws SecurityDeviceException {
        log.info("initToken()");
        log.debug("Thread: " + Thread.currentThread());
        // The PUK is 15 characters drawn by createPassword from its 54-character alphabet.
        final int iPinLen = 15;
        final String soPin = createPassword(iPinLen);
        final char[] szSoPin = soPin.toCharArray();

        // setPUK is sent before setPIN; after a CardException the PUK may not be set, so the
        // failure is thrown and no PUK is returned.
        try {
            APDUHelper.select(channel, appletId);
            APDUHelper.setPUK(channel, soPin);
            APDUHelper.setPIN(channel, pin);
            // The PIN just set is verified at once, and then the card manager is selected, so
            // callers must select the applet again before further applet commands.
            APDUHelper.verifyPIN(channel, pin);

            APDUHelper.select(channel, Constants.AID_CM);
        } catch (final CardException e) {
            throw new SecurityDeviceException(e);
        }

        // The generated PUK is returned and not kept in any field, so the caller holds the only
        // copy.
        return new String(szSoPin);
    }

    /**
     * Create a random password of the given length.
     *
     * @param length
     *            the length
     * @return the string
     */
    public static String createPassword(final int length) {
        // 54 characters: the digits 2 to 9 and the Latin letters without i, l and o in either
        // case, so 0/O and 1/l/I cannot be confused.
        final String allowedChars = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKMNPQRSTUVWXYZ";
        final SecureRandom random = new SecureRandom();

        final StringBuilder pass = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            // nextInt(54) gives each character the same chance, and every position is drawn on its
            // own. Length 0 returns an empty string, and a negative length fails when the builder
            // is created.
            pass.append(allowedChars.charAt(random.nextInt(allowedChars.length())));
        }

        return pass.toString();
    }

    /**
     * Generate selfsigned certificate.
     *
     * @param idNummer
     *            the id nummer
     * @param publicKey
     *            the public key
     * @param iType
     *            the i type
     * @return the x509 certificate
     * @throws X509ExtensionException
     *             the X509Extension exception
     * @throws InvalidKeyException
     *             the invalid key exception
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws InvalidKeySpecException
     * @throws CardException
     * @throws CodingException
     * @throws BadPaddingException
     * @throws CertificateException
     * @throws SecurityDeviceException
     */
    private X509Certificate generateSelfsignedCertificate(final String idNummer, final PublicKey publicKey,
            final int iType) throws X509ExtensionException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, CardException, CodingException, BadPaddingException, CertificateException,
            SecurityDeviceException {

        // Index 0 maps to the signature slot and 1 to the encryption slot. Any other index throws
        // an unchecked RuntimeException here, unlike the SecurityDeviceException used by the
        // accessor methods.
        TYPE type;
        if (iType == 0) {
            type = Constants.TYPE.SIGN;
        } else if (iType == 1) {
            type = Constants.TYPE.ENCR;
        } else {
            throw new RuntimeException("Only 2 keys are supported");
        }

        final iaik.x509.X509Certificate certificate = new iaik.x509.X509Certificate();

        // The calendar starts at the current time. Adding 1825 days gives five 365-day years of
        // validity.
        final GregorianCalendar date = (GregorianCalendar) GregorianCalendar.getInstance();
        // today
        certificate.setValidNotBefore(date.getTime());

        // create an end date
        date.add(Calendar.DAY_OF_YEAR, 1825);
        certificate.setValidNotAfter(date.getTime());

        // Issuer and subject are the same one-RDN name, so the certificate names itself as issuer.
        // The serial number is the current time in milliseconds.
        final Name issuer = new Name();
        issuer.addRDN(ObjectID.commonName, idNummer);

        // set issuer and subject, serial number, and extensions
        certificate.setIssuerDN(issuer);
        certificate.setSubjectDN(issuer);
        certificate.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));

        // Both slots get key usage value 5, and BasicConstraints(false) marks the certificate as
        // not a CA.
        final KeyUsage extKeyUsage = new KeyUsage(5);
        certificate.addExtension(extKeyUsage);

        final BasicConstraints extBasicConstraints = new BasicConstraints(false);
        certificate.addExtension(extBasicConstraints);

        certificate.setPublicKey(publicKey);
        // The algorithm must be set before getTBSCertificate, because the signature algorithm
        // identifier is part of the to-be-signed structure in X.509.
        certificate.setSignatureAlgorithm(AlgorithmID.rsassaPss);

        final byte[] tbs = certificate.getTBSCertificate();

        // The card's public key supplies the RSA modulus size for PSS padding with SHA-256. The
        // padded block goes to the card for the raw private-key operation, and the value returned
        // is used directly as the signature.
        final PublicKey pk = APDUHelper.getKey(channel, type, false);
        final byte[] rawPSS = GenericSecurityDevice.padPSS(tbs, AlgorithmID.sha256.getMessageDigestInstance(), (RSAKey) pk);
        final byte[] signature = APDUHelper.sign(channel, rawPSS, type);

        certificate.setSignature(signature);

        return certificate;
    }

    /**
     * Import reply.
     *
     * @param pkcs7Reply
     *            the pkcs7 reply
     * @param pin
     *            the pin
     * @throws SecurityDeviceException
     *             Security Device exception
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     * @see de.norrivia.client.shared.NorriviaToken#importReply(byte[], java.lang.String)
     */
    @SuppressWarnings({ "deprecation" })
    @Override
    public void importReply(final byte[] pkcs7Reply, final String pin) throws SecurityDeviceException, IOException {
        log.debug("++importReply()");
        log.debug("Thread: " + Thread.currentThread());

        // channel is null before init and after a successful release.
        if (channel == null) {
            throw new InitializationErrorException("channel ist NULL, init() wurde nicht aufgerufen oder mit Fehler beendet.");
        }

        try {
            // A failed PIN check is reported as InitializationErrorException, not as a PIN error;
            // loadKeystore then selects the applet and verifies again.
            APDUHelper.verifyPIN(channel, pin);
        } catch (final CardException e) {
            throw new InitializationErrorException(e.getMessage(), e);
        }

        loadKeystore(pin);
        de.norrivia.client.shared.Util.dumpPkcs7Reply(pkcs7Reply);

        ContentInfo contentInfo = null;
        int iKeys = 0;
        String keySizeAliasExtension = "";
        // The reply may hold several consecutive ASN.1 objects, and each must be a CMS ContentInfo
        // of type signedData.
        final ASN1[] asn1Objects = parseASN1(pkcs7Reply);

        // The encoded public keys of both card keys are the match targets. A reply certificate is
        // assigned to a slot only when its encoded key is byte-equal to one of them.
        final byte[] signatureKey = this.getPublicKey(0).getEncoded();
        final byte[] encryptionKey = this.getPublicKey(1).getEncoded();

        for (int iObjNr = 0; iObjNr < asn1Objects.length; iObjNr++) {
            final ASN1Object pkcs7asn1 = asn1Objects[iObjNr].toASN1Object();
            try {
                contentInfo = new ContentInfo(pkcs7asn1);
            } catch (final CMSParsingException e) {
                log.error(e.getMessage());
                throw new InvalidDeviceException("importReply: invalid PKCS7 reply: ", e);
            }
            // Any object that parses but is not signedData aborts the whole import.
            if (!contentInfo.getContentType().equals(ObjectID.pkcs7_signedData)) {
                throw new InvalidDeviceException("importReply: invalid PKCS7 reply.");
            }
            final SignedData signedData = (SignedData) contentInfo.getContent();
            final Certificate[] certificates = signedData.getCertificates();
            for (int iCertNr = 0; iCertNr < certificates.length; iCertNr++) {
                final Certificate certificate = certificates[iCertNr];
                final byte[] publicKey = certificate.getPublicKey().getEncoded();

                // On the first certificate whose key matches, findUserCert picks the user
                // certificate from all certificates of this SignedData, and that one is written to
                // the matched slot. The inner loop then stops, so each reply object fills at most
                // one slot.
                if (Arrays.equals(publicKey, signatureKey)) {
                    final Certificate cert = de.norrivia.client.shared.Util.findUserCert(certificates);
                    this.setCertificate(new Certificate[] { cert }, keySizeAliasExtension, 0, pin);
                    iKeys++;
                    break;
                } else if (Arrays.equals(publicKey, encryptionKey)) {
                    final Certificate cert = de.norrivia.client.shared.Util.findUserCert(certificates);
                    this.setCertificate(new Certificate[] { cert }, keySizeAliasExtension, 1, pin);
                    iKeys++;
                    break;
                }
            }
        }
        // At least two matched reply objects are required. Certificates already written by this
        // loop stay on the card when this check fails.
        if (iKeys < 2) {
            throw new InvalidDeviceException(
                    "importReply: Fehler im PKCS7 reply (unvollständig oder falsche Zertifikate)");
        }
        log.debug("--importReply()");
    }

    /**
     * Verifies the PIN on the card first, failing with InitializationErrorException, and only then
     * lets the superclass build the requests.
     */
    @SuppressWarnings("deprecation")
    @Override
    public byte[] generateCertRequests(final String pin) throws SecurityDeviceException {
        try {
            APDUHelper.verifyPIN(channel, pin);
        } catch (final CardException e) {
            throw new InitializationErrorException(e.getMessage(), e);
        }

        return super.generateCertRequests(pin);

    }

    /**
     * Checks if is token initialized.
     *
     * @param channel
     *            the card channel
     * @param pin
     *            the pin
     * @return true, if is token initialized
     */
    private boolean isTokenInitialized(final CardChannel channel, final String pin) {
        // Reports true only when the PIN verifies. Any exception, including a wrong PIN, is logged
        // and gives false.
        try {
            APDUHelper.verifyPIN(channel, pin);
            return true;
        } catch (final Exception e) {
            log.warn("Cannot verify PIN", e);
            return false;
        }
    }

    /**
     * Returns the inherited iDlg4All value without consulting the card.
     */
    @Override
    public int needsPinDialog() {
        return iDlg4All;
    }

    /**
     * @see de.norrivia.client.shared.NorriviaToken#getSecurityDeviceInfo(java.util.Map)
     */
    @SuppressWarnings("deprecation")
    @Override
    public int getSecurityDeviceInfo(final Map<String, String> infos) throws SecurityDeviceException {
        // length > 1 skips a null or one-byte id. The id is written as upper-case hex, for example
        // bytes 0xA0 0x01 become "A001".
        if ((appletId != null) && (appletId.length > 1)) {
            final String id = HexBin.encode(appletId);
            infos.put(SecurityDevice.SecurityDeviceInfos.AppletId.name(), id);
        }

        if ((appletVersion != null) && (appletVersion.length > 1)) {
            // Only the first two version bytes are used, each as at least two decimal digits;
            // bytes 1 and 7 give "01.07".
            final String version = String.format("%02d.%02d", appletVersion[0], appletVersion[1]);
            infos.put(SecurityDevice.SecurityDeviceInfos.AppletVersion.name(), version);
        }

        // Returns the size of the whole map, including any entries the caller put in beforehand.
        return infos.size();
    }

    @Override
    public int getPinStatus() throws SecurityDeviceException {
        int kfpc = 0;

        try {
            // The card's counter maps as follows: 0 gives locked, 1 gives locked on the next
            // error, other values below PIN_MAX give previous error, and exactly PIN_MAX gives
            // none. Values above PIN_MAX throw. For example, with PIN_MAX 3, a count of 2 yields
            // statusPreviousPinError.
            kfpc = APDUHelper.getPinStatus(channel);
        } catch (final CardException e) {
            throw new SecurityDeviceException(e);
        }

        if (kfpc == 0) {
            return de.norrivia.client.shared.Constants.PinState.statusLocked.getValue();

        } else if (kfpc == 1) {
            return de.norrivia.client.shared.Constants.PinState.statusLockedIfPinError.getValue();
        } else if (kfpc < PIN_MAX) {
            return de.norrivia.client.shared.Constants.PinState.statusPreviousPinError.getValue();
        } else if (kfpc == PIN_MAX) {
            return de.norrivia.client.shared.Constants.PinState.statusNone.getValue();
        }
        throw new SecurityDeviceException("KFPC was: " + kfpc + " , but max is 3");
    }

    @Override
    public int getSoPinStatus() throws SecurityDeviceException {
        int kfpc = 0;

        try {
            // Same mapping as getPinStatus, but using the PUK counter and PUK_MAX as the bound for
            // no previous error.
            kfpc = APDUHelper.getPukStatus(channel);
        } catch (final CardException e) {
            throw new SecurityDeviceException(e);
        }

        if (kfpc == 0) {
            return de.norrivia.client.shared.Constants.PinState.statusLocked.getValue();

        } else if (kfpc == 1) {
            return de.norrivia.client.shared.Constants.PinState.statusLockedIfPinError.getValue();
        } else if (kfpc < PUK_MAX) {
            return de.norrivia.client.shared.Constants.PinState.statusPreviousPinError.getValue();
        } else if (kfpc == PUK_MAX) {
            return de.norrivia.client.shared.Constants.PinState.statusNone.getValue();
        }
        throw new SecurityDeviceException("KFPC was: " + kfpc + " , but max is 5");
    }

    /** {@inheritDoc} */
    @Override
    public void release() throws SecurityDeviceException {
        log.info("release()");
        try {
            // The card manager is selected before disconnecting. Because the channel is static,
            // clearing it affects every instance. On a CardException the failure is only logged
            // and the channel stays set.
            APDUHelper.select(channel, Constants.AID_CM);
            channel.disconnect(false);
            channel = null;
        } catch (final CardException e) {
            log.warn("Cannot release smartcard");
        }
    }

    @Override
    public void changePin(String oldPin, String newPin) throws SecurityDeviceException, IOException {
        try {
            // The PIN change goes straight to the card; no applet select or PIN verify is sent
            // first in this method.
            APDUHelper.changePIN(channel, oldPin, newPin);
        } catch (final CardException e) {
            // "63c0" must be tested before "63c", because any message containing "63c0" also
            // contains "63c" and would otherwise be reported as an incorrect PIN instead of a
            // locked one.
            if (e.getMessage().contains("63c0")) {
                throw new PinLockedException(e);
            } else if (e.getMessage().contains("63c") || e.getMessage().contains("6700")) {
                throw new PinIncorrectException(e);
            } else {
                throw new SecurityDeviceException(e);
            }
        }
    }

    @Override
    public void resetPin(String soPin, String newPin) throws SecurityDeviceException, IOException {
        try {
            // APDUHelper.resetPIN takes the new PIN before the PUK, the reverse of this method's
            // parameters. The error mapping is the same as in changePin.
            APDUHelper.resetPIN(channel, newPin, soPin);
        } catch (final CardException e) {
            if (e.getMessage().contains("63c0")) {
                throw new PinLockedException(e);
            } else if (e.getMessage().contains("63c") || e.getMessage().contains("6700")) {
                throw new PinIncorrectException(e);
            } else {
                throw new SecurityDeviceException(e);
            }
        }
    }

    /**
     * Gets the public key (not extractable).
     *
     * @param iType
     *            the i type
     * @return the public key
     * @throws SecurityDeviceException
     *             Security Device exception
     */
    @Override
    protected PublicKey getPublicKey(final int iType) throws SecurityDeviceException {
        // Index 0 is the signature key and 1 the encryption key; any other index throws
        // SecurityDeviceException.
        TYPE type;
        if (iType == 0) {
            type = Constants.TYPE.SIGN;
        } else if (iType == 1) {
            type = Constants.TYPE.ENCR;
        } else {
            throw new SecurityDeviceException("Only 2 keys are supported");
        }

        try {
            // The false flag is passed, as by every reader of existing keys here; generateKeypair
            // is the caller that passes true.
            final PublicKey pk = APDUHelper.getKey(channel, type, false);
            return pk;
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | CardException | CodingException e) {
            throw new SecurityDeviceException(e);
        }
    }

    /**
     * Sets the certificate.
     *
     * @param certificate
     *            the certificate
     * @param KeyNameExt
     *            the key name ext
     * @param iType
     *            the i type
     * @param pin
     *            the pin
     * @throws SecurityDeviceException
     *             Security Device exception
     */
    @Override
    protected void setCertificate(final Certificate[] certificate, final String KeyNameExt, final int iType,
            final String pin) throws SecurityDeviceException {
        TYPE type;
        if (iType == 0) {
            type = Constants.TYPE.SIGN;
        } else if (iType == 1) {
            type = Constants.TYPE.ENCR;
        } else {
            throw new SecurityDeviceException("Only 2 keys are supported");
        }

        try {
            // Only the first element of the array is written, into the slot chosen by iType.
            APDUHelper.writeCert(channel, certificate[0].getEncoded(), type);
        } catch (final CertificateEncodingException | CardException e) {
            throw new SecurityDeviceException(e);
        }
    }

    /**
     * @see de.norrivia.client.shared.NorriviaToken#registerNorriviaMemberNpaDelegate(java.lang.String,
     *      de.norrivia.client.shared.RegistrationStepListener)
     */
    @Override
    public RegistrationInfo registerNorriviaMemberNpaDelegate(final String pin,
            final RegistrationStepListener registrationStepListener) throws SecurityDeviceException {
        // The delegate variant runs the random-id registration flow directly.
        return registerNorriviaMemberIdNr(pin, registrationStepListener);
    }

    @Override
    public RegistrationInfo registerNorriviaMemberActivationIdDelegate(final String activationCode,
            final String activationId, final String pin, final String commonName, final String accountId,
            final RegistrationStepListener registrationStepListener)
            throws SecurityDeviceException, de.norrivia.client.shared.exceptions.UnsupportedOperationException {
        // Delegates with every argument unchanged.
        return registerNorriviaMemberActivationId(activationCode, activationId, pin, commonName, accountId,
                registrationStepListener);

    }

    /**
     * Gets the max key size.
     *
     * @return the max key size
     */
    @Override
    public long getMaxKeySize() {
        // A fixed value, independent of the card or its keys.
        return 2048;
    }

    /**
     * Gets the certificate.
     *
     * @param iType
     *            the i type
     * @return the certificate
     * @throws SecurityDeviceException
     *             Security Device exception
     */
    @Override
    protected X509Certificate getCertificate(final int iType) throws SecurityDeviceException {
        TYPE type;
        if (iType == 0) {
            type = Constants.TYPE.SIGN;
        } else if (iType == 1) {
            type = Constants.TYPE.ENCR;
        } else {
            throw new SecurityDeviceException("Only 2 keys are supported");
        }

        try {
            // Card and parsing errors are both wrapped as SecurityDeviceException.
            final X509Certificate cert = APDUHelper.getCert(channel, type);
            return cert;
        } catch (CardException | CertificateException e) {
            throw new SecurityDeviceException(e);
        }
    }

    /**
     * Sign.
     *
     * @param data
     *            the data
     * @param strPin
     *            the str pin
     * @param iType
     *            the i type
     * @return the byte[]
     * @throws SecurityDeviceException
     *             Security Device exception
     * @see de.norrivia.client.shared.NorriviaToken#sign(byte[], java.lang.String, int)
     */
    @Override
    public byte[] sign(final byte[] data, final String strPin, final int iType) throws SecurityDeviceException {
        TYPE type;
        if (iType == 0) {
            type = Constants.TYPE.SIGN;
        } else if (iType == 1) {
            type = Constants.TYPE.ENCR;
        } else {
            throw new SecurityDeviceException("Only 2 keys are supported");
        }

        try {
            // The signature uses the same split as the self-signed certificate: PSS encoding with
            // SHA-256 in software, and the raw RSA operation on the card after the PIN is verified.
            loadKeystore(strPin);
            // The card's public key gives the modulus size for PSS padding; the card then runs the
            // raw RSA operation on the padded block with the key of the chosen slot.
            final PublicKey pk = APDUHelper.getKey(channel, type, false);
            final byte[] rawPSS = GenericSecurityDevice.padPSS(data, AlgorithmID.sha256.getMessageDigestInstance(), (RSAKey) pk);
            final byte[] signature = APDUHelper.sign(channel, rawPSS, type);
            return signature;
        } catch (NoSuchAlgorithmException | BadPaddingException | CardException | InvalidKeySpecException
                | CodingException e) {
            throw new SecurityDeviceException(e);
        }
    }

    /**
     * RSA decrypt.
     *
     * @param cryptedData
     *            the crypted data
     * @param algorithmId
     *            the algorithm id
     * @param pin
     *            the pin
     * @return the byte[]
     * @throws SecurityDeviceException
     *             Security Device exception
     * @see de.norrivia.client.shared.NorriviaToken#rsaDecrypt(byte[], iaik.asn1.structures.AlgorithmID, java.lang.String)
     */
    @Override
    protected byte[] rsaDecrypt(final byte[] cryptedData, final AlgorithmID algorithmId, final String pin)
            throws SecurityDeviceException {
        byte[] sessionKey = null;

        byte[] paddedData;
        try {
            // The card decrypts without a key type or PIN step in this method. The PIN parameter
            // is not sent to the card here.
            paddedData = APDUHelper.decrypt(channel, cryptedData);
        } catch (final CardException e) {
            throw new SecurityDeviceException(e);
        }

        /*
         * The card returns the still padded data; remove the PKCS#1v1.5 or OAEP padding according to the key
         * encryption algorithm.
         */
        log.debug("algorithm for key encryption: " + algorithmId.toString());
        // The key encryption algorithm is chosen by its name, compared without case; any name
        // other than these two ends in CryptoProviderException.
        if (algorithmId.getName().equalsIgnoreCase("rsaEncryption")) {
            try {
                sessionKey = GenericSecurityDevice.unpadPKCS1(paddedData, algorithmId);
            } catch (final BadPaddingException bPE) {
                throw new SecurityDeviceException(bPE);
            }
        } else if (algorithmId.getName().equalsIgnoreCase("RSAES-OAEP")) {
            sessionKey = GenericSecurityDevice.unpadOAEP(paddedData, algorithmId);
        } else {
            final String msg = "Unsupported algorithm";
            throw new de.norrivia.client.shared.exceptions.CryptoProviderException(msg);
        }

        return sessionKey;
    }

    /**
     * Loadkeystore.
     *
     * @param pin
     *            the pin
     * @return true, if successful
     * @throws SecurityDeviceException
     *             Security Device exception
     */
    @Override
    protected boolean loadKeystore(final String pin) throws SecurityDeviceException {
        try {
            APDUHelper.select(channel, appletId);
            // A null PIN only selects the applet. The method returns true or throws, and never
            // returns false.
            if (pin != null) {
                APDUHelper.verifyPIN(channel, pin);
            }
            return true;
        } catch (CardException e) {
            throw new SecurityDeviceException(e);
        }
    }

    /**
     * Generate keypair.
     *
     * @param pin
     *            the pin
     * @param activationCode
     *            the activation code
     * @return the string PUK
     * @throws SecurityDeviceException
     *             Security Device exception
     */
    @Override
    protected synchronized String generateKeypair(final String pin, final String activationCode,
            final RegistrationStepListener registrationStepListener) throws SecurityDeviceException {
        SecurityDeviceException sex = null;

        String msg = null;

        log.info("generateKeypair()");
        log.debug("Thread: " + Thread.currentThread());
        // Without init there is no channel to reset, so this fails before anything on the card is
        // touched.
        if (channel == null) {
            throw new InitializationErrorException("m_token ist NULL, init() wurde nicht aufgerufen oder mit Fehler beendet.");
        }

        // The token is reset and initialized first; initToken sets a new PUK and the given PIN,
        // and its PUK is returned at the end.
        resetToken();
        final String puk = initToken(STR_NORRIVIA_LABEL, pin);
        try {
            // initToken leaves the card manager selected, so the applet is selected and the PIN
            // verified again before the keys are handled.
            APDUHelper.select(channel, appletId);
            APDUHelper.verifyPIN(channel, pin);

            for (int iKey = 0; (iKey < 2) && (sex == null); iKey++) {
                TYPE type;
                if (iKey == 0) {
                    type = Constants.TYPE.SIGN;
                } else if (iKey == 1) {
                    type = Constants.TYPE.ENCR;
                } else {
                    throw new RuntimeException("Only 2 keys are supported");
                }
                // Called with the flag true for both the signature and encryption slots; the
                // returned keys are not used here.
                APDUHelper.getKey(channel, type, true);
            }

        } catch (final CardException | NoSuchAlgorithmException | InvalidKeySpecException | CodingException sECard) {
            msg = "generateKeypair: " + sECard.getMessage();
            sex = new SecurityDeviceException(sECard);
        } finally {
            try {
                // The card manager is selected on every exit, including after a failure, and a
                // failure of this select is only logged.
                APDUHelper.select(channel, Constants.AID_CM);
            } catch (CardException e) {
                log.warn("Cannot select CM");
            }
        }
        if (sex != null) {
            log.error(msg);
            throw sex;
        }

        return puk;
    }

    @Override
    public boolean resetToken() {

        try {
            // Any exception from the delete is logged and reported as false instead of being
            // thrown.
            APDUHelper.deleteMf(channel);
        } catch (final Exception e) {
            log.warn("Cannot reset token", e);
            return false;
        }

        return true;
    }
}
