package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.client.shared.exceptions.WrongParameterException;
import de.norrivia.client.shared.exceptions.XMLDecodingException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.interfaces.PBEKey;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implements a factory to create XMLDsig signatures
 */
public class XmlDsig implements Constants {
    private static Logger log = LoggerFactory.getLogger(XmlDsig.class);

    /**
     * This method will create the signature for the given document
     * 
     * @param doc
     *            the payload xml document
     * @param sigPosition
     *            where to insert the signature in the document
     * @param xPathForTransformation
     *            the XPath for the reference transformation
     * @param key
     *            the key which is used for the signature generation. There are two possibilities:
     *            <ul>
     *            <li>Password based: needs a PBEKey in key parameter (HMAC signature)</li>
     *            <li>Certificate based: needs a PrivateKey in key parameter (RSA signature)</li>
     *            </ul>
     * @param signatureId
     *            the Id attribute of the signature element
     * @param challengeValue
     *            optional challenge which is embedded as an Object and signed as well
     * @param x509cert
     *            The corresponding X509 Cert to this data input. Will be inserted into the signature KeyInfo block
     * @return the created signature
     * @throws SecurityDeviceException
     */
    public static XMLSignature xmlSign(Document doc, Node sigPosition, String xPathForTransformation, Key key,
            String signatureId, byte[] challengeValue, X509Certificate x509cert) throws SecurityDeviceException {

        boolean doHmac = true;
        // Only the runtime type of the key selects the mode. A PrivateKey gives RSA-MGF1 with a
        // KeyInfo holding only the certificate. A PBEKey gives HMAC-SHA256 with a KeyName, a
        // DerivedKey and the certificate. Any other key is rejected before any XML work is done.
        if (PrivateKey.class.isAssignableFrom(key.getClass())) {
            doHmac = false;
        } else if (PBEKey.class.isAssignableFrom(key.getClass())) {
            doHmac = true;
        } else {
            throw new WrongParameterException("Key must be an RSAPrivateKey or PBEKey");
        }

        DOMSignContext dsc = new DOMSignContext(key, sigPosition);
        // Signature elements are written with the "dsig" prefix instead of the provider default.
        dsc.putNamespacePrefix(XMLSignature.XMLNS, "dsig");
        // The reference-caching property makes each Reference keep its digest input after signing.
        // checkForEvilNullDigest reads it through getDigestInputStream, which returns null without
        // this setting.
        dsc.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);

        XMLSignatureFactory fac = null;
        try {
            // The "DOM" mechanism is needed because the signature is built into and marshalled
            // into a W3C DOM Document.
            fac = XMLSignatureFactory.getInstance("DOM");
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : create XMLSignatureFactory('XSECT') failed", e);
        }

        log.debug("Using XMLSignatureFactory Provider: " + fac.getProvider().getInfo());

