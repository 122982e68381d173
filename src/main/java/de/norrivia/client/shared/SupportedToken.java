package de.norrivia.client.shared;

import com.tellanor.provider.EsiclSignatureProvider;
import com.tellanor.provider.RSASignature;

import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.MassenentschluesselungException;
import de.norrivia.client.shared.exceptions.RecipientNotFoundException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.client.shared.exceptions.WrongParameterException;
import de.norrivia.client.shared.exceptions.XMLDecodingException;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.ContentInfo;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyIdentifier;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.cms.SubjectKeyID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Abstraction of Hardware Crypto Chip
 *
 *
 */
public abstract class SupportedToken implements SecurityDevice, Constants {

    public final static String VERSION = "$Id$";
    /**
     * Flag which signals that an RSA token has been found
     */
    protected boolean bFoundRsaRaw = false;
    private static Logger log = LoggerFactory.getLogger(SupportedToken.class);
    /**
     * signals how is needed to display PIN Dialog
     */
    protected int mNeedsPinDialog;
    protected X509Certificate m_qcCertificate = null;

    static {
        // publish the security provider
        SupportedToken.initESicl();
    }

    protected SupportedToken() {
        super();
        log.info("User : " + System.getProperty("user.name") + " " + System.getProperty("user.dir"));
        log.info("Java Version : " + System.getProperty("java.version"));
        log.info("ESiCl Version : " + BuildInfo.getFullVersionInformation());
        log.info("java.library.path: " + System.getProperty("java.library.path"));
    }

    /**
     * Initialize static ESICL structs.
     *
     * @TODO: This init should rather go to some Esicl.init() or similar
     */
    private static void initESicl() {
        // Bouncy Castle is appended as a provider before the OAEP parameter lookup below, which
        // needs a provider that supplies "OAEP" AlgorithmParameters.
        Security.addProvider(new BouncyCastleProvider());

        Logger initLogger = LoggerFactory.getLogger(SupportedToken.class);
        initLogger.debug("++initESicl()");

        // RSA_PSS params
        try {
            // This runs once in the static initializer. Any decoding failure becomes a
            // RuntimeException, so the class fails to load rather than sign with unparameterised
            // PSS or OAEP identifiers.
            RSA_SIG_ALGORITHM.setParameter(DerCoder.decode(pssParams));
            AlgorithmParameters oaepParams = AlgorithmParameters.getInstance(RSA_ENC_ALGORITHM_NAME);
            oaepParams.init(oaepParamSpec);
            byte[] oaepParamsEncoded = oaepParams.getEncoded();
            RSA_ENC_ALGORITHM.setParameter(DerCoder.decode(oaepParamsEncoded));
        } catch (CodingException | GeneralSecurityException | IOException  e) {
            throw new RuntimeException("ERROR in ESiCl Code see Constants.pssParams, Constants.oaepParamSpec", e);
        }

        // log the registered Providers
        if (initLogger.isDebugEnabled()) {
            initLogger.debug("------------ Registered Providers: ---------------");
            Provider[] provider = Security.getProviders();
            for (int i = 0; i < provider.length; i++) {
                initLogger.debug("Provider " + i + ":" + provider[i].getInfo());
            }
            initLogger.debug("--------------------------------------------------");
        }
        initLogger.debug("--initESicl()");
    }

    /**
     * Generic PKCS#7 synchronous signature
     *
     * @param data                            block to sign
     * @param tokenBindingVerifier            Binds signature to a TLS channel.
     * @param tokenBindingChallengeDigestAlgorithmId Algorithm of the digest with which the certificate is digested to
     *                                        create the tlsCertVerify (NPA only)
     * @param pin                             authentication data to access device
     * @param signingTime                     Signing time to assign to the signature.
     * @return PKCS#7 message
     * @throws SecurityDeviceException Device signature and encapsulation failed
     */
    @Override
    public byte[] pkcs7Sign(final byte[] data, byte[] tokenBindingVerifier, AlgorithmID tokenBindingChallengeDigestAlgorithmId, final String pin, final LocalDateTime signingTime) throws SecurityDeviceException {
        final X509Certificate certificate;
        byte[] baContentInfoBytes;

        log.info("+++pkcs7Sign()");
        log.debug("Thread: " + Thread.currentThread());
        log.debug("data:");
        log.debug(Util.toString(data));

        if (!loadKeystore(pin)) {
            throw new CryptoProviderException("device access failed");
        }
        // Index 0 is the signature certificate, the same one getSignCert returns.
        certificate = getCertificate(iSignatureKey);
        if (certificate == null) {
            throw new InvalidDeviceException("find signature certificate failed");
        }

        baContentInfoBytes = this.pkcs7Sign(data, tokenBindingVerifier, tokenBindingChallengeDigestAlgorithmId, certificate, signingTime, pin);

        log.info("---pkcs7Sign()");
        return baContentInfoBytes;

    }

    /**
     * Generic PKCS#7 synchronous signature.
     * Actually only the SHA-256 algorithm is assumed in calcultating the message digest.
     *
     * @param data                            block to sign
     * @param tokenBindingVerifier            Binds signature to a TLS channel.
     * @param tokenBindingChallengeDigestAlgorithmId Algorithm of the digest with which the certificate is digested to
     *                                        create the tlsCertVerify (NPA only)
     * @param certificate                     signer certificate
     * @param pin                             authentication data to access device
     * @return PKCS#7 message
     * @throws SecurityDeviceException Device signature and encapsulation failed
     */
    protected byte[] pkcs7Sign(
            final byte[] data,
            final byte[] tokenBindingVerifier,
            final AlgorithmID tokenBindingChallengeDigestAlgorithmId,
            final X509Certificate certificate,
            final LocalDateTime signingTime, final String pin) throws SecurityDeviceException {
        String msg = null;
        SecurityDeviceException sex = null;
        byte[] baContentInfoBytes = null;
        byte[] signatureValue;
        byte[] toBeSigned;

        log.info("+++pkcs7Sign()");
        log.debug("Thread: " + Thread.currentThread());
        log.debug("data:");
        log.debug(Util.toString(data));

        try {
            // hash the content
            MessageDigest digestEngine = MessageDigest.getInstance(HASH_ALGORITHM_NAME);
            byte[] contentHash = digestEngine.digest(data);
            log.debug("contentHash:");
            log.debug(Util.toString(contentHash));

            // IMPLICIT mode builds SignedData with the content included in the message.
            SignedData signedData = new SignedData(data, SignedData.IMPLICIT);

            iaik.x509.X509Certificate signerCertificate = new iaik.x509.X509Certificate(certificate.getEncoded());

            iaik.x509.X509Certificate[] certList = new iaik.x509.X509Certificate[1];
            certList[0] = signerCertificate;
            signedData.setCertificates(certList);

            // A clone is used so the shared static algorithm ID, with its PSS parameters, is never
            // changed through a SignerInfo.
            AlgorithmID algId = (AlgorithmID) (bFoundRsaRaw ? RSA_SIG_ALGORITHM : RSA_LEGACY_SIG_ALGORITHM).clone();
            SignerInfo signerInfo = new SignerInfo(
                    new IssuerAndSerialNumber(signerCertificate),
                    SupportedToken.HASH_ALGORITHM,
                    algId,
                    null);

            Attribute[] signedAttributesArray = createPkcsSignedAttributes(tokenBindingVerifier, tokenBindingChallengeDigestAlgorithmId, signingTime, contentHash);

            signerInfo.setSignedAttributes(signedAttributesArray);
            // The signature covers the DER SET OF the signed attributes, as CMS requires, not the
            // content. The true flag asks for sorted SET OF encoding, so the signed bytes match
            // what a verifier re-encodes from SignerInfo.
            toBeSigned = DerCoder.encode(ASN.createSetOf(signedAttributesArray, true));
            signatureValue = sign(toBeSigned, pin, iSignatureKey);
            log.debug("signatureValue:");
            log.debug(Util.toString(signatureValue));
            signerInfo.setSignatureValue(signatureValue);
            signedData.addSignerInfo(signerInfo);

            ContentInfo contentInfo = new ContentInfo(signedData);
            baContentInfoBytes = contentInfo.toByteArray();

        } catch (GeneralSecurityException e) {
            msg = "pkcs7Sign : " + e.getMessage();
            sex = new CryptoProviderException(msg, e);
        } catch (CodingException e) {
            msg = "pkcs7Sign : " + e.getMessage();
            sex = new CryptoProviderException(msg, e);
        } catch (CMSException e) {
            msg = "pkcs7Sign : " + e.getMessage();
            sex = new CryptoProviderException(msg, e);
        } finally {
            // Each failure has been wrapped in CryptoProviderException, and it is thrown from
            // finally after logging. A successful run leaves sex null and returns normally.
            if (sex != null) {
                log.error(msg);
                throw sex;
            }
        }

        log.info("---pkcs7Sign()");
        return baContentInfoBytes;
    }

