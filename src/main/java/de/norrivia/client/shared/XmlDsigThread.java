package de.norrivia.client.shared;

import com.tellanor.provider.EsiclSignatureProvider;
import com.tellanor.provider.XmldsigMore;

import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.client.shared.exceptions.WrongParameterException;
import de.norrivia.client.shared.exceptions.XMLDecodingException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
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
 * This class is a thread to generate a xml dsig.
 *
 */
public class XmlDsigThread extends Thread implements Constants {
    private static Logger log = LoggerFactory.getLogger(XmlDsigThread.class);
    private Document doc;
    private Node sigPosition;
    private String xPathForTransformation;
    private Key key;
    private String signatureId;
    private byte[] challengeValue;
    private X509Certificate x509cert;
    private XMLSignature signature;
    private RuntimeException failure;

    /**
     * Instances are created only by xmlSignInNewThread. Each thread signs exactly one document
     * with the arguments captured here.
     */
    private XmlDsigThread(Document doc, Node sigPosition, String xPathForTransformation, Key key, String signatureId, byte[] challengeValue, X509Certificate x509cert) {
        this.doc = doc;
        this.sigPosition = sigPosition;
        this.xPathForTransformation = xPathForTransformation;
        this.key = key;
        this.signatureId = signatureId;
        this.challengeValue = challengeValue;
        this.x509cert = x509cert;
    }
    
    public void run() 
    {
        try {
            this.signature =
                    xmlSign(this.doc,
                    this.sigPosition,
                    this.xPathForTransformation,
                    this.key,
                    this.signatureId,
                    this.challengeValue,
                    this.x509cert);
        } catch (SecurityDeviceException e) {
            this.failure = new RuntimeException("Error in XmlDsigThread: " + e.getMessage(), e);
        } catch (RuntimeException e) {
            this.failure = e;
        }
    }
    
    /**
     * This is null until run() has completed xmlSign successfully. It is read only after join(),
     * which makes the worker's write visible.
     */
    private XMLSignature getSignature() {
        return this.signature;
    }

    /**
     * xmlSignInNewThread
     *
     * Runs xmlSign in a new thread and waits for it to finish.
     *
     * @param doc Document
     * @param sigPosition Node
     * @param xPathForTransformation String
     * @param key Key
     * @param signatureId String
     * @param challengeValue byte[]
     * @param x509cert X509Certificate
     *
     * @return XMLSignature
     */
    public static XMLSignature xmlSignInNewThread(Document doc, Node sigPosition,
            String xPathForTransformation, Key key, String signatureId, byte[] challengeValue, X509Certificate x509cert) {
        
        XmlDsigThread xmlDsigThread = new XmlDsigThread(doc,
                sigPosition,
                xPathForTransformation,
                key,
                signatureId,
                challengeValue,
                x509cert);
        
        xmlDsigThread.start();
        
        try {
            // The caller blocks until signing ends. run() keeps its exception, and it is thrown
            // here after join().
            xmlDsigThread.join();
        } catch (InterruptedException e) {
            // If the waiting thread is interrupted, the worker may still be running. The call
            // fails here instead of returning a half-finished result.
            throw new RuntimeException(e.getMessage(), e);
        }
        if (xmlDsigThread.failure != null) {
            throw xmlDsigThread.failure;
        }
        
        XMLSignature signature = xmlDsigThread.getSignature();
        
        return signature;
    }
    
