/*
 * Flattens a javax.xml.crypto.dsig XMLSignature into a mutable holder of plain values.
 * transformXmlSignature first walks the SignedInfo references and appends each digest method and
 * digest value in reference order, so both lists stay index-aligned. It then scans the KeyInfo
 * content for a certificate, a key name, MgmtData text or the PBKDF2 parameters of an xenc11
 * DerivedKey. Last, it copies the signature value, the canonicalization method and the signature
 * method. Xenc11NamespaceResolver binds the xenc11 prefix that the PBKDF2 XPath queries depend on.
 */
package de.norrivia.client.shared;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every field starts as null or an empty list and is filled either by transformXmlSignature or by
 * the setters; no field is checked for consistency with the others.
 */
public class DsigSignatureInfo
{

    private String signatureId = null;
	private String keyName = null;
	private String keyMgmtData = null;
	/**
	 * salt, iterationCount and keyLength keep the raw text of the PBKDF2-params elements without
	 * parsing it, and stay null unless a DerivedKey element was found in KeyInfo.
	 */
	private String salt = null;
	private String iterationCount = null;
	private String keyLength = null;

	// ds:DigestValue
	private List<byte[]> digestValueList = new ArrayList<byte[]>();

	// ds:DigestMethod
	private List<String> digestMethodAlgorithmList = new ArrayList<String>();

	// ds:SignatureValue
	private byte[] signatureValue = null;

	// ds:CanonicalizationMethod
	private String canonicalizationMethodAlgorithm = null;

	// ds:SignatureMethod
	private String signatureMethodAlgorithm = null;

	// ds:X509Certificate
	private X509Certificate x509Certificate = null;

	public DsigSignatureInfo()
	{
		super();
	}

	public void setX509Certificate(X509Certificate x509Certificate)
	{
		this.x509Certificate = x509Certificate;
	}

	public X509Certificate getX509Certificate()
	{
		return this.x509Certificate;
	}

	/***
	 * @return the first digestValue
	 */
	public byte[] getDigestValue()
	{
		// Returns the digest of the first reference; List.get throws IndexOutOfBoundsException
		// when no digest value was added.
		return this.digestValueList.get(0);
	}

	/***
	 * @return the digestValues
	 */
	public List<byte[]> getDigestValues()
	{
		// Hands out the internal list itself, so changes made by the caller also change this
		// object.
		return this.digestValueList;
	}

	/**
	 * Appends instead of replacing, so each call adds one entry; calling it together with
	 * setDigestMethodAlgorithm per reference keeps both lists index-aligned.
	 */
	public void setDigestValue(
	                           byte[] digestValue)
	{
		this.digestValueList.add(digestValue);
	}

	public byte[] getSignatureValue()
	{
		return this.signatureValue;
	}

	public void setSignatureValue(
	                              byte[] signatureValue)
	{
		this.signatureValue = signatureValue;
	}

	public String getSignatureMethodAlgorithm()
	{
		return this.signatureMethodAlgorithm;
	}

	public void setSignatureMethodAlgorithm(
	                                        String signatureMethodAlgorithm)
	{
		this.signatureMethodAlgorithm = signatureMethodAlgorithm;
	}

	/***
	 * @return firstDigestMethod
	 */
	public String getDigestMethodAlgorithm()
	{
		// Like getDigestValue, this throws IndexOutOfBoundsException when the list is empty.
		return this.digestMethodAlgorithmList.get(0);
	}

	/***
	 * @return the digestMethods
	 */
	public List<String> getDigestMethodAlgorithms()
	{
		return this.digestMethodAlgorithmList;
	}

	/**
	 * Appends to the list of digest methods; entry i belongs to digest value i when both are
	 * filled in the same order.
	 */
	public void setDigestMethodAlgorithm(
	                                     String digestMethodAlgorithm)
	{
		this.digestMethodAlgorithmList.add(digestMethodAlgorithm);
	}

	public String getCanonicalizationMethodAlgorithm()
	{
		return this.canonicalizationMethodAlgorithm;
	}

	public void setCanonicalizationMethodAlgorithm(
	                                               String canonicalizationMethodAlgorithm)
	{
		this.canonicalizationMethodAlgorithm = canonicalizationMethodAlgorithm;
	}