    /**
     * Create the pkcs7 SignedAttributes.
     *
     * @param tokenBindingVerifier            Binds signature to a TLS channel. nullable
     * @param tokenBindingChallengeDigestAlgorithmId Optional algorithm of the digest with which the challenge is digested to
     *                                        create the tlsCertVerify (NPA only) Can be null.
     * @param signingTime                     Time to assign to the signature.
     * @param contentHash                     Hash of the Content which is signed.
     * @return pkcs7 SignedAttributes
     */
    protected static Attribute[] createPkcsSignedAttributes(final byte[] tokenBindingVerifier, final AlgorithmID tokenBindingChallengeDigestAlgorithmId, LocalDateTime signingTime, byte[] contentHash) {
        List<Attribute> signedAttributes = new ArrayList<>();

        Attribute attribute = new Attribute(ObjectID.contentType, new ASN1Object[]{ObjectID.pkcs7_data});
        signedAttributes.add(attribute);

        // The LocalDateTime is read in the JVM's default zone. The same wall-clock time gives a
        // different instant on hosts with different zones.
        Date signingTimeDate = Date.from(signingTime.atZone(ZoneId.systemDefault()).toInstant());

        attribute = new Attribute(ObjectID.signingTime, new ASN1Object[]{new ChoiceOfTime(signingTimeDate).toASN1Object()});
        signedAttributes.add(attribute);

        // The token binding attribute is a pair: the verifier bytes and a digest OID. The OID
        // defaults to SHA-256 when none is given, and the whole attribute is left out when there
        // is no verifier.
        if (tokenBindingVerifier != null) {
            ASN1Object[] tokenBindingAttributeObj = new ASN1Object[2];
            tokenBindingAttributeObj[0] = new OCTET_STRING(tokenBindingVerifier);
            if (tokenBindingChallengeDigestAlgorithmId != null) {
                tokenBindingAttributeObj[1] = tokenBindingChallengeDigestAlgorithmId.getAlgorithm();
            } else {
                tokenBindingAttributeObj[1] = AlgorithmID.sha256.getAlgorithm();
            }
            attribute = new Attribute(GenericSecurityDevice.OID_TOKEN_BINDING_VERIFIER, tokenBindingAttributeObj);
            signedAttributes.add(attribute);
        }

        // messageDigest must be the SHA-256 of the content, matching HASH_ALGORITHM in SignerInfo.
        // A verifier compares it against its own hash of the content.
        attribute = new Attribute(ObjectID.messageDigest, new ASN1Object[]{new OCTET_STRING(contentHash)});
        signedAttributes.add(attribute);

        return signedAttributes.toArray(new Attribute[0]);
    }

    /**
     * Generic XMLDSig synchronous signature.
     * <p>
     * No xml schema validation is performed.
     *
     * @param xmlDataToSign    document to be signed
     * @param pin            PIN needed for signing
     * @param tagSigData    0-terminated String with the corresponding XPATH to sign (mandatory)
     * @param tagSigDataNum    index of the element to sign, starting from 1
     * @param certStore        Parameter is changed by function. It contains the certificates that have been used to sign.
     * @return document signed
     * @throws XMLDecodingException   document is null or can't be parsed
     * @throws WrongParameterException    Tag not found
     * @throws SecurityDeviceException         access to device not possible
     */
    @Override
    public byte[] ofdXmlSign(
            byte[] xmlDataToSign,
            String pin,
            String tagSigData,
            int tagSigDataNum,
            X509Certificate[] certStore) throws XMLDecodingException, WrongParameterException, SecurityDeviceException {
        return (byte[]) this.ofdXmlSign(xmlDataToSign, pin, tagSigData, tagSigDataNum, certStore, null, false);
    }

    @Override
    public DsigSignatureInfo ofdXmlSignWithSigInfoOnly(
            byte[] xmlDataToSign,
            String pin,
            String tagSigData,
            int tagSigDataNum,
            X509Certificate[] certStore) throws XMLDecodingException, WrongParameterException, SecurityDeviceException {
        // Only the first entry, the RSA signature, is returned. No activation code is passed, so
        // the list never has an HMAC entry here.
        List<DsigSignatureInfo> list = (List<DsigSignatureInfo>) this.ofdXmlSign(xmlDataToSign, pin, tagSigData, tagSigDataNum, certStore, null, true);
        return list.get(0);
    }

    /**
     * Generic XMLDSig synchronous signature.
     *
     * @param xmlDataToSign      document to be signed
     * @param pin              PIN needed for signing
     * @param tagSigData        0-terminated String with the corresponding XPATH to sign
     * @param certStore        Parameter is changed by function. It contains the certificate that have been used to sign.
     * @param abrufCode        activation code for an additional HMAC signature, may be null
     * @return                  document signed
     * @throws WrongParameterException Invalid parameters
     * @throws InvalidDeviceException        Error loading keystore (Security Token)
     * @throws CryptoProviderException          Error in authentication or signature process
     */
    @Override
    public byte[] ofdXmlSign(
            byte[] xmlDataToSign,
            String pin,
            String tagSigData,
            int tagSigDataNum,
            X509Certificate[] certStore,
            String abrufCode) throws WrongParameterException, SecurityDeviceException {
        return (byte[]) this.ofdXmlSign(xmlDataToSign, pin, tagSigData, tagSigDataNum, certStore, abrufCode, false);
    }