    /**
     * xmlSign
     *
     * this method calculates the hash of the reference element and signs
     * the reference hash with the signing key belonging to this certificate.
     *
     * @param doc Document : Document to sign
     * @param sigPosition Node : Position where the signature should go in
     * @param xPathForTransformation String : xPath-Transformation
     * @param key Key : Key for signature calc
     * @param signatureId String : ID for signature
     * @param challengeValue byte[] : challenge for OFD
     * @param x509cert X509Certificate : Certificate 
     *
     * @return XMLSignature : 
     * @throws SecurityDeviceException 
     */
    public static XMLSignature xmlSign(Document doc, Node sigPosition, String xPathForTransformation,
            Key key, String signatureId, byte[] challengeValue,
            X509Certificate x509cert) throws SecurityDeviceException {
        boolean doHmac = true;
        
        // The key type alone chooses the algorithm. Any PrivateKey gives RSA-SHA256, a PBEKey
        // gives HMAC-SHA256 plus a DerivedKey description in KeyInfo, and every other key is
        // rejected before any XML is built.
        if (PrivateKey.class.isAssignableFrom(key.getClass())) {
            doHmac = false;
        } else if (PBEKey.class.isAssignableFrom(key.getClass())) {
            doHmac = true;
        } else {
            throw new WrongParameterException("Key must be an RSAPrivateKey or PBEKey");
        }
        
        // Give Document Context for Transformation and Transformation data
        DOMSignContext dsc = new DOMSignContext(key, sigPosition);
        // Signature elements are written with the prefix "dsig" instead of the default namespace
        // declaration.
        dsc.putNamespacePrefix(XMLSignature.XMLNS, "dsig");
        // Reference caching keeps each reference's digest input after signing.
        // checkForEvilNullDigest depends on that to see what was actually hashed.
        dsc.setProperty("javax.xml.crypto.dsig.cacheReference",Boolean.TRUE);

        // XMLSignature - Factory and Signature creatoin
        XMLSignatureFactory fac = null;
        try {
            // we use the default DOM dsig implementation here, but set
            // the signature/HMAC calculation provider specifically to the 
            // tellanor provider (see below)...
            fac = XMLSignatureFactory.getInstance("DOM");
            // set the security module
            Provider esiclProvider = new EsiclSignatureProvider();
            // The DOM factory only builds the XML structure. This property routes the actual RSA
            // or HMAC computation to the given provider. A SecurityDeviceException from that
            // provider comes back wrapped, see the unwrapping after sign().
            dsc.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", esiclProvider);
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : create XMLSignatureFactory('XSECT') failed", e);
        }

        log.debug("Using XMLSignatureFactory Provider: " + fac.getProvider().getInfo());
        // Kanonikalisieren der Signed Info
        CanonicalizationMethod canMethod = null;
        try {
            C14NMethodParameterSpec paramSpec = null;
            // A null parameter spec is passed because inclusive C14N takes no parameters. The
            // SignedInfo is canonicalized with comments stripped.
            canMethod = fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, paramSpec);
        } catch (InvalidAlgorithmParameterException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : set CanonicalizationMethod failed", e);
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : set CanonicalizationMethod failed", e);
        }
        log.debug("Using for SignatureInformation the CanonicalizationMethod: " + canMethod.getAlgorithm());

        // Algorithmenspezifikation der Signatur
        SignatureMethod sigMethod = null;
        String strSignatureMethodURI = "";
        try {
            // The signature method URI follows doHmac and must match the key type. An HMAC URI
            // with a private key, or the reverse, fails in sign().
            if(doHmac) {
                strSignatureMethodURI = HMAC_SIG_URI;
            } else {
                strSignatureMethodURI = RSA_LEGACY_SIG_URI;
            }
            SignatureMethodParameterSpec params = null;
            sigMethod = fac.newSignatureMethod(strSignatureMethodURI, params);
        } catch (InvalidAlgorithmParameterException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : set signatureAlg failed", e);
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : set signatureAlg failed", e);
        }
        log.debug("Using SignatureMethod: " + strSignatureMethodURI);

        // Zu signierende Informationen ( References )
        // 1. Transformation - XPath
        List<Transform> transList = new ArrayList<Transform>();
        Transform transXPath = null;
        try {
        	Map<String, String> namespaceMap = new HashMap<String, String>();
        	String defaultNs= doc.getDocumentElement().getNamespaceURI();
        	if (defaultNs != null) {
        		namespaceMap.put(SIG_XPATH_NORRIVIA_NS_PREFIX, defaultNs);
        	}
        	
        	// This fixes the prefix written for the XPath Filter 2.0 elements in the Transform
        	// output. It must be set on the context before sign() runs.
        	dsc.putNamespacePrefix("http://www.w3.org/2002/06/xmldsig-filter2",
        			SIG_XPATH_NS_PREFIX);
        	List<XPathType> xpathList = new ArrayList<XPathType>();
        	
        	// The XPath is applied with INTERSECT over the whole document. Elements in the root
        	// element's namespace must be addressed with the prefix norriviaDefaultNs, for example
        	// "//norriviaDefaultNs:Nutzdaten". If the root has no namespace, that prefix is not
        	// bound and the elements are addressed without a prefix, for example "//Nutzdaten".
        	xpathList.add(new XPathType(xPathForTransformation, XPathType.Filter.INTERSECT,namespaceMap) );
        	XPathFilter2ParameterSpec xpathFilter = new XPathFilter2ParameterSpec(xpathList);

            transXPath = fac.newTransform(Transform.XPATH2, xpathFilter);
        } catch (InvalidAlgorithmParameterException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : set XPath failed", e);
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : set XPath failed", e);
        }
        // The XPath transform must stay first in the list. Canonicalizing before filtering would
        // change what is digested.
        transList.add(transXPath);
        log.debug("Using for Reference the XPathTransformImpl: " + transXPath.getAlgorithm());