    /**
     * @return the signatureId
     */
    public String getSignatureId()
    {
        return signatureId;
    }

    /**
     * @param signatureId the signatureId to set
     */
    public void setSignatureId(String signatureId)
    {
        this.signatureId = signatureId;
    }

    /**
     * @return the keyName
     */
    public String getKeyName()
    {
        return keyName;
    }

    /**
     * @param keyName the keyName to set
     */
    public void setKeyName(String keyName)
    {
        this.keyName = keyName;
    }

    /**
     * @return the keyMgmtData
     */
    public String getKeyMgmtData()
    {
        return keyMgmtData;
    }

    /**
     * @param keyMgmtData the keyMgmtData to set
     */
    public void setKeyMgmtData(String keyMgmtData)
    {
        this.keyMgmtData = keyMgmtData;
    }

	public void setSalt(String salt)
	{
		this.salt = salt;
	}

	public String getSalt()
	{
		return salt;
	}

	public void setIterationCount(String iterationCount)
	{
		this.iterationCount = iterationCount;
	}

	public String getIterationCount()
	{
		return iterationCount;
	}

	public void setKeyLength(String keyLength)
	{
		this.keyLength = keyLength;
	}

	public String getKeyLength()
	{
		return keyLength;
	}


	/**
	 * Builds a new holder from the signature; a null KeyInfo counts as empty, and missing or
	 * repeated PBKDF2 parameters of a DerivedKey make it throw IllegalArgumentException.
	 */
	public static DsigSignatureInfo transformXmlSignature(XMLSignature signature)
	{
		DsigSignatureInfo dsi = new DsigSignatureInfo();

		dsi.setSignatureId(signature.getId());

		/**
		 * KeyInfo
		 */
		KeyInfo ki = signature.getKeyInfo();

		/**
		 * SignatureValue
		 */
		XMLSignature.SignatureValue sv = signature.getSignatureValue();

		/**
		 * SignedInfo
		 */
		SignedInfo si = signature.getSignedInfo();

		/**
		 * Reference List
		 */
		List<Reference> rl = signature.getSignedInfo().getReferences();
		// References are read in SignedInfo order. For example, two references leave both lists
		// with size 2, and index 1 of each list describes the second reference.
		Iterator<Reference> ri = rl.iterator();
		while (ri.hasNext())
		{
			Reference ref = ri.next();

			/**
			 * DigestMethod Algorithm
			 */
			String digestMethodAlgorithm = ref.getDigestMethod().getAlgorithm();
			dsi.setDigestMethodAlgorithm(digestMethodAlgorithm);

			/**
			 * DigestValue
			 */
			byte[] digestValue = ref.getDigestValue();
			dsi.setDigestValue(digestValue);
		}

		/**
		 * KeyInfo List
		 */
		List<XMLStructure> kiList = ki == null ? Collections.<XMLStructure>emptyList() : ki.getContent();
		// Each KeyInfo child is dispatched by its runtime type; children of any other type are
		// skipped.
		Iterator<XMLStructure> kii = kiList.iterator();
		while (kii.hasNext())
		{
			XMLStructure struc = kii.next();

			if (X509Data.class.isAssignableFrom(struc.getClass()))
			{
				// Takes the first certificate of the X509Data content; a later X509Data with a
				// certificate replaces an earlier one.
				for (Object entry : ((X509Data) struc).getContent())
				{
					if (entry instanceof X509Certificate)
					{
						dsi.setX509Certificate((X509Certificate) entry);
						break;
					}
				}
			}
			else if (KeyName.class.isAssignableFrom(struc.getClass()))
			{
				// When several KeyName children occur, the last one wins.
				dsi.setKeyName(((KeyName) struc).getName());
			}
			else if (DOMStructure.class.isAssignableFrom(struc.getClass()))
			{
				// Generic DOM children are told apart by namespace URI and local name, which need
				// a namespace-aware DOM; without one the node's namespace URI is null and neither
				// branch matches.
				Node n = ((DOMStructure) struc).getNode();

				final String nsDsig = "http://www.w3.org/2000/09/xmldsig#";
				final String nsXenc = "http://www.w3.org/2009/xmlenc11#";
				// The elements are matched by namespace and local name, with any prefix or none.
				if (nsDsig.equals(n.getNamespaceURI()) && "MgmtData".equals(n.getLocalName()))
				{
					// The whole text content of MgmtData is stored as it is; a later MgmtData
					// element overwrites it.
					dsi.setKeyMgmtData(((DOMStructure) struc).getNode().getTextContent());
				}
				else if (nsXenc.equals(n.getNamespaceURI()) && "DerivedKey".equals(n.getLocalName()))
				{
					// evaluate PBKDF2 specific parameters
					XPath xpath = XPathFactory.newInstance().newXPath();
					// Without this resolver the xenc11 prefix used in the expressions below could
					// not be resolved.
					xpath.setNamespaceContext(new Xenc11NamespaceResolver());
					try {
						// The path is relative to the DerivedKey node n, and text() selects text
						// nodes. A missing or empty element therefore yields zero nodes, and text
						// split into several text nodes yields more than one.
						NodeList nodes = (NodeList) xpath.evaluate("./xenc11:KeyDerivationMethod/xenc11:PBKDF2-params/xenc11:Salt/xenc11:Specified/text()",
                                n, XPathConstants.NODESET);
						String salt = null;
						String iterationCount = null;
						String keyLength = null;
						// Salt, iteration count and key length must each occur exactly once and
						// are checked in that order; otherwise the signature is rejected.
						if (nodes.getLength() == 1)
						{
							// getNodeValue of a text node is its character data, kept without
							// trimming.
							salt = nodes.item(0).getNodeValue();
							dsi.setSalt(salt);
							nodes = (NodeList) xpath.evaluate("./xenc11:KeyDerivationMethod/xenc11:PBKDF2-params/xenc11:IterationCount/text()",
                                    n, XPathConstants.NODESET);
							if (nodes.getLength() == 1)
							{
								iterationCount = nodes.item(0).getNodeValue();
								dsi.setIterationCount(iterationCount);
								nodes = (NodeList) xpath.evaluate("./xenc11:KeyDerivationMethod/xenc11:PBKDF2-params/xenc11:KeyLength/text()",
                                        n, XPathConstants.NODESET);
								if (nodes.getLength() == 1)
								{
									keyLength = nodes.item(0).getNodeValue();
									dsi.setKeyLength(keyLength);
								} else {
									throw new XPathExpressionException("./xenc11:KeyDerivationMethod/xenc11:PBKDF2-params/xenc11:KeyLength/text() is not unique");
								}
							} else {
								throw new XPathExpressionException("./xenc11:KeyDerivationMethod/xenc11:PBKDF2-params/xenc11:IterationCount/text() is not unique");
							}
						} else {
							throw new XPathExpressionException("./xenc11:KeyDerivationMethod/xenc11:PBKDF2-params/xenc11:Salt/xenc11:Specified/text() is not unique");
						}
					} catch (XPathExpressionException e1) {
						// Rewrapped as an unchecked exception, so callers don't have to catch the
						// checked XPathExpressionException.
						throw new IllegalArgumentException(e1.getMessage(), e1);
					}
				}
			}
		}

		// Read after the KeyInfo scan; this order does not matter because the steps share no state
		// other than the holder.
		dsi.setSignatureValue(sv.getValue());
		dsi.setCanonicalizationMethodAlgorithm(si.getCanonicalizationMethod().getAlgorithm());
		dsi.setSignatureMethodAlgorithm(si.getSignatureMethod().getAlgorithm());

		return dsi;
	}

    /**
     * Only the prefix-to-URI direction is implemented, and that is the one the XPath queries above
     * use; both reverse lookups return null.
     */
    private static class Xenc11NamespaceResolver implements NamespaceContext
    {
        @Override
        public String getNamespaceURI(String prefix)
        {
            if (prefix == null)
            {
                // A null prefix is rejected with an exception, as the NamespaceContext contract
                // requires.
                throw new IllegalArgumentException("No prefix provided!");
            }
            else if (prefix.equals("xenc11"))
            {
                return "http://www.w3.org/2009/xmlenc11#";
            } else
            {
                // The empty string means no namespace, so any other prefix matches only elements
                // that have no namespace.
                return "";
            }
        }

        @Override
        public String getPrefix(String namespaceURI)
        {
            return null;
        }

        @Override
        public Iterator<String> getPrefixes(String namespaceURI)
        {
            return null;
        }
    }
}