    /**
     * Generic XMLDSig synchronous signature.
     *
     * @param xmlDataToSign      document to be signed
     * @param pin              PIN needed for signing
     * @param tagSigData        0-terminated String with the corresponding XPATH to sign
     * @param certStore        Parameter is changed by function. It contains the certificate that have been used to sign.
     * @param abrufCode        activation code for an additional HMAC signature, may be null
     * @return                  information about the created signatures
     * @throws WrongParameterException Invalid parameters
     * @throws InvalidDeviceException        Error loading keystore (Security Token)
     * @throws CryptoProviderException          Error in authentication or signature process
     */
    @Override
    public List<DsigSignatureInfo> ofdXmlSignWithSigInfoOnly(
            byte[] xmlDataToSign,
            String pin,
            String tagSigData,
            int tagSigDataNum,
            X509Certificate[] certStore,
            String abrufCode) throws XMLDecodingException, WrongParameterException, SecurityDeviceException {
        return (List<DsigSignatureInfo>) this.ofdXmlSign(xmlDataToSign, pin, tagSigData, tagSigDataNum, certStore, abrufCode, true);
    }

    private Object ofdXmlSign(
            byte[] xmlDataToSign,
            final String pin,
            final String tagSigData,
            int signatureNr,
            X509Certificate[] certStore,
            String abrufCode,
            boolean retDsigSignatureInfo) throws WrongParameterException, SecurityDeviceException{

        // signature step
        // retDsigSignatureInfo: false => return xml
        // retDsigSignatureInfo: true => only return DsigSignatureInfo
        Object[] o = this.ofdXmlSignTestable(xmlDataToSign, pin, tagSigData, signatureNr, certStore, abrufCode);
        byte[] xmlDocToReturn;
        if (!retDsigSignatureInfo) {
            log.debug("serializing signature document");
            xmlDocToReturn = (byte[]) o[0];
            // Signed Document
            if (log.isDebugEnabled()) {
               log.debug("Signiertes XML (base64):" + Base64.getEncoder().encodeToString(xmlDocToReturn));
            }
            return xmlDocToReturn;
        } else {
            log.debug("Extraxting DsigSignatureInfo");
            return (List<DsigSignatureInfo>) o[1];
        }
    }
    
    /**
     * includes the signature code for the testsuite
     * @param xmlDataToSign
     * @param pin
     * @param tagSigData
     * @param signatureNr
     * @param certStore
     * @param abrufCode
     * @return
     * @throws SecurityDeviceException
     * @throws WrongParameterException 
     */
    protected Object[]  ofdXmlSignTestable(
            byte[] xmlDataToSign,
            final String pin,
            final String tagSigData,
            int signatureNr,
            X509Certificate[] certStore,
            String abrufCode) throws  SecurityDeviceException, WrongParameterException{
        // Null and zero-length input are rejected here as a decoding error before parsing.
        if (xmlDataToSign == null || xmlDataToSign.length == 0) {
            throw new XMLDecodingException("document is empty");
        }

        Document signatureDoc;
        byte[] xmlDocToReturn;
        // parse the xml data into a document
        try {
            signatureDoc = Util.byte2doc(xmlDataToSign);
        } catch (SAXException e) {
            throw new XMLDecodingException("parsing document failed " + e.getMessage(), e);
        } catch (IOException e) {
            throw new XMLDecodingException("parsing document failed " + e.getMessage(), e);
        } catch (ParserConfigurationException e) {
            throw new XMLDecodingException("parsing document failed " + e.getMessage(), e);
        }

        //
        // authentication step
        if (!loadKeystore(pin)) {
            throw new InvalidDeviceException("ofdXmlSign : device access failed");
        }
        // signature step
        List<DsigSignatureInfo> list = ofdXmlSign(signatureDoc, pin, tagSigData, signatureNr, abrufCode);
        // create data to return
        List<DsigSignatureInfo> dsigInfoList = new ArrayList<>();
        Set<X509Certificate> certs = new HashSet<>();
        int i = 0;
        for (DsigSignatureInfo dsigInfo: list) {
            // return array (mutable), in doubt add the single certificates to the output parameter
            if(certStore != null && certs.add(dsigInfo.getX509Certificate())) {
                certStore[i++] = dsigInfo.getX509Certificate();
            }
            dsigInfoList.add(dsigInfo);
        }
        // create valid signature document: for sanity checks on signatures we have to use the resulting doc, not the signature parts      
        log.debug("serializing signature document");
        try {
            xmlDocToReturn = Util.doc2byte(signatureDoc);
        } catch (TransformerFactoryConfigurationError e) {
            throw new XMLDecodingException("ofdXmlSign : transform to stream failed", e);
        } catch (TransformerException e) {
            throw new XMLDecodingException("ofdXmlSign : transform to stream failed", e);
        }
        if (log.isTraceEnabled()) {
            log.trace(Util.toString(xmlDocToReturn));
        }

        return new Object[]{xmlDocToReturn, dsigInfoList};
    }

    /**
     * Generic XMLDSig synchronous signature. The parameters have be verified before the call.
     *
     * @param signatureDoc        signature document in DOM format
     * @param pin                PIN needed for signing
     * @param tagSigData        0-terminated String with the corresponding XPATH to sign
     * @param tagSigDataNumber        Identify the node to sign, index starting from 1
     * @param abrufCode
     * @return information about the created signatures
     * @throws XMLDecodingException
     * @throws SecurityDeviceException
     */
    private List<DsigSignatureInfo> ofdXmlSign(Document signatureDoc, final String pin,
            final String tagSigData, int tagSigDataNumber, String abrufCode) throws SecurityDeviceException, WrongParameterException {
        log.info("ofdXmlSign(Sig," + tagSigData + "," + tagSigDataNumber + ")");

        checkParameters(signatureDoc, tagSigData, tagSigDataNumber);

        // xPath expression for data to sign
        Constants.EbaXpathValue xPathExpression = Constants.EbaXpathValue.parseString(tagSigData);
        List<DsigSignatureInfo> signatures = this.xmlSign(signatureDoc, xPathExpression, tagSigDataNumber, pin, abrufCode);
        log.debug("serializing signature document");
        return signatures;
    }
 
