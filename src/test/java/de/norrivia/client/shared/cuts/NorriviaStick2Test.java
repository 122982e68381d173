package de.norrivia.client.shared.cuts;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norrivia.client.shared.Constants.PinState;
import de.norrivia.client.shared.GenericSecurityDevice;
import de.norrivia.client.shared.RegistrationInfo;
import de.norrivia.client.shared.SecurityDevice;
import de.norrivia.client.shared.SecurityDeviceFactory;
import de.norrivia.client.shared.TokenParamSpec;
import de.norrivia.client.shared.cardlayer.CardFactoryTest;
import de.norrivia.client.shared.exceptions.InitializationErrorException;
import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.PinIncorrectException;
import de.norrivia.client.shared.exceptions.PinLockedException;
import de.norrivia.client.shared.exceptions.PinNotInitializedException;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs10.CertificateRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.AuthenticatedData;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.w3c.dom.Document;

/**
 * NorriviaStick2 over pcscd + vpcd with the virtual card
 * (stubs/vcard); the tests run in order on the one card.
 */
@TestMethodOrder(OrderAnnotation.class)
class NorriviaStick2Test {

	/**
	 * PIN for the whole run; test 7 changes it and then resets it back to this value.
	 */
	static final String PIN = "123456";
	static final String READER = "Virtual PCD";
	static final String CN = "1234567890";

	static SecurityDevice dev;
	/**
	 * Set by registration in test 2 and used as the PUK in test 7.
	 */
	static String puk;
	/**
	 * Filled in test 2 (sign key first, then encryption key) and replaced in test 8.
	 */
	static PublicKey[] keys = new PublicKey[2];
	/**
	 * Issued in test 3; certs[0] verifies every later signature.
	 */
	static X509Certificate[] certs = new X509Certificate[2];

	@BeforeAll
	static void card() throws Exception {
		// The verifier builders below ask for provider "BC", so it must be registered before they
		// run.
		Security.addProvider(new BouncyCastleProvider());
		CardFactoryTest.startCard();
	}

	@BeforeEach
	void init() throws Exception {
		// Each test gets a freshly opened device. Tests that reopen must leave the new one in dev
		// so that release() frees it.
		dev = open("PCSC:" + READER);
	}

	@AfterEach
	void release() throws Exception {
		dev.release();
	}

	static SecurityDevice open(String data) throws Exception {
		SecurityDevice d = SecurityDeviceFactory.createSecurityDevice(SecurityDeviceFactory.ELSTERHARDTOKEN, SecurityDeviceFactory.ST_ELSTERSTICK2);
		// 3 is the value init returns on success.
		assertEquals(3, d.init(new TokenParamSpec(data)));
		return d;
	}