        // 2. Transformation Kanonikalisierung
        Transform transCan = null;
        try {
            ExcC14NParameterSpec paramSpec = null;
            // The reference uses inclusive canonicalization as well. The null spec is accepted
            // because this method takes no parameters.
            transCan = fac.newTransform(CanonicalizationMethod.INCLUSIVE, paramSpec);
        } catch (InvalidAlgorithmParameterException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : set CanonicalizationMethod failed", e);
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : set CanonicalizationMethod failed", e);
        }
        transList.add(transCan);
        log.debug("Using for Reference the CanonTransformImpl: " +  transCan.getAlgorithm());

        // DigestMethod
        DigestMethod digestMethod = null;
        String strDigestMethodURI = DigestMethod.SHA256;
        try {
            digestMethod = fac.newDigestMethod(strDigestMethodURI, null);
        } catch (InvalidAlgorithmParameterException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : set DigestMethod failed", e);
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage());
            throw new XMLDecodingException("ofdXmlSign : set DigestMethod failed", e);
        }
        log.debug("Using digestMethod: " +  strDigestMethodURI);
        // The URI "" selects the whole document without comments. The transforms run in list
        // order, first the XPath filter and then canonicalization, so only the filtered node set
        // is hashed with SHA-256.
        Reference ref = fac.newReference("", digestMethod, transList, null, null);

        SignedInfo signInfo;
        List<XMLObject> xmlObjs;

        // A non-empty challenge adds a second reference and an enveloped Object containing the
        // Base64 challenge, so the signature covers it. Both null and an empty array give a
        // signature with one reference and no Object.
        if (challengeValue != null && challengeValue.length > 0) {
            String challengeValueB64 = iaik.utils.Util.toBase64String(challengeValue);
            
            // XMLObject zum Schutz vor CsaChallange Replay
            XMLObject signaturePropsObject = fac.newXMLObject(null, challengeValueB64, null, null);

            // Reference zum XMLObject
            Reference refChallange = fac.newReference("#" + challengeValueB64, digestMethod);

            // Erzeugen der SignedInfo
            signInfo = fac.newSignedInfo(canMethod, sigMethod,
                Arrays.asList(new Reference[] {ref,refChallange}), null);

            xmlObjs = Collections.singletonList(signaturePropsObject);
        } else {
            // Erzeugen der SignedInfo
            signInfo = fac.newSignedInfo(canMethod, sigMethod,
                Collections.nCopies(1, ref), null);

            xmlObjs = null;
        }
        // Informationen über den Signaturschlüssel
        KeyInfoFactory keyFac = fac.getKeyInfoFactory();

        // X509Data-Element
        List<X509Certificate> x509Content = new ArrayList<X509Certificate>();
        // The certificate is placed in X509Data for both key types, so a verifier can find the
        // signer even when the signature is an HMAC.
        x509Content.add(x509cert);
        X509Data x509Data = keyFac.newX509Data(x509Content);

        // KeyInfo-Element
        KeyInfo keyInfo;
        if(doHmac) {
            int iterationCount = ((PBEKey)key).getIterationCount();
            // The salt is written as Base64 text into Salt/Specified, and the iteration count and
            // key length as decimal strings.
            String salt = iaik.utils.Util.toBase64String(((PBEKey)key).getSalt());
            // getEncoded() returns the derived key bytes, so a 256-bit key is written as KeyLength
            // 32.
            int keyLength = ((PBEKey)key).getEncoded().length; // in bytes, not in bits
            String algorithm = ((PBEKey)key).getAlgorithm();
            String algUri = XmldsigMore.getAlgUri(algorithm);
            
            // The KeyName is the fixed value ABRUFCODE ("AbrufcodeKey") for every HMAC signature.
            KeyName keyName = keyFac.newKeyName(ABRUFCODE);
            Element derivedKeyElement = generateDerivedKeyElement(doc, salt, Integer.toString(iterationCount),  Integer.toString(keyLength), algUri);
            DOMStructure derivedKeyStructure = new DOMStructure(derivedKeyElement);
            // The order of the KeyInfo children is KeyName, then DerivedKey, then X509Data. It is
            // serialized exactly in this order.
            keyInfo = keyFac.newKeyInfo(Arrays.asList(new XMLStructure[] {keyName, derivedKeyStructure, x509Data}));
        } else {
            keyInfo = keyFac.newKeyInfo(Collections.singletonList(x509Data));
        }

        // Der oeffentliche Schlüssel muss nicht explizit in den KeyInfo gestellt werden,
        // da das X509Data-Element schon das Zertifikat mit dem öffentlichen Schlüssel enthält.

        // XMLSignature
        String signatureValueId = null;
        // A null signatureId leaves the Signature element without an Id attribute, and the
        // SignatureValue never gets one.
        XMLSignature signature = fac.newXMLSignature(signInfo, keyInfo, xmlObjs, signatureId, signatureValueId);

        // Signieren
        log.debug("performing the signature");
        try {
            // The Signature element is inserted under sigPosition in doc itself, so the caller's
            // document is modified even when a later check fails.
            signature.sign(dsc);
        } catch (XMLSignatureException e) {
            // Errors surface as XMLSignatureException, caused by a SignatureException, caused by a
            // SecurityDeviceException. That innermost exception is rethrown unchanged so callers
            // can tell device errors apart from other signing failures.
            if (e.getCause() != null && SignatureException.class.isAssignableFrom(e.getCause().getClass())) {
                SignatureException sigEx = (SignatureException)e.getCause();
                if (sigEx.getCause() != null && SecurityDeviceException.class.isAssignableFrom(sigEx.getCause().getClass())) {
                    throw (SecurityDeviceException)sigEx.getCause();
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
        
        // walk through the references once and fail if a digest input is empty
        List<Reference> refs = signature.getSignedInfo().getReferences();
        // This check must run after sign(): the digest input streams only exist once signing has
        // run with reference caching on. Without caching, getDigestInputStream() returns null. An
        // IOException is only logged, so the signature is still returned in that case.
        checkForEvilNullDigest(refs);	
        
        return signature;
    } // xmlSign()

	/**
	 * Fails with a client error if the XPath transformation produced an empty
	 * digest input for one of the references, so that the client knows that
	 * the XML request is wrong.
	 *
	 * @param refs
	 * @throws WrongParameterException
	 */
	private static void checkForEvilNullDigest(List<Reference> refs)
			throws WrongParameterException {
		Iterator<Reference> referenceIterator = refs.iterator();
        try {
        	while (referenceIterator.hasNext())
			{
	        	Reference reference = referenceIterator.next();
	        	// available() of 0 means the XPath filter selected nothing, so the digest would
	        	// cover an empty input. That is reported as a parameter error rather than
	        	// returning a signature over nothing.
	        	int bytesToDigestCount = reference.getDigestInputStream().available();
	        	if (bytesToDigestCount == 0) {
	        		throw new WrongParameterException("Signature cannot be calculated from empty digest input. "
	        					+ "XML wrong or tag '"+reference+"' wrong.");
	        	}
			}
		} catch (IOException e) {
			log.error("Error when checking number of digest input bytes: ", e);
		}
	}

    /**
     * Builds the xenc11:DerivedKey element describing the PBKDF2 key derivation.
     *
     * @param doc Document
     * @param salt String
     * @param iterationCount String
     * @param keyLength String
     * @param keyDerivAlg String
     *
     * @return Element
     */
    private static Element generateDerivedKeyElement(Document doc, String salt, String iterationCount, String keyLength, String keyDerivAlg) {
        // This builds DerivedKey, KeyDerivationMethod[Algorithm=pbkdf2], PBKDF2-params, then
        // Salt/Specified, IterationCount, KeyLength and PRF[Algorithm]. All of them are in the
        // xenc11 namespace.
        final String xenc11 = "http://www.w3.org/2009/xmlenc11#";
        Element elemDerivedKey = doc.createElementNS(xenc11, "DerivedKey");
        // The prefix is set explicitly so the elements serialize as xenc11:Name. The namespace
        // itself is declared during serialization.
        elemDerivedKey.setPrefix("xenc11");
        Element elemKeyDerivationMethod = doc.createElementNS(xenc11, "KeyDerivationMethod");
        elemKeyDerivationMethod.setPrefix("xenc11");
        elemKeyDerivationMethod.setAttribute("Algorithm", "http://www.rsasecurity.com/rsalabs/pkcs/schemas/pkcs-5#pbkdf2");
        Element elemPBKDF2params = doc.createElementNS(xenc11, "PBKDF2-params");
        elemPBKDF2params.setPrefix("xenc11");
        Element elemSalt = doc.createElementNS(xenc11, "Salt");
        elemSalt.setPrefix("xenc11");
        Element elemSpecified = doc.createElementNS(xenc11, "Specified");
        elemSpecified.setPrefix("xenc11");
        elemSpecified.setTextContent(salt);
        Element elemIterationCount = doc.createElementNS(xenc11, "IterationCount");
        elemIterationCount.setPrefix("xenc11");
        elemIterationCount.setTextContent(iterationCount);
        Element elemKeyLength = doc.createElementNS(xenc11, "KeyLength");
        elemKeyLength.setPrefix("xenc11");
        elemKeyLength.setTextContent(keyLength);
        Element elemPRF = doc.createElementNS(xenc11, "PRF");
        elemPRF.setPrefix("xenc11");
        elemPRF.setAttribute("Algorithm", keyDerivAlg);

        //... und das Korsett wird verschnuert...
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