    /**
     * Construction of the XML signature common part for Basic Service Digital
     * Signature / Online-Dienst / norriVia.
     *
     * @param doc                    xml Document to be signed;
     * @param xPathValue            xPath expression containing the node tag elements;
     * @param tagSigDataNr        Identify the node to sign, index starting from 1
     * @param pin                offers the authentication data for the user;
     * @param abrufCode            activation code for an additional HMAC signature, may be null
     * @return                    list of DsigSignatureInfo structures
     * @throws SecurityDeviceException
     */
    private final List<DsigSignatureInfo> xmlSign(
            Document doc,
            Constants.EbaXpathValue xPathValue,
            final int tagSigDataNr,
            final String pin, String abrufCode) throws SecurityDeviceException, XMLDecodingException, WrongParameterException {
        String xPathForTransformation = xPathValue.getValue();
        NodeList signatureNodes = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
        // Signature ids are numbered from the count of existing ds:Signature elements in the whole
        // document. With 2 already present, the RSA signature becomes Sign3 and the optional HMAC
        // signature Sign4.
        int nextSignatureNr = signatureNodes.getLength() + 1;

        log.info("Existing Signatures: " + (nextSignatureNr - 1) + ". Next signature ID: 'Sign" + nextSignatureNr + "'.");

        // element to sign: 'Nutzdaten' or fallback to older 'DatenTeil'
        String tagElemToSign = null;

        // An XPath containing "here" is treated like "Nutzdaten". "Nutzdaten" is checked before
        // "DatenTeil", so an expression containing both signs Nutzdaten.
        if ((xPathForTransformation.indexOf("Nutzdaten") != -1) || (xPathForTransformation.indexOf("here") != -1)) {
            tagElemToSign = "Nutzdaten";
        } else if (xPathForTransformation.indexOf("DatenTeil") != -1) {
            tagElemToSign = "DatenTeil";
        } else {
           throw new WrongParameterException("ofdXmlSign : Parameter does not contain 'Nutzdaten' or 'DatenTeil'.");
        }

        NodeList nlDataToSign = doc.getElementsByTagName(tagElemToSign);
        // tagSigDataNr counts from 1, so position 3 needs at least three elements and reads
        // item(2).
        if (nlDataToSign.getLength() < tagSigDataNr) {
            throw new XMLDecodingException("ofdXmlSign : set signature node failed: Element or node '" + tagElemToSign + "' node not found at position " + tagSigDataNr + ".");
        }
        Node dataToSign = nlDataToSign.item(tagSigDataNr - 1);

        // search for the 'Sig' next to the 'tagElemToSign' element
        Element dataToSignParent = (Element) dataToSign.getParentNode();
        // getElementsByTagName searches all descendants of the parent. The first Sig in document
        // order under the parent of the signed element becomes the signature position.
        NodeList sigPositions = dataToSignParent.getElementsByTagName(TAG_SIGNATURE);
        if (sigPositions.getLength() < 1) {
            throw new XMLDecodingException("ofdXmlSign : set signature node failed: Element or node 'Sig' node not found.");
        }
        Node sigPosition = sigPositions.item(0);
        if (sigPosition == null) {
            throw new XMLDecodingException("ofdXmlSign : set signature node failed: Element or node 'Sig' node found.");
        }
        
        String xPathToSignature = Util.getXPath(sigPosition, null);
        log.info("signature position : " + xPathToSignature);
        String signatureId = "Sign"  + nextSignatureNr;

        log.debug("RSA Signatur wird erstellt für: " + signatureId);
        X509Certificate x509cert = getCertificate(iSignatureKey);

        // dummy key generated with hardware public key
        RSAPrivateKey privateKey = Util.getDummyRsaKey(x509cert);

        List<DsigSignatureInfo> signatures = new ArrayList<DsigSignatureInfo>();

        // RSA Signature
        DsigSignatureInfo signature1 = null;
        XMLSignature signature1raw = null;
        boolean providerUsed;
        // RSASignature holds the device, PIN and key index in static state, kept per thread, so
        // another thread cannot swap the device or PIN in between.
        synchronized (RSASignature.class) {

            RSASignature.setSecDevice(this);
            RSASignature.setPin(pin);
            RSASignature.setiSignatureKey(iSignatureKey);
            signature1raw = XmlDsigThread.xmlSign(doc, sigPosition, xPathForTransformation, privateKey, signatureId, null, x509cert);
            providerUsed = RSASignature.isProviderUsed();
        }

        // If the XML signature engine did not route through the card-backed RSASignature, the
        // signature is computed again with EsiclSignatureProvider inserted at priority 1. The
        // provider is removed afterwards so the global provider list returns to its previous
        // state.
        if (!providerUsed) {
            // EsiclSignatureProvider wurde nicht verwendet.
            // Mach´s nachträglich von Hand.
            synchronized (Security.class) {
                Provider p = new EsiclSignatureProvider();
                Security.insertProviderAt(p, 1);
                // redo signature
                signature1raw = XmlDsigThread.xmlSign(doc, sigPosition, xPathForTransformation, privateKey, signatureId, null, x509cert);
                Security.removeProvider(p.getName());
            }

            // This reads this thread's flag outside the RSASignature lock, after the retry. If the
            // card provider is still unused, the signature in the DOM did not come from the token
            // and signing fails.
            if (!RSASignature.isProviderUsed()) {
                throw new CryptoProviderException("Error: EsiclSignatureProvider wurde nicht angesprochen, die Java Version ist evt. zu alt oder nicht von SUN/Oracle.");
            }
        }

        // erstelle das norrivia unabhängige Objekt zur verbesserten weiteren Verwendung
        //
        signature1 = DsigSignatureInfo.transformXmlSignature(signature1raw);

        //
        // Handle RSA-PSS fix
        //
        if (this.bFoundRsaRaw ) {

            NodeList nlSignatures = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
            if (nlSignatures.getLength() < 1) {
                log.error("ofdXmlSign : set SignatureMethod failed");
                throw new XMLDecodingException("ofdXmlSign : set SignatureMethod failed");
            }

            // search the correct method node
            Node nodeSigValue = null;
            Node nodeSigMethod = null;
            Element elementSig = null;
            // Several ds:Signature elements can exist. Only the one whose Id equals the new
            // signatureId is patched, and it must hold exactly one SignatureMethod and one
            // SignatureValue.
            for (int idx = 0; idx < nlSignatures.getLength(); idx++) {
                Element signatureElement = (Element) nlSignatures.item(idx);
                String tmpSignatureId = signatureElement.getAttribute("Id");

                if (tmpSignatureId != null && tmpSignatureId.equals(signatureId)) {
                    elementSig = (Element) nlSignatures.item(idx);
                    NodeList nlSigMethods = elementSig.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignatureMethod");
                    NodeList nlSigValues = elementSig.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignatureValue");

                    // one of the nodes for SigValue or SignatureMethod not found -> fail
                    if (nlSigMethods.getLength() != 1
                            || nlSigValues.getLength() != 1) {
                        log.error("ofdXmlSign : set SignatureMethod failed");
                        throw new XMLDecodingException("ofdXmlSign : set SignatureMethod failed");
                    }
                    nodeSigValue = nlSigValues.item(0);
                    nodeSigMethod = nlSigMethods.item(0);
                    break;
                }
            }

            if (nodeSigValue == null || nodeSigMethod == null) {
                log.error("ofdXmlSign : set SignatureMethod failed");
                throw new XMLDecodingException("ofdXmlSign : set SignatureMethod failed");
            }

            ((Element) nodeSigMethod).setAttribute("Algorithm", RSA_SIG_URI);   
            try {
                // Es gibt keine http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1
                // Signatur Library, Rechnen wir´s selber..
                // <SignatureMethod Algorithm="http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"/>
                InputStream is1 = signature1raw.getSignedInfo().getCanonicalizedData();
                // available() is taken as the full length of the canonical SignedInfo, and a
                // single read() fills the buffer. This relies on the stream being fully buffered
                // in memory.
                byte[] signInfoData = new byte[is1.available()];
                is1.read(signInfoData);
                is1.close();
                // Decoding and re-encoding with the same single-byte charset maps every byte one
                // to one. Only the algorithm URI changes, and all other bytes pass through
                // unchanged.
                String org = new String(signInfoData, Charset.forName("ISO-8859-15"));
                String replaced = org.replace(RSA_LEGACY_SIG_URI, RSA_SIG_URI);
                signInfoData = replaced.getBytes(Charset.forName("ISO-8859-15"));

                log.debug(new String(signInfoData));

                // This digest is only logged. The provider's sign() hashes signInfoData itself.
                MessageDigest md = MessageDigest.getInstance(HASH_ALGORITHM_NAME);
                byte[] digest = md.digest(signInfoData);

                log.debug(Util.toString(digest));

                Signature sig = Signature.getInstance("SHA256/RSA", new EsiclSignatureProvider());
                // No key is passed; EsiclSignatureProvider signs with the token state set on
                // RSASignature above, the device, PIN and key 0.
                sig.initSign(null);
                sig.update(signInfoData);
                byte[] abFinalSignatureValue = sig.sign();

                // Eintragen in das DOM
                String abFinalSignatureValueB64 = iaik.utils.Util.toBase64String(abFinalSignatureValue);
                nodeSigValue.setTextContent(abFinalSignatureValueB64);
                signature1.setSignatureMethodAlgorithm(RSA_SIG_URI);
                signature1.setSignatureValue(abFinalSignatureValue);

            } catch (Exception ex) {
                throw new CryptoProviderException(ex);
            }
        }

        signatures.add(signature1);

        // The HMAC signature is added only for a non-empty activation code. It is computed after
        // the RSA signature, so it sits in the same Sig position under the next id.
        if (abrufCode != null && !abrufCode.isEmpty()) {
            // challenge for the HMAC signature
            byte[] challenge = null;
            signatureId = "Sign"  + (nextSignatureNr+1);

            log.debug("Hmac Signatur mit Abrufcode und challenge " + challenge + " wird erstellt für: " + signatureId);

            // HMAC Signatur
            PBEKey hmacKey;
            try {
                hmacKey = GenericSecurityDevice.generatePBEKeyFromActivationCode(abrufCode);
            } catch (NoSuchAlgorithmException ex) {
                throw new CryptoProviderException(ex.getMessage(), ex);
            } catch (InvalidKeySpecException ex) {
                throw new CryptoProviderException(ex.getMessage(), ex);
            }

            // Handproduktion XML signieren
            XMLSignature signature2raw = XmlDsigThread.xmlSignInNewThread(doc, sigPosition, xPathForTransformation, hmacKey, signatureId, challenge, x509cert);
            DsigSignatureInfo signature2 = DsigSignatureInfo.transformXmlSignature(signature2raw);

            signatures.add(signature2);
        }

        return signatures;
    }

