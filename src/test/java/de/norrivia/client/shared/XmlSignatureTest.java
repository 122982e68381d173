package de.norrivia.client.shared;

import static de.norrivia.client.shared.TestSupport.PIN;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import de.norrivia.client.shared.exceptions.WrongParameterException;
import de.norrivia.client.shared.exceptions.XMLDecodingException;

/** XML signatures of the soft token and of XmlDsig with a software key, validated by the JDK. */
class XmlSignatureTest {

	/**
	 * Signature method URIs compared against the SignatureMethod Algorithm attribute.
	 */
	static final String MGF1 = "http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1";
	static final String HMAC = "http://www.w3.org/2001/04/xmldsig-more#hmac-sha256";
	/**
	 * Two Nutzdatenblock elements, each with a Sig, so positions 1 and 2 are valid and 0 and 3 are
	 * not.
	 */
	static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Elster xmlns=\"urn:test\"><DatenTeil>"
			+ "<Nutzdatenblock><Nutzdaten><Wert>1</Wert></Nutzdaten><Sig/></Nutzdatenblock>"
			+ "<Nutzdatenblock><Nutzdaten><Wert>2</Wert></Nutzdaten><Sig/></Nutzdatenblock></DatenTeil></Elster>";

	@TempDir
	static Path dir;
	static SecurityDevice token;
	static X509Certificate signCert;

	@BeforeAll
	static void register() throws Exception {
		token = TestSupport.registeredSoftToken(dir);
		signCert = TestSupport.cert(token.getSignCert(PIN));
	}