        CanonicalizationMethod canMethod = null;
        try {
            C14NMethodParameterSpec cannMethodParamSpec = null;
            // Inclusive C14N takes no parameters, so a null spec is passed.
            canMethod = fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, cannMethodParamSpec);
        } catch (InvalidAlgorithmParameterException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : set CanonicalizationMethod failed", e);
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : set CanonicalizationMethod failed", e);
        }
        log.debug("Using for SignatureInformation the CanonicalizationMethod: " + canMethod.getAlgorithm());

        SignatureMethod sigMethod = null;
        String strSignatureMethodURI = "";
        try {
            if (doHmac) {
                strSignatureMethodURI = HMAC_SIG_URI;
            } else {
                strSignatureMethodURI = RSA_SIG_URI;
            }
            SignatureMethodParameterSpec signatureMethodParameterSpec = null;
            sigMethod = fac.newSignatureMethod(strSignatureMethodURI, signatureMethodParameterSpec);
        } catch (InvalidAlgorithmParameterException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : set signatureAlg failed", e);
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : set signatureAlg failed", e);
        }
        log.debug("Using SignatureMethod: " + strSignatureMethodURI);

        // create Reference list containing the following Transforms
        List<Transform> transList = new ArrayList<Transform>();
        Transform transXPath = null;
        try {

            // create Map containing NameSpaces
            Map<String, String> namespaceMap = new HashMap<String, String>();
            // The XPath expression can only reach elements in the root element's namespace through
            // the prefix "norriviaDefaultNs" registered below. An unprefixed name in
            // xPathForTransformation matches only elements in no namespace.
            String defaultNs = doc.getDocumentElement().getNamespaceURI();

            // a just chosen name of a XPATH namespace prefix not used in our XMLs; bound only when
            // the root element has a namespace
            if (defaultNs != null) {
                namespaceMap.put(SIG_XPATH_NORRIVIA_NS_PREFIX, defaultNs);
            }

            // now create XPATH_Transform and add to transList
            dsc.putNamespacePrefix("http://www.w3.org/2002/06/xmldsig-filter2", SIG_XPATH_NS_PREFIX);
            List<XPathType> xpathList = new ArrayList<XPathType>();
            // INTERSECT keeps only the nodes of the whole-document reference ("" URI) that the
            // expression selects. The reference therefore covers just the selected subtree.
            xpathList.add(new XPathType(xPathForTransformation, XPathType.Filter.INTERSECT, namespaceMap));

            XPathFilter2ParameterSpec xpathFilter = new XPathFilter2ParameterSpec(xpathList);

            transXPath = fac.newTransform(Transform.XPATH2, xpathFilter);
        } catch (InvalidAlgorithmParameterException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : set XPath failed", e);
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : set XPath failed", e);
        }
        // The XPath filter must come before the canonicalization transform. Canonicalization turns
        // the node-set into octets, and a node-set filter cannot run after that.
        transList.add(transXPath);
        log.debug("Using for Reference the XPathTransformImpl: " + transXPath.getAlgorithm());

        // now create Canon_Transform and add to transList
        Transform transCan = null;
        try {
            ExcC14NParameterSpec ecp = null;
            // This is the same inclusive algorithm as the SignedInfo canonicalization, used here
            // as a reference transform. The null spec is the only valid value for it.
            transCan = fac.newTransform(CanonicalizationMethod.INCLUSIVE, ecp);
        } catch (InvalidAlgorithmParameterException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : set CanonicalizationMethod failed", e);
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : set CanonicalizationMethod failed", e);
        }
        transList.add(transCan);
        log.debug("Using for Reference the CanonTransformImpl: " + transCan.getAlgorithm());

        // create digestMethod
        DigestMethod digestMethod = null;
		String strDigestMethodURI = DigestMethod.SHA256;

        try {
            // throws Exc if algorithm fails (InvalidAlgorithmParameterException, NoSuchAlgorithmException)
            digestMethod = fac.newDigestMethod(strDigestMethodURI, null);
        } catch (InvalidAlgorithmParameterException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : set DigestMethod failed", e);
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : set DigestMethod failed", e);
        }
        log.debug("Using digestMethod: " + strDigestMethodURI);

        // create new reference
        Reference ref = fac.newReference("", digestMethod, transList, null, null);

        SignedInfo signInfo = null;
        List<XMLObject> xmlObjs = null;
        // Sign also the challenge embedded as an Object in the signature
        if (challengeValue != null && challengeValue.length > 0) {
            // The Base64 text of the challenge serves as the Id of the ds:Object, and "#" plus
            // that text is the second reference's URI. The Object has no content, so this digest
            // covers an empty element carrying that Id. Two different challenges therefore yield
            // different Ids and different digests.
            String challengeValueB64 = iaik.utils.Util.toBase64String(challengeValue);
            XMLObject signaturePropsObject = fac.newXMLObject(null, challengeValueB64, null, null);

            Reference refChallange = fac.newReference("#" + challengeValueB64, digestMethod);

            // create the SignedInfo object
            signInfo = fac.newSignedInfo(canMethod, sigMethod, Arrays.asList(new Reference[] { ref, refChallange }),
                    null);
            xmlObjs = Collections.singletonList(signaturePropsObject);
        } else {
            // create the SignedInfo object
            List<Reference> refId = Collections.nCopies(1, ref);
            signInfo = fac.newSignedInfo(canMethod, sigMethod, refId, null);
        }
        KeyInfoFactory keyFac = fac.getKeyInfoFactory();

        // create the X509Data object holding the certificate
        List<X509Certificate> x509Content = new ArrayList<X509Certificate>();
        // The certificate is added in both modes, including the HMAC one.
        x509Content.add(x509cert);
        X509Data x509Data = keyFac.newX509Data(x509Content);

        // create the KeyInfo
        KeyInfo keyInfo = null;

        if (doHmac) {

            int iterationCount = ((PBEKey) key).getIterationCount();
            String salt = iaik.utils.Util.toBase64String(((PBEKey) key).getSalt());
            // the key length is taken from the PBEKey's encoded key material
            int keyLength = ((PBEKey) key).getEncoded().length;

            String algUri = HMAC_SIG_URI;

			// The KeyName, DerivedKey and X509Data keep this order in the KeyInfo. A verifier
			// receives the salt, the iteration count and the length it needs to derive the same
			// HMAC key from the password.
			KeyName keyName = keyFac.newKeyName(ABRUFCODE);

            Element elemEnc11 = generateDerivedKeyElement(doc, salt, Integer.toString(iterationCount),
                    Integer.toString(keyLength), algUri);
            DOMStructure enc11 = new DOMStructure(elemEnc11);
			keyInfo = keyFac.newKeyInfo(Arrays.asList(new XMLStructure[] { keyName, enc11, x509Data }));
        } else {
            keyInfo = keyFac.newKeyInfo(Collections.singletonList(x509Data));
        }

        // generate XMLSignature object
        String signatureValueId = null;

        XMLSignature signature = fac.newXMLSignature(signInfo, keyInfo, xmlObjs, signatureId, signatureValueId);

        // performs the signature operation
        log.debug("performing the signature");
        try {
			// Signing computes the reference digests first, then signs the canonicalized
			// SignedInfo. After this call the signature is inserted under sigPosition in doc.
			signature.sign(dsc);
        } catch (XMLSignatureException e) {
            // A SecurityDeviceException from a signing device arrives wrapped twice, in a
            // SignatureException inside an XMLSignatureException. It is unwrapped and rethrown
            // as-is so callers can tell device errors apart. Every other failure becomes a
            // CryptoProviderException.
            if (e.getCause() != null && SignatureException.class.isAssignableFrom(e.getCause().getClass())) {
                SignatureException sigEx = (SignatureException) e.getCause();
                if (sigEx.getCause() != null
                        && SecurityDeviceException.class.isAssignableFrom(sigEx.getCause().getClass())) {
                    throw (SecurityDeviceException) sigEx.getCause();
                } else {
                    log.error(sigEx.getMessage());
                    throw new CryptoProviderException("ofdXmlSign : sign failed", sigEx);
                }
            } else {
                log.error(e.getMessage());
                throw new CryptoProviderException("ofdXmlSign : sign failed", e);
            }
        } catch (MarshalException e) {
            log.error(e.getMessage());
            throw new CryptoProviderException("ofdXmlSign : sign failed", e);
        } catch (DOMException e) {
            log.error(e.getMessage());
            throw new CryptoProviderException("ofdXmlSign : sign failed", e);
        }

        // make sure no reference was digested from empty input
        List<Reference> refs = signature.getSignedInfo().getReferences();
        // This runs after signing because the digest input only exists once the references have
        // been digested. An empty reference makes the call throw even though doc already contains
        // the signature.
        checkForEvilNullDigest(refs);
        return signature;
    }

    /**
     * Rejects references whose digest input was empty.
     * 
     * @param refs
     *            the references of the signed info
     * @throws WrongParameterException
     *             if a reference has no digest input bytes
     */
    private static void checkForEvilNullDigest(List<Reference> refs) throws WrongParameterException {
        Iterator<Reference> referenceIterator = refs.iterator();
        try {
            while (referenceIterator.hasNext()) {
                Reference reference = referenceIterator.next();
                // This needs the cached digest input enabled in xmlSign. A count of 0 means the
                // XPath filter selected nothing, so the digest would be over an empty octet stream
                // and the signature would cover no payload.
                int bytesToDigestCount = reference.getDigestInputStream().available();
                if (bytesToDigestCount == 0) {
                    throw new WrongParameterException("Signature cannot be calculated from empty digest input. XML wrong or tag '"
                            + reference + "' wrong.");
                }
            }
        } catch (IOException ioe) {
            log.error("Error when checking number of digest input bytes: ", ioe);
        }
    }

    /**
     * This method returns a DOM element of type DerivedKey as specified in XML Encryption Syntax and Processing
     * (xenc11), describing the PBKDF2 derivation of the key used for the password based signature.
     * 
     * @param doc
     *            the document used to create the elements
     * @param salt
     *            the base64 encoded salt
     * @param iterationCount
     *            the iteration count
     * @param keyLength
     *            the key length
     * @param algorithm
     *            the PRF algorithm URI
     * @return the DerivedKey element
     */
    private static Element generateDerivedKeyElement(Document doc, String salt, String iterationCount, String keyLength,
            String algorithm) {

        /*
         * Example:
         * 
         * <xenc11:DerivedKey xmlns:xenc11="http://www.w3.org/2009/xmlenc11#"> <xenc11:KeyDerivationMethod
         * Algorithm="http://www.rsasecurity.com/rsalabs/pkcs/schemas/pkcs-5#pbkdf2"> <xenc11:PBKDF2-params>
         * <xenc11:Salt> <xenc11:Specified>vMbrfY1F3tJC6jXHZbOtOA</xenc11:Specified> </xenc11:Salt>
         * <xenc11:IterationCount>1000</xenc11:IterationCount> <xenc11:KeyLength>32</xenc11:KeyLength>
         * <xenc11:PRF Algorithm="http://www.w3.org/2001/04/xmldsig-more#hmac-sha256"/>
         * </xenc11:PBKDF2-params> </xenc11:KeyDerivationMethod> </xenc11:DerivedKey>
         */

        Element elemDerivedKey = doc.createElementNS("http://www.w3.org/2009/xmlenc11#", "DerivedKey");
        // The prefix is set on each element so the output serializes as xenc11:Name rather than
        // with a default namespace declaration.
        elemDerivedKey.setPrefix("xenc11");

        Element elemKeyDerivationMethod = doc.createElementNS("http://www.w3.org/2009/xmlenc11#", "KeyDerivationMethod");
        elemKeyDerivationMethod.setPrefix("xenc11");
        elemKeyDerivationMethod.setAttribute("Algorithm",
                "http://www.rsasecurity.com/rsalabs/pkcs/schemas/pkcs-5#pbkdf2");

        Element elemPBKDF2params = doc.createElementNS("http://www.w3.org/2009/xmlenc11#", "PBKDF2-params");
        elemPBKDF2params.setPrefix("xenc11");

        Element elemSalt = doc.createElementNS("http://www.w3.org/2009/xmlenc11#", "Salt");
        elemSalt.setPrefix("xenc11");

        Element elemSpecified = doc.createElementNS("http://www.w3.org/2009/xmlenc11#", "Specified");
        elemSpecified.setPrefix("xenc11");
        // The salt arrives already Base64 encoded and is written unchanged as the Specified salt.
        elemSpecified.setTextContent(salt);

        Element elemIterationCount = doc.createElementNS("http://www.w3.org/2009/xmlenc11#", "IterationCount");
        elemIterationCount.setPrefix("xenc11");
        elemIterationCount.setTextContent(iterationCount);

        Element elemKeyLength = doc.createElementNS("http://www.w3.org/2009/xmlenc11#", "KeyLength");
        elemKeyLength.setPrefix("xenc11");
        elemKeyLength.setTextContent(keyLength);

        Element elemPRF = doc.createElementNS("http://www.w3.org/2009/xmlenc11#", "PRF");
        elemPRF.setPrefix("xenc11");
        // The PRF algorithm URI comes from the caller. xmlSign always passes hmac-sha256.
        elemPRF.setAttribute("Algorithm", algorithm);

        // The children are appended in PBKDF2-params schema order: Salt, IterationCount,
        // KeyLength, PRF. Reordering these appends changes the output element order.
        elemSalt.appendChild(elemSpecified);

        elemPBKDF2params.appendChild(elemSalt);
        elemPBKDF2params.appendChild(elemIterationCount);
        elemPBKDF2params.appendChild(elemKeyLength);
        elemPBKDF2params.appendChild(elemPRF);

        elemKeyDerivationMethod.appendChild(elemPBKDF2params);
        elemDerivedKey.appendChild(elemKeyDerivationMethod);

        return elemDerivedKey;
    }
}