    /**
     *
     * checks if parameter are within valid range
     *
     * @param signatureDoc
     * @param tagSigData
     * @param tagSigDataNr
     * @throws WrongParameterException if a parameter is out of range
     */
    private void checkParameters(final Document signatureDoc, final String tagSigData, final int tagSigDataNr) throws SecurityDeviceException, WrongParameterException {

        // Indices start at 1; zero or a negative index is rejected before any DOM lookup.
        if (tagSigDataNr < 1) {
            throw new WrongParameterException("Index of element to sign must be >= 1 but is " + tagSigDataNr + ".");
        }

        // Only "Antragsdaten", in any case, gets the fd: prefix, because getElementsByTagName
        // matches the qualified name as written in the document.
        String modifiedTagSigData = addNamespacePrefix(tagSigData);

        NodeList tagsToSign = signatureDoc.getElementsByTagName(modifiedTagSigData);
        if (tagsToSign.getLength() == 0) {
            throw new WrongParameterException("Node '" + modifiedTagSigData + "' to sign does not exist in XML document.");
        }
        if (tagsToSign.getLength() < tagSigDataNr) {
            throw new WrongParameterException("Only " + tagsToSign.getLength() + " elements '" + modifiedTagSigData + "' exist in XML document.  But " + tagSigDataNr + "'th element was requested by parameter.");
        }
    }

    private String addNamespacePrefix(String tagSigData) {
        String nsPrefix = "";
        if ("Antragsdaten".equalsIgnoreCase(tagSigData)) {
            nsPrefix="fd:";
        }
        return nsPrefix + tagSigData;
    }

    /**
     * Generate certificate authentication code. The input parameter PIN is needed on security token
     * This code is used to assure integrity of public sign and encrypt certificates during the registration
     * process.
     *
     * @param activationCode    needed for mac calculation
     * @param pin                needed to access security token
     * @return authCode authcode
     * @throws SecurityDeviceException Generation of authentication token failed
     */
    @Override
    public byte[] authenticateCertificates(String activationCode, String pin) throws SecurityDeviceException {
        log.info("authenticateCertificates");
        // get certificates
        byte[] sigCert;
        byte[] encCert;
        String pemCertStart = "-----BEGIN CERTIFICATE-----\n";
        String pemCertEnd = "\n-----END CERTIFICATE-----\n";

        sigCert = getSignCert(pin);
        encCert = getEncrCert(pin);

        // concatenate with pem certificate markers
        String sigCertB64 = iaik.utils.Util.toBase64String(sigCert);
         String encCertB64 = iaik.utils.Util.toBase64String(encCert);
        String pemCerts = pemCertStart + sigCertB64 + pemCertEnd + pemCertStart + encCertB64 + pemCertEnd;
        // getBytes uses the platform charset. PEM text is ASCII, so the MAC input is the same on
        // common platforms.
        byte[] pemCertsToMac = pemCerts.getBytes();

        // calculate MAC
        byte[] mac = GenericSecurityDevice.generateMac(pemCertsToMac, activationCode);

        // return pem certificates and mac in a single byte array
        byte[] authenticatedCertificates = new byte[pemCertsToMac.length + MAC_LENGTH];
        System.arraycopy(pemCertsToMac,0, authenticatedCertificates, 0, pemCertsToMac.length);
        System.arraycopy(mac,0, authenticatedCertificates, pemCertsToMac.length, MAC_LENGTH);

        return authenticatedCertificates;
    }


    /**
     * Registers a new user on the Norrivia-Server using token binding.
     *
     * @param tokenBindingVerifier            Binds the registration to a TLS channel.
     * @param tokenBindingChallengeDigestAlgorithmId used to digest the challenge of the TLS handshake
     * @param pin                             to access eSign certificates
     * @param registrationStepListener        gets notified about registration steps
     * @return RegistrationInfo containing the resulting registration (Bind) info
     * @throws SecurityDeviceException In case of errors SecurityDeviceExecption must be thrown.
     * @throws IOException             In case of networking error IOException must be thrown.
     */
    @Override
    public RegistrationInfo registerNorriviaMemberTokenBinding(byte[] tokenBindingVerifier, AlgorithmID tokenBindingChallengeDigestAlgorithmId, String pin, final RegistrationStepListener registrationStepListener)
            throws SecurityDeviceException, IOException {
        log.info("registerNorriviaMemberTokenBinding()");
        log.debug("Thread: " + Thread.currentThread());

        return registerNorriviaMemberTokenBindingDelegate(tokenBindingVerifier, tokenBindingChallengeDigestAlgorithmId, pin, registrationStepListener);
    }