	static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Without namespace awareness getElementsByTagNameNS finds nothing and the signatures
		// cannot be located or validated.
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	/** Validates the ds:Signature with the given Id using the JDK and returns its element. */
	static Element validated(Document doc, String id, Key key) throws Exception {
		// A document may hold several signatures (Sign1 to Sign3), so the one wanted is picked by
		// its Id.
		NodeList sigs = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		for (int i = 0; i < sigs.getLength(); i++) {
			Element e = (Element) sigs.item(i);
			if (id.equals(e.getAttribute("Id"))) {
				DOMValidateContext ctx = new DOMValidateContext(key, e);
				// The Id is the assertion message, so a failure names the signature.
				assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx), id);
				return e;
			}
		}
		// Reached only when no signature carries the Id.
		throw new AssertionError("no signature " + id);
	}

	static String text(Element e, String ns, String name) {
		// Takes the first match; a missing element ends in a NullPointerException.
		return e.getElementsByTagNameNS(ns, name).item(0).getTextContent();
	}

	@Test
	void ofdXmlSignAddsAValidRsaPssSignatureAndAnHmacSignature() throws Exception {
		X509Certificate[] certStore = new X509Certificate[2];
		// Position 2 places the signature with the second Nutzdaten.
		Document doc = parse(token.ofdXmlSign(XML.getBytes(StandardCharsets.UTF_8), PIN, "Nutzdaten", 2, certStore));
		assertEquals(signCert, certStore[0]);
		Element rsa = validated(doc, "Sign1", signCert.getPublicKey());
		assertEquals(MGF1, ((Element) rsa.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureMethod").item(0)).getAttribute("Algorithm"));
		// the signature sits in the Sig next to the second Nutzdaten
		assertEquals("2", rsa.getParentNode().getPreviousSibling().getTextContent());
		// Kept to check that the info-only call computes the same digest for the same input and
		// position.
		String digest = text(rsa, XMLSignature.XMLNS, "DigestValue");

		String abrufCode = "ABCD-EFGH-JKLM";
		// Signing the signed document again with an Abrufcode adds Sign2 (RSA) and Sign3 (HMAC);
		// the Ids continue after Sign1.
		doc = parse(token.ofdXmlSign(Util.doc2byte(doc), PIN, "Nutzdaten", 1, null, abrufCode));
		validated(doc, "Sign2", signCert.getPublicKey());
		Element derived = (Element) doc.getElementsByTagNameNS("http://www.w3.org/2009/xmlenc11#", "DerivedKey").item(0);
		// the code derives the key with PBKDF2-HMAC-SHA1, although DerivedKey names hmac-sha256 as PRF
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(abrufCode.toCharArray(),
				Base64.getMimeDecoder().decode(text(derived, derived.getNamespaceURI(), "Specified")),
				Integer.parseInt(text(derived, derived.getNamespaceURI(), "IterationCount")),
				8 * Integer.parseInt(text(derived, derived.getNamespaceURI(), "KeyLength")))).getEncoded();
		validated(doc, "Sign3", new SecretKeySpec(key, "HmacSHA256"));

		// Returns only the signature info, with the same digest as the full signature at position
		// 2.
		DsigSignatureInfo info = token.ofdXmlSignWithSigInfoOnly(XML.getBytes(StandardCharsets.UTF_8), PIN, "Nutzdaten", 2, null);
		assertEquals(MGF1, info.getSignatureMethodAlgorithm());
		assertEquals(signCert, info.getX509Certificate());
		assertArrayEquals(Base64.getMimeDecoder().decode(digest), info.getDigestValue());
		// With an Abrufcode there are two infos; the second is the HMAC one and references the
		// same data, so the digests match.
		List<DsigSignatureInfo> infos = token.ofdXmlSignWithSigInfoOnly(XML.getBytes(StandardCharsets.UTF_8), PIN, "Nutzdaten", 2,
				null, abrufCode);
		assertEquals(2, infos.size());
		assertEquals(HMAC, infos.get(1).getSignatureMethodAlgorithm());
		assertEquals("AbrufcodeKey", infos.get(1).getKeyName());
		assertArrayEquals(info.getDigestValue(), infos.get(1).getDigestValue());
	}

	@Test
	void ofdXmlSignRejectsEmptyDocumentsAndBadPositions() {
		byte[] xml = XML.getBytes(StandardCharsets.UTF_8);
		// Empty input must come back as XMLDecodingException, not as a parser exception.
		assertThrows(XMLDecodingException.class, () -> token.ofdXmlSign(new byte[0], PIN, "Nutzdaten", 1, null));
		// Positions count from 1, so 0 is out of range.
		assertThrows(WrongParameterException.class, () -> token.ofdXmlSign(xml, PIN, "Nutzdaten", 0, null));
		// Only two Nutzdaten exist, so 3 is out of range.
		assertThrows(WrongParameterException.class, () -> token.ofdXmlSign(xml, PIN, "Nutzdaten", 3, null));
		// An element name absent from the document is rejected the same way.
		assertThrows(WrongParameterException.class, () -> token.ofdXmlSign(xml, PIN, "Antragsdaten", 1, null));
	}

	@Test
	void xmlSignWithASoftwareKeyValidates() throws Exception {
		KeyPair keys = TestSupport.rsaKeyPair(2048);
		X509Certificate cert = TestSupport.issue(keys.getPublic(), "CN=Software", 0x80);
		Document doc = parse(XML.getBytes(StandardCharsets.UTF_8));
		XmlDsig.xmlSign(doc, doc.getElementsByTagNameNS("urn:test", "Sig").item(0), Constants.EbaXpathValue.NUTZDATEN.getValue(),
				keys.getPrivate(), "S1", new byte[] { 1, 2, 3 }, cert);
		// Validation runs on the reparsed bytes, so it checks the serialized form rather than the
		// DOM in memory.
		Element sig = validated(parse(Util.doc2byte(doc)), "S1", keys.getPublic());
		// The signature carries two Reference elements.
		assertEquals(2, sig.getElementsByTagNameNS(XMLSignature.XMLNS, "Reference").getLength());

		// a document without namespace, its elements named without prefix
		Document plain = parse(XML.replace(" xmlns=\"urn:test\"", "").getBytes(StandardCharsets.UTF_8));
		XmlDsig.xmlSign(plain, plain.getElementsByTagName("Sig").item(0), "here()/ancestor::Nutzdatenblock/Nutzdaten",
				keys.getPrivate(), "S2", null, cert);
		validated(parse(Util.doc2byte(plain)), "S2", keys.getPublic());
	}

	@Test
	void ofdXmlSignTakesADocumentWithoutXmlDeclaration() throws Exception {
		// Everything up to and including "?>" is dropped; the root element stays.
		byte[] xml = XML.substring(XML.indexOf("?>") + 2).getBytes(StandardCharsets.UTF_8);
		validated(parse(token.ofdXmlSign(xml, PIN, "Nutzdaten", 1, null)), "Sign1", signCert.getPublicKey());
	}

	@Test
	void xmlSignInNewThreadThrowsTheWorkersError() throws Exception {
		PBEKey key = GenericSecurityDevice.generatePBEKeyFromActivationCode("ABCD-EFGH-JKLM");
		Document doc = parse(XML.getBytes(StandardCharsets.UTF_8));
		// The XPath names an element that is missing. The worker thread's WrongParameterException
		// comes out as the cause of a RuntimeException.
		RuntimeException e = assertThrows(RuntimeException.class, () -> XmlDsigThread.xmlSignInNewThread(doc,
				doc.getElementsByTagNameNS("urn:test", "Sig").item(0), "//norriviaDefaultNs:Missing", key, "S1", null, signCert));
		assertTrue(e.getCause() instanceof WrongParameterException, e.toString());
	}

	@Test
	void xmlSignInNewThreadSignsADocumentWithoutNamespace() throws Exception {
		PBEKey key = GenericSecurityDevice.generatePBEKeyFromActivationCode("ABCD-EFGH-JKLM");
		// the XPath names the elements without prefix
		Document doc = parse(XML.replace(" xmlns=\"urn:test\"", "").getBytes(StandardCharsets.UTF_8));
		XmlDsigThread.xmlSignInNewThread(doc, doc.getElementsByTagName("Sig").item(0), "here()/ancestor::Nutzdatenblock/Nutzdaten",
				key, "S1", null, signCert);
		// The HMAC key for validation is the encoded form of the PBE key.
		validated(parse(Util.doc2byte(doc)), "S1", new SecretKeySpec(key.getEncoded(), "HmacSHA256"));
	}

	static DsigSignatureInfo info(String keyInfo) throws Exception {
		// A fixed signature built only for reading; transformXmlSignature does not validate it, so
		// the values need not match.
		String xml = "<ds:Signature xmlns:ds=\"" + XMLSignature.XMLNS + "\" Id=\"S1\"><ds:SignedInfo>"
				+ "<ds:CanonicalizationMethod Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/>"
				+ "<ds:SignatureMethod Algorithm=\"" + HMAC + "\"/><ds:Reference URI=\"\">"
				+ "<ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/><ds:DigestValue>AQID</ds:DigestValue>"
				+ "</ds:Reference></ds:SignedInfo><ds:SignatureValue>BAUG</ds:SignatureValue>" + keyInfo + "</ds:Signature>";
		return DsigSignatureInfo.transformXmlSignature(XMLSignatureFactory.getInstance("DOM")
				.unmarshalXMLSignature(new DOMStructure(parse(xml.getBytes(StandardCharsets.UTF_8)).getDocumentElement())));
	}

	static String derivedKey(String params) {
		return "<DerivedKey xmlns=\"http://www.w3.org/2009/xmlenc11#\">"
				+ "<KeyDerivationMethod Algorithm=\"http://www.rsasecurity.com/rsalabs/pkcs/schemas/pkcs-5#pbkdf2\"><PBKDF2-params><Salt><Specified>c2FsdA==</Specified></Salt>" + params + "</PBKDF2-params></KeyDerivationMethod></DerivedKey>";
	}

	@Test
	void transformXmlSignatureReadsTheKeyInfoAsTheStandardAllows() throws Exception {
		DsigSignatureInfo none = info("");
		assertEquals("S1", none.getSignatureId());
		// SignatureValue BAUG comes back decoded to bytes.
		assertArrayEquals(new byte[] { 4, 5, 6 }, none.getSignatureValue());
		// With no KeyInfo there is no certificate, and the result is null instead of an exception.
		assertNull(none.getX509Certificate());

		String cert = Base64.getEncoder().encodeToString(signCert.getEncoded());
		assertEquals(signCert, info("<ds:KeyInfo><ds:X509Data><ds:X509SubjectName>" + signCert.getSubjectX500Principal().getName()
				+ "</ds:X509SubjectName><ds:X509Certificate>" + cert + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo>").getX509Certificate());

		// KeyInfo in the default namespace is read like the ds-prefixed form.
		DsigSignatureInfo derived = info("<KeyInfo xmlns=\"" + XMLSignature.XMLNS + "\"><MgmtData>data</MgmtData>"
				+ derivedKey("<IterationCount>1000</IterationCount><KeyLength>16</KeyLength>") + "</KeyInfo>");
		assertEquals("data", derived.getKeyMgmtData());
		// Salt, iteration count and key length come back as the text in the XML, not parsed.
		assertEquals("c2FsdA==", derived.getSalt());
		assertEquals("1000", derived.getIterationCount());
		assertEquals("16", derived.getKeyLength());

		// no KeyLength
		assertThrows(IllegalArgumentException.class,
				() -> info("<ds:KeyInfo>" + derivedKey("<IterationCount>1000</IterationCount>") + "</ds:KeyInfo>"));
	}
}