	/** Verifies a PKCS#10 request (RSASSA-PSS, subject CN) and returns its public key. */
	static PublicKey verifiedRequest(byte[] der, String cn) throws Exception {
		JcaPKCS10CertificationRequest r = new JcaPKCS10CertificationRequest(der);
		// Card requests must be signed with RSASSA-PSS, not PKCS#1 v1.5.
		assertEquals(PKCSObjectIdentifiers.id_RSASSA_PSS, r.getSignatureAlgorithm().getAlgorithm());
		assertTrue(r.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(r.getSubjectPublicKeyInfo())));
		assertEquals(new X500Name("CN=" + cn), r.getSubject());
		return r.getPublicKey();
	}

	static X509Certificate cert(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	/** The test CA's certificate for a card key, as a certs-only SignedData reply with the CA certificate. */
	static X509Certificate issue(KeyPair ca, X509Certificate caCert, PublicKey key, String cn) throws Exception {
		Date now = new Date();
		// The serial is the current time in milliseconds; 86400000 ms makes the certificate valid
		// for one day.
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(caCert, BigInteger.valueOf(now.getTime()), now,
				new Date(now.getTime() + 86400000L), new X500Principal("CN=" + cn), key).build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));
	}

	static byte[] reply(X509Certificate user, X509Certificate caCert) throws Exception {
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		// The reply also carries the CA certificate next to the user certificate.
		gen.addCertificates(new JcaCertStore(List.of(user, caCert)));
		return gen.generate(new CMSAbsentContent()).getEncoded();
	}

	@Test
	@Order(1)
	void initSelectsAppletOnBothLayers() throws Exception {
		for (String layer : new String[] { "PCSC", "CTK2C" }) {
			// The open device is released before the next layer opens the same card.
			dev.release();
			dev = open(layer + ":" + READER);
			Map<String, String> info = new HashMap<>();
			assertEquals(2, dev.getSecurityDeviceInfo(info));
			assertEquals("A0000000668001340101", info.get(SecurityDevice.SecurityDeviceInfos.AppletId.name()));
			assertEquals("02.01", info.get(SecurityDevice.SecurityDeviceInfos.AppletVersion.name()));
		}
		// An unknown reader fails already at init.
		assertThrows(InitializationErrorException.class, () -> open("PCSC:No Such Reader"));
	}

	@Test
	@Order(2)
	void registerGeneratesKeysOnCardAndSignsRequests() throws Exception {
		RegistrationInfo ri = dev.registerNorriviaMember2(PIN);
		puk = new String(ri.getPuk());
		// A generated PUK always has 15 characters.
		assertEquals(15, puk.length());
		// The registration data is two DER requests back to back, read one after another.
		try (ASN1InputStream in = new ASN1InputStream(ri.getRegistrationData())) {
			for (int i = 0; i < 2; i++) {
				byte[] req = in.readObject().getEncoded();
				// substring(3) strips the leading "CN=".
				String cn = new JcaPKCS10CertificationRequest(req).getSubject().toString().substring(3);
				keys[i] = verifiedRequest(req, cn);
				// the self-signed certificate written to the card holds the same key
				X509Certificate self = cert(i == 0 ? dev.getSignCert(PIN) : dev.getEncrCert(PIN));
				self.verify(keys[i]);
				assertEquals(self.getSubjectX500Principal(), new X500Principal("CN=" + cn));
			}
			// There must be nothing after the two requests.
			assertNull(in.readObject());
		}
		assertFalse(keys[0].equals(keys[1]));
		// the PIN is verified since the last request was signed: the card answers the empty VERIFY with 9000
		assertEquals(PinState.statusNone.getValue(), dev.getPinStatus());
		assertEquals(PinState.statusNone.getValue(), dev.getSoPinStatus());
		// PUKs are drawn from 54 distinct symbols; 10000 picks miss one with a chance below 1e-79
		assertEquals(54, NorriviaStick2.createPassword(10000).chars().distinct().count());
	}

	@Test
	@Order(3)
	void importReplyReplacesSelfSignedCertificates() throws Exception {
		// The test CA certificate is marked as a CA through basicConstraints.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair ca = kpg.generateKeyPair();
		Date now = new Date();
		X509Certificate caCert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Principal("CN=Test CA"),
				BigInteger.ONE, now, new Date(now.getTime() + 86400000L), new X500Principal("CN=Test CA"), ca.getPublic())
				.addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));
		// Both certificates name CN, which renewal requests in test 4 take over.
		certs[0] = issue(ca, caCert, keys[0], CN);
		certs[1] = issue(ca, caCert, keys[1], CN);

		// a reply for one key only is incomplete
		assertThrows(InvalidDeviceException.class, () -> dev.importReply(reply(certs[0], caCert), PIN));

		// The complete reply is two certs-only replies concatenated, one per key.
		ByteArrayOutputStream both = new ByteArrayOutputStream();
		both.write(reply(certs[0], caCert));
		both.write(reply(certs[1], caCert));
		dev.importReply(both.toByteArray(), PIN);
		assertArrayEquals(certs[0].getEncoded(), dev.getSignCert(PIN));
		assertArrayEquals(certs[1].getEncoded(), dev.getEncrCert(PIN));
	}

	/** Verifies SignedData with the signature certificate and returns its content. */
	static byte[] verifiedSignedData(byte[] der) throws Exception {
		CMSSignedData sd = new CMSSignedData(der);
		SignerInformation si = sd.getSignerInfos().getSigners().iterator().next();
		// Verifying with certs[0] shows that signing uses the signature key.
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(certs[0])));
		return (byte[]) sd.getSignedContent().getContent();
	}

	@Test
	@Order(4)
	void pkcs7SignAndRenewalRequestsVerify() throws Exception {
		byte[] data = "Erklaerung".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(data, verifiedSignedData(dev.pkcs7Sign(data, PIN)));
		// renewal: SignedData over new requests for the card's keys, CN taken from the certificates
		try (ASN1InputStream in = new ASN1InputStream(verifiedSignedData(dev.generateCertRequests(PIN)))) {
			// Renewal requests come in key order, signature key first.
			for (PublicKey k : keys)
				assertEquals(k, verifiedRequest(in.readObject().getEncoded(), CN));
		}
	}

	@Test
	@Order(5)
	void ofdXmlSignValidates() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Norrivia xmlns=\"urn:test\"><DatenTeil><Nutzdaten>Hallo</Nutzdaten></DatenTeil><Sig/></Norrivia>";
		X509Certificate[] used = new X509Certificate[1];
		byte[] signed = dev.ofdXmlSign(xml.getBytes(StandardCharsets.UTF_8), PIN, "DatenTeil", 1, used);
		assertEquals(certs[0], used[0]);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(signed));
		DOMValidateContext ctx = new DOMValidateContext(certs[0].getPublicKey(), doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
		XMLSignature sig = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
		assertEquals("http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1", sig.getSignedInfo().getSignatureMethod().getAlgorithm());
		assertTrue(sig.validate(ctx));
	}

	@Test
	@Order(6)
	void decryptsEnvelopedDataForEncryptionCertificate() throws Exception {
		byte[] data = "Bescheid".getBytes(StandardCharsets.UTF_8);
		// Both padding schemes must decrypt with the encryption key.
		for (AlgorithmID alg : new AlgorithmID[] { AlgorithmID.rsaEncryption, AlgorithmID.rsaesOAEP }) {
			byte[] env = GenericSecurityDevice.encrypt(data, new X509Certificate[] { certs[1] }, alg);
			assertArrayEquals(data, dev.decrypt(env, PIN));
		}
	}

	@Test
	@Order(7)
	void changeLockAndResetPin() throws Exception {
		dev.changePin(PIN, "654321");
		// The first wrong PIN after the change leaves the status at statusPreviousPinError.
		assertThrows(PinIncorrectException.class, () -> dev.changePin(PIN, "111111"));
		assertEquals(PinState.statusPreviousPinError.getValue(), dev.getPinStatus());
		// The second wrong attempt moves it to statusLockedIfPinError: one more error locks it.
		assertThrows(PinIncorrectException.class, () -> dev.changePin(PIN, "111111"));
		assertEquals(PinState.statusLockedIfPinError.getValue(), dev.getPinStatus());
		// Now even the attempt itself reports PinLockedException, and the status is statusLocked.
		assertThrows(PinLockedException.class, () -> dev.changePin(PIN, "111111"));
		assertEquals(PinState.statusLocked.getValue(), dev.getPinStatus());

		// A wrong PUK is counted on the SO PIN status, not on the user PIN.
		assertThrows(PinIncorrectException.class, () -> dev.resetPin("wrongwrongwrong", PIN));
		assertEquals(PinState.statusPreviousPinError.getValue(), dev.getSoPinStatus());
		// The PUK from test 2 unlocks the PIN and sets it back to PIN.
		dev.resetPin(puk, PIN);
		assertEquals(PinState.statusNone.getValue(), dev.getPinStatus());
		// the PIN set by resetPin, through the CTK2C layer (the certificate needs GET RESPONSE)
		dev.release();
		dev = open("CTK2C:" + READER);
		assertArrayEquals(certs[0].getEncoded(), dev.getSignCert(PIN));
	}

	@Test
	@Order(8)
	void resetTokenThenRegisterWithActivationIdAndTokenBinding() throws Exception {
		assertTrue(dev.resetToken());
		// After resetToken the PIN is not initialised, so even the status query throws.
		assertThrows(PinNotInitializedException.class, dev::getPinStatus);

		// A new registration on the emptied card returns a new PUK and new keys.
		RegistrationInfo ri = dev.registerNorriviaMemberActivationId2("ABCDEFGHJK", "4711", PIN, "Erika", "acc-1", null);
		assertEquals(15, ri.getPuk().length);
		for (int i = 0; i < 2; i++) {
			keys[i] = verifiedRequest(activationRequest(ri, i), "Erika");
			cert(i == 0 ? dev.getSignCert(PIN) : dev.getEncrCert(PIN)).verify(keys[i]);
		}

		// keys and certificates are there now: an opened (not created) stick only makes new requests,
		// signed with the PIN each call is given
		dev.release();
		// Opened rather than created: the same call returns no PUK and requests for the existing
		// keys.
		dev = SecurityDeviceFactory.openSecurityDevice(SecurityDeviceFactory.ELSTERHARDTOKEN, SecurityDeviceFactory.ST_ELSTERSTICK2);
		assertEquals(3, dev.init(new TokenParamSpec("PCSC:" + READER)));
		RegistrationInfo again = dev.registerNorriviaMemberActivationId2("ABCDEFGHJK", "4711", PIN, "Erika", "acc-1", null);
		assertNull(again.getPuk());
		for (int i = 0; i < 2; i++) {
			assertEquals(keys[i], verifiedRequest(activationRequest(again, i), "Erika"));
		}
		byte[] verifier = "verifier".getBytes(StandardCharsets.UTF_8);
		// A wrong PIN fails before any request is built.
		assertThrows(PinIncorrectException.class, () -> dev.registerNorriviaMemberTokenBinding(verifier, AlgorithmID.sha256, "999999"));
		RegistrationInfo tb = dev.registerNorriviaMemberTokenBinding(verifier, null, PIN);
		assertNull(tb.getPuk());
		List<CertificateRequest> list = tb.getCertificateRequestList();
		assertEquals(2, list.size());
		for (int i = 0; i < 2; i++) {
			byte[] der = list.get(i).toByteArray();
			// Token-binding requests carry subject CN=0000000000 but the card's existing keys.
			assertEquals(keys[i], verifiedRequest(der, "0000000000"));
			Attribute[] a = new JcaPKCS10CertificationRequest(der).getAttributes(
					new ASN1ObjectIdentifier(GenericSecurityDevice.OID_TOKEN_BINDING_VERIFIER.getID()));
			assertArrayEquals(verifier, ASN1OctetString.getInstance(a[0].getAttributeValues()[0]).getOctets());
			assertEquals(NISTObjectIdentifiers.id_sha256, a[0].getAttributeValues()[1]); // no digest algorithm given
		}
	}

	/** Request {@code i} inside the AuthenticatedData of an activation-id registration. */
	static byte[] activationRequest(RegistrationInfo ri, int i) throws Exception {
		// The registration data is a ContentInfo of type authData; its encapsulated octets hold a
		// SEQUENCE of the requests, indexed by i.
		ContentInfo ci = ContentInfo.getInstance(ri.getRegistrationData());
		assertEquals(PKCSObjectIdentifiers.id_ct_authData, ci.getContentType());
		byte[] regData = ASN1OctetString.getInstance(AuthenticatedData.getInstance(ci.getContent()).getEncapsulatedContentInfo().getContent()).getOctets();
		return ASN1Sequence.getInstance(regData).getObjectAt(i).toASN1Primitive().getEncoded();
	}
}