    /**
     * Tries to register a new user on the Norrivia-Server with an activation ID and an activation code.
     *
     * @param activationCode activation code, at least 10 characters
     * @param activationId   activation ID
     * @param pin            of Norrivia
     * @param name           person
     * @param accountId      account identifier
     * @return registration data
     * @throws InvalidParameterException Supplied parameters aren't valid.
     * @throws SecurityDeviceException   In cases of security errors
     * @throws IOException               In case of networking errors
     * @throws UnsupportedOperationException  SecurityToken does not support requested function
     */
    @Override
    public byte[] registerNorriviaMemberActivationId(String activationCode, String activationId, String pin, String name, String accountId) throws SecurityDeviceException, IOException, de.norrivia.client.shared.exceptions.UnsupportedOperationException {
        byte[] ab;
        log.info("registerNorriviaMember()");
        log.debug("Thread: " + Thread.currentThread());

        // A null code, name or id causes a NullPointerException here. The error text says
        // accountID, but the check is on activationId.
        if (activationCode.length() < 10)
            throw new InvalidParameterException("registerNorriviaMember: Invalid length of activation code");

        if (name.length() < 1)
            throw new InvalidParameterException("registerNorriviaMember: Invalid length of name");

        if (activationId.length() < 1)
            throw new InvalidParameterException("registerNorriviaMember: Invalid length of accountID");

        RegistrationInfo regInfo = this.registerNorriviaMemberActivationIdDelegate(activationCode, activationId, pin, name, accountId, null);
        ab = regInfo.getRegistrationData();
        return ab;
    }
    /**
     * Tries to register a new user on the Norrivia-Server with an activation ID and an activation code.
     *
     * @param activationCode activation code, at least 10 characters
     * @param activationId   activation ID
     * @param pin            of Norrivia
     * @param name           person
     * @param accountId      account identifier
     * @param registrationStepListener
     * @return Received registration info
     * @throws SecurityDeviceException          If there is an error
     * @throws IOException              If there is an error
     * @throws de.norrivia.client.shared.exceptions.UnsupportedOperationException        If the operation is not supported
     * @throws InvalidParameterException If an invalid parameter is given
     */
    @Override
    public RegistrationInfo registerNorriviaMemberActivationId2(
            String activationCode,
            String activationId,
            String pin,
            String name,
            String accountId,
            RegistrationStepListener registrationStepListener) throws SecurityDeviceException, IOException, de.norrivia.client.shared.exceptions.UnsupportedOperationException {
        RegistrationInfo regInfo;
        log.info("registerNorriviaMember()");
        log.debug("Thread: " + Thread.currentThread());

        if (activationCode.length() < 10)
            throw new InvalidParameterException("registerNorriviaMember: Invalid length of activation code");

        if (name.length() < 1)
            throw new InvalidParameterException("registerNorriviaMember: Invalid length of name");

        if (activationId.length() < 1)
            throw new InvalidParameterException("registerNorriviaMember: Invalid length of accountID");

        regInfo = this.registerNorriviaMemberActivationIdDelegate(activationCode, activationId, pin, name, accountId, registrationStepListener);
        return regInfo;
    }

    /**
     * Tries to register a new user on the Norrivia-Server with a certificate from the nPA-token.
     *
     * @param pin  Norrivia-PIN
     * @return registration data
     * @throws SecurityDeviceException In case of error
     */
    @Override
    public byte[] registerNorriviaMember(final String pin) throws SecurityDeviceException {
        RegistrationInfo regData = this.registerNorriviaMemberNpaDelegate(pin);
        return regData.getRegistrationData();
    }

    /**
     * Tries to register a new user on the Norrivia-Server with a certificate from the nPA-token.
     *
     * @param pin                      Norrivia-PIN
     * @param registrationStepListener
     * @return regInfo
     * @throws SecurityDeviceException If there is a security device error
     */
    @Override
    public RegistrationInfo registerNorriviaMember2(final String pin,
            RegistrationStepListener registrationStepListener) throws SecurityDeviceException {
        RegistrationInfo regData = this.registerNorriviaMemberNpaDelegate(pin, registrationStepListener);
        return regData;
    }

    /**
     * Implements the activation ID specific registration call.
     * @param activationCode activation code
     * @param activationId   activation ID
     * @param pin            of Norrivia
     * @param name           person
     * @param accountId      account identifier
     * @return regInfo       containing the registration receipt
     * @throws SecurityDeviceException If there is a security device error
     */
    protected abstract RegistrationInfo registerNorriviaMemberActivationIdDelegate(String activationCode,
                String activationId, String pin, String name, String accountId,
                RegistrationStepListener registrationStepListener) throws SecurityDeviceException;

    /**
     * Implements the activation token binding specific registration call.
     *
     * @param tokenBindingVerifier            Binds signature to a TLS channel.
     * @param tokenBindingChallengeDigestAlgorithmId Algorithm of the digest with which the certificate is digested to
     *                                        create the tlsCertVerify (NPA only)
     * @param pin                             of Norrivia
     * @param registrationStepListener        gets notified about registration steps
     * @return regInfo containing the registration receipt
     * @throws SecurityDeviceException If there is a security device error
     */
    protected abstract RegistrationInfo registerNorriviaMemberTokenBindingDelegate(byte[] tokenBindingVerifier, AlgorithmID tokenBindingChallengeDigestAlgorithmId, String pin, RegistrationStepListener registrationStepListener) throws SecurityDeviceException;

    /**
     * Implements the NPA specifc registration call without a listener.
     * @param pin of NPA card
     * @return RegistrationInfo
     * @throws SecurityDeviceException If there is a security device error
     */
    public RegistrationInfo registerNorriviaMemberNpaDelegate(String pin) throws SecurityDeviceException {
        return registerNorriviaMemberNpaDelegate(pin, null);
    }

    /**
     * Implements the NPA specifc registration call.
     *
     * @param pin                      of NPA card
     * @param registrationStepListener NPA specific registration finished listener
     * @return RegistrationInfo details
     * @throws SecurityDeviceException If there is a security device error
     */
    public abstract RegistrationInfo registerNorriviaMemberNpaDelegate(String pin, RegistrationStepListener registrationStepListener) throws SecurityDeviceException;


    /**
     * Generic PKCS#7 mass decryption function.
     *
     * @param postfachnachrichtMap map of messages (Map with Identifier and messsage)
     * @param pin PIN to authenticate the user
     * @return a map of clear-data, identical to map of encrypted messages
     * @throws MassenentschluesselungException if a message cannot be decrypted; contains the key of that message
     */
    @Override
    public Map<String, byte[]> decrypt( Map<String, byte[]> postfachnachrichtMap, String pin ) throws MassenentschluesselungException {

        byte[] decryptedPfn;
        // A null map yields null, not an empty map. The first failing entry aborts the whole
        // batch, and its key goes into the exception.
        if ( postfachnachrichtMap == null ) {
            return null;

        }
        Map<String, byte[]> decryptedMap = new HashMap<String, byte[]>();
        // HashMap iteration order is unspecified, so the entry that fails first can vary between
        // runs.
        for ( Map.Entry<String, byte[]> entry : postfachnachrichtMap.entrySet()) {
            try {
                log.info("Starte Entschlüsselung von Dokument " + entry.getKey());
                decryptedPfn = decrypt(entry.getValue(), pin);
                decryptedMap.put(entry.getKey(), decryptedPfn);
                log.info("Entschlüsselung von Dokument " + entry.getKey() + " beendet.");
            } catch ( SecurityDeviceException e ) {
                throw new MassenentschluesselungException("Nachricht " + entry.getKey() + " konnte nicht entschlüsselt werden: " + e.getMessage(), e, entry.getKey());
            }


        }

        return decryptedMap;
    }



    /**
     * Returns the encryption certificate
     * @param pin
     * @return Certificate (ES certificate for encryption) as byte array
     * @throws SecurityDeviceException if there is an error with the security device or no certificates are found
     */
    @Override
    public byte[] getEncrCert(String pin) throws SecurityDeviceException {
        byte[] ab;

        log.info("getEncrCert()");
        log.debug("Thread: " + Thread.currentThread());

        ab = this.getCertificate(pin, iEncryptionKey);
        return ab;
    }

    /**
     * Returns the signature certificate
     * @param pin
     * @return Certificate (eSign certificate) as byte array
     * @throws SecurityDeviceException If there is an error with the security device or no certificates are found
     */
    @Override
    public byte[] getSignCert(String pin) throws SecurityDeviceException {
        byte[] ab;

        log.info("getSignCert()");
        log.debug("Thread: " + Thread.currentThread());

        ab = this.getCertificate(pin, iSignatureKey);
        return ab;
    }

    /**
     * Returns the size of the used RSA key.
     * 
     * @return
     */
    @Override
    public abstract long getMaxKeySize();

    /**
     * Returns information about the security device
     * @param infos object with fields populated with general description of the encryption device
     * @return the number of entries in infos
     * @throws SecurityDeviceException If there is an error with the security device
     */
    @Override
    public int getSecurityDeviceInfo(Map<String, String> infos) throws SecurityDeviceException {
        // Nothing is added here, so the result is the caller's current map size.
        return infos.size();
    }

    /**
     * Returns the certificate, which is used for Norrivia-Service/Online-Dienst communication
     * @param iType The certificate index to retrieve
     * @return Certificate as byte array
     * @throws SecurityDeviceException If there is an error with the security device
     */
    protected byte[] getCertificate(String pin, final int iType) throws SecurityDeviceException {
        byte[] ab = null;

        log.debug("++getCertificate()");
        log.debug("Thread: " + Thread.currentThread());

        // The keystore is loaded with the PIN first, because getCertificate(int) reads from the
        // loaded token.
        if (!loadKeystore(pin)) {
            throw new InvalidDeviceException("device access failed");
        }
        try {
            X509Certificate x509 = this.getCertificate(iType);
            if (x509 == null) {
                throw new InvalidDeviceException("no certificate found");
            }
            ab = x509.getEncoded();
        } catch (CertificateException e) {
            log.error(e.getMessage());
            throw new InvalidDeviceException("reading certificate failed");
        }

        log.debug("--getCertificate()");
        return ab;
    }

    protected abstract X509Certificate getCertificate(int iType) throws SecurityDeviceException;

    /**
     * RSA public-PKI-encryptor (without esicl)
     *
     * @param clearData data to be encrpyted (must be smaller than the hardware key size)
     * @param cert certificate containing the public key
     * @return encryptedData
     * @throws GeneralSecurityException
     */
    @Override
    public byte[] encryptRSA(byte[] clearData, X509Certificate cert)
            throws GeneralSecurityException {

        MessageDigest md = MessageDigest.getInstance(HASH_ALGORITHM_NAME);
        // OAEP uses the SHA-256 hash of an empty label.
        byte[] lHashNull = md.digest(new byte[0]);

        int modLen = GenericSecurityDevice.getByteLength(cert);
        byte[] dataToEncrypt = GenericSecurityDevice.padOAEP(md, modLen, lHashNull, clearData);
        // Padding is applied by hand above, so the cipher is raw RSA. The padded block must be
        // exactly the modulus length.
        Cipher ce = Cipher.getInstance("RSA/ECB/NOPADDING");

        ce.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
        byte[] encryptedData = ce.doFinal(dataToEncrypt);

        return encryptedData;
    }

    /**
     * AES+RSA public-PKI-encryptor (without esicl)
     *
     * @param clearData data to be encrpyted
     * @param cert certificate containing the public key
     * @return encryptedData
     * @throws GeneralSecurityException
     */
    @Override
    public byte[] encryptAES(byte[] clearData, X509Certificate cert)
            throws GeneralSecurityException {

        SecureRandom secureRandom = new SecureRandom();

        // AES Key
        byte[] random = new byte[16];
        secureRandom.nextBytes(random);
        byte[] encryptedRandom = encryptRSA(random, cert);

        // AES Data, create and enc with AES CBC
        SecretKeySpec secretKeySpec = new SecretKeySpec(random, "AES");
        Cipher cipher = Cipher.getInstance("aes/cbc/pkcs5padding");

        byte[] iv = new byte[AES_BLOCKSIZE];
        secureRandom.nextBytes(iv);
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
        byte[] encData = cipher.doFinal(clearData);

        // SEQUENCE of encrypted key, encrypted data and IV
        SEQUENCE asn1Seq = new SEQUENCE();
        OCTET_STRING osEncRandom = new OCTET_STRING(encryptedRandom);
        OCTET_STRING osEncData = new OCTET_STRING(encData);
        OCTET_STRING osIv = new OCTET_STRING(iv);

        // The component order is encrypted key, ciphertext, IV. A decryptor reads them by
        // position.
        asn1Seq.addComponent(osEncRandom, 0);
        asn1Seq.addComponent(osEncData, 1);
        asn1Seq.addComponent(osIv, 2);

        ASN1 asn1;
        try {
            asn1 = new ASN1(asn1Seq);
        } catch (CodingException e) {
            throw new GeneralSecurityException(e);
        }
        byte[] der_array = asn1.toByteArray();
        return der_array;
    }


    /**
     * Generic PKCS#7 RSA private-PKI-decryptor.
     * returns binary data.
     *
     * @param recipientInfoList DER encoded list of RecipientInfos
     * @param pin PIN to authenticate the user
     * @return byte[] with the decrypted content encryption key
     * @throws SecurityDeviceException Error
     */
    @Override
    public byte[] getContentEncryptionKey(
            byte[] recipientInfoList, String pin) throws SecurityDeviceException, GeneralSecurityException {
        RecipientInfo[] recipientInfo;
        // Parse recipientInfoList
        try {
            ASN1Object asn1 = DerCoder.decode(recipientInfoList);
            recipientInfo = new RecipientInfo[asn1.countComponents()];
            for (int i = 0; i < recipientInfo.length; i++) {
                recipientInfo[i] = RecipientInfo.parseRecipientInfo(asn1.getComponentAt(i));
            }
        } catch (CodingException | CMSParsingException e) {
            throw new GeneralSecurityException(e);
        }
        // The recipient list is parsed before the token is opened, so malformed DER fails with
        // GeneralSecurityException without needing the PIN.
        if (!loadKeystore(pin)) {
            throw new InvalidDeviceException("device access failed");
        }

        // Index 1 is the encryption certificate, the same one getEncrCert returns. It is
        // re-encoded as an IAIK certificate so isRecipientInfoFor can compare it.
        iaik.x509.X509Certificate encCert = new iaik.x509.X509Certificate(this.getCertificate(iEncryptionKey).getEncoded());
        log.debug("EncCertSerial = " + encCert.getSerialNumber().toString());
        log.debug("EncCertIssuer = " + encCert.getIssuerDN().toString());

        // Check if recipientInfo Issuer exists, as in "is recipientInfo for Issuer"
        KeyIdentifier ri = null;

        int recipientIndex;
        // The loop stops at the first recipient that isRecipientInfoFor reports for the encryption
        // certificate. Only IssuerAndSerialNumber and SubjectKeyID identifiers are accepted; any
        // other identifier type leaves ri null, and the search continues.
        for (recipientIndex = 0; recipientIndex < recipientInfo.length && ri == null;
                recipientIndex++) {
            CertificateIdentifier ci = recipientInfo[recipientIndex]
                    .isRecipientInfoFor(encCert);
            if (ci != null && IssuerAndSerialNumber.class.isAssignableFrom(ci.getClass())) {
                IssuerAndSerialNumber issuerAndSerialNumber = (IssuerAndSerialNumber) ci;
                log.debug("RecipientSerial = " + issuerAndSerialNumber.getSerialNumber().toString());
                log.debug("RecipientIssuer = " + issuerAndSerialNumber.getIssuer().getName());
                ri = issuerAndSerialNumber;
            } else if (ci != null && SubjectKeyID.class.isAssignableFrom(ci.getClass())) {
                SubjectKeyID subjectKeyID = (SubjectKeyID) ci;
                log.debug("RecipientSubjectKeyID = " + Util.toString(subjectKeyID.getKeyIdentifier()));
                ri = subjectKeyID;
            }
        }

        if (ri != null) {
            // we have recipient info, that contains IssuerAndSerial or SKIKeyIdentifier identification type
            // so we search thru the the recipient list to decrypt only the key
            byte[] encryptedSymmetricKey;

            // the loop has advanced one position past the matching entry
            try {
                // The search loop increments recipientIndex once more after the match is assigned,
                // so it is stepped back by one here. With a match at index 2, the loop exits with
                // 3 and this reads entry 2.
                encryptedSymmetricKey = recipientInfo[--recipientIndex]
                        .getEncryptedKey(ri);
            } catch (CMSException e) {
                throw new GeneralSecurityException(e);
            }

            AlgorithmID algorithmId = recipientInfo[recipientIndex].getKeyEncryptionAlgorithm();

            // decrypt data
            byte[] decryptedSymmetricKey = rsaDecrypt(encryptedSymmetricKey, algorithmId, pin);

            return decryptedSymmetricKey;
        }

        // no match found: take the first KeyTransRecipientInfo of the list and decrypt this.

        for (recipientIndex = 0; recipientIndex < recipientInfo.length
                && ri == null; recipientIndex++) {
            RecipientInfo kt = recipientInfo[recipientIndex];
            if (KeyTransRecipientInfo.class.isAssignableFrom(kt.getClass())) {

                KeyTransRecipientInfo ktri = (KeyTransRecipientInfo) kt;
                byte[] encryptedSymmetricKey = ktri.getEncryptedKey();
                AlgorithmID algorithmId = ktri.getKeyEncryptionAlgorithm();

                // decrypt data
                byte[] decryptedSymmetricKey = rsaDecrypt(encryptedSymmetricKey,
                        algorithmId, pin);

                return decryptedSymmetricKey;
            }
        }

        log.error("decryption certificate not in message recipient list");
        for (RecipientInfo r : recipientInfo) {
            log.error("RecipientInfo: " + r.toString().replace('\n', ';'));
        }

        RecipientNotFoundException rnfe = new RecipientNotFoundException("decryption certificate not in message recipient list");
        
        // Only recipients with exactly one identifier of type IssuerAndSerialNumber are copied
        // into the exception. Other entries are logged above but not attached.
        for (recipientIndex = 0; recipientIndex < recipientInfo.length; recipientIndex++) {
            KeyIdentifier[] ki = recipientInfo[recipientIndex].getRecipientIdentifiers();
            if (ki.length == 1) {
                if (IssuerAndSerialNumber.class.isAssignableFrom(ki[0].getClass())) {
                    IssuerAndSerialNumber issuerAndSerialNumber = (IssuerAndSerialNumber) ki[0];
                    String issuer = issuerAndSerialNumber.getIssuer().getName();
                    String serial = issuerAndSerialNumber.getSerialNumber().toString();
                    rnfe.addRecipientInfo(issuer, serial);
                }

            }
        }    
        throw rnfe;
    }

    /**
     * Parses a complete DER string and returns the ASN1 Objects.
     * Throws no Exception.
     *
     * @param complete The ASN1 DER Stream
     */
    protected final ASN1[] parseASN1(byte[] complete) {
        Vector<ASN1> retVec = new Vector<ASN1>(0);

        ByteArrayInputStream bais = new ByteArrayInputStream(complete);
        int remainingBytes = bais.available();

        // if a coded value is in the stream, parse it and put it into the vector
        while (remainingBytes > 0) {
            try {
                ASN1 asn1 = new ASN1(bais);
                retVec.addElement(asn1);

                remainingBytes = bais.available();
            } catch (CodingException e) {
                // this is error is only raised if we try to parse a garbage in the stream
                log.error("Found none ASN1 characters in chain (may be MAC): " + remainingBytes);
                break;
            } catch (IOException e) {
                // this is error is only raised if we try to parse a garbage in the stream
                log.error("Error in ASN1 chain: " + e.getMessage());
                break;
            }
        }
        ASN1[] retArray = new ASN1[retVec.size()];
        retVec.toArray(retArray);
        return retArray;
    }

    protected String createRandomIdNr() {
        // generate random for identificationID
        SecureRandom random = new SecureRandom();
        Long l = random.nextLong();
        // Math.abs(Long.MIN_VALUE) stays negative, which would give a leading "-". substring(0,
        // 11) throws when the number has fewer than 11 digits.
        l = Math.abs(l);
        String s = l.toString();
        String idNr = s.substring(0, 11);
        return idNr;
    }

    /**
     *
     * Implement the current hashing algorithm with the secret key specified by the keyNumber.
     *
     * @param data
     * @param pin
     * @param keyNumber
     * @return signed data
     * @throws SecurityDeviceException Error signing with security device
     */
    public abstract byte[] sign(byte[] data, String pin, int keyNumber) throws SecurityDeviceException;

    /**
     * RSA private-PKI-dencryptor. (no esicl)
     *
     * @param encrpytedData data to be decrpyted (i.e. must be smaller than the key size)
     * @param algorithmId
     * @return decryptedData
     * @throws SecurityDeviceException Error decrypting the date
     */
    protected abstract byte[] rsaDecrypt(byte[] encrpytedData, AlgorithmID algorithmId,String pin) throws SecurityDeviceException;

    /**
     * Load the key store
     *
     * @param pin
     * @return true or false to show if the keystore has been loaded
     * @throws SecurityDeviceException If there is a security device error
     */
    protected abstract boolean loadKeystore(String pin) throws SecurityDeviceException;


    /**
     * Returns the fingerprint of the certificate.
     * @param certificate certificate
     * @return fingerprint
     */
    @Override
    public abstract String getFingerPrint(byte[] certificate);

}
