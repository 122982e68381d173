package de.norrivia.client.shared;

import static de.norrivia.client.shared.SoftHsm.PIN;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norrivia.client.shared.Constants.PinState;
import de.norrivia.client.shared.exceptions.InitializationErrorException;
import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.PinIncorrectException;

import iaik.asn1.structures.AlgorithmID;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** TestToken on a fresh SoftHSM2 token: the path that initialises the token and generates keys on it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TestTokenTest {

	/**
	 * The tests run in order on one token and share these fields; test 2 fills certs, and tests 3
	 * to 6 use it.
	 */
	static TestToken token;
	static int initResult;
	static RegistrationInfo registration;
	static X509Certificate[] certs;
	static final byte[] DATA = "Erklaerung".getBytes(StandardCharsets.UTF_8);

	@BeforeAll
	static void register() throws Exception {
		// Each run starts from a freshly initialised token, so registration always creates new
		// keys.
		TokenParamSpec spec = SoftHsm.freshToken();
		token = new TestToken(true);
		// The result and the registration are kept here and asserted in the first two tests, not
		// in setup.
		initResult = token.init(spec);
		registration = token.registerNorriviaMember2(PIN);
	}

	@Test
	@Order(1)
	void initSelectsTheNorriviaTokenAndReportsIt() throws Exception {
		// The same success value that NorriviaStick2Test's open expects from init.
		assertEquals(3, initResult);
		assertEquals("NorriviaStick 1.0", token.m_token.getTokenInfo().getLabel().trim());
		Map<String, String> info = new HashMap<>();
		assertEquals(2, token.getSecurityDeviceInfo(info));
		assertEquals(Map.of("MinPinLength", "4", "MaxPinLength", "255"), info);
		assertEquals(16384L, token.getMaxKeySize());
		assertEquals(PinState.statusNone.getValue(), token.getPinStatus());
		assertEquals(PinState.statusNone.getValue(), token.getSoPinStatus());
	}

	@Test
	@Order(2)
	void registrationGeneratesKeyPairsAndSelfSignedCertificates() throws Exception {
		// On this token the PUK returned by registration equals the user PIN; resetPin in test 6
		// relies on that.
		assertEquals(PIN, new String(registration.getPuk()));
		// bFoundRsaRaw is false here: requests and self-signed certificates name PKCS#1 v1.5, as the token signs
		List<PKCS10CertificationRequest> reqs = SoftHsm.requests(registration.getRegistrationData());
		assertEquals(2, reqs.size());
		byte[][] selfSigned = { token.getSignCert(PIN), token.getEncrCert(PIN) };
		for (int i = 0; i < 2; i++) {
			assertEquals(PKCSObjectIdentifiers.sha256WithRSAEncryption, reqs.get(i).getSignatureAlgorithm().getAlgorithm());
			// Both requests carry the subject of the first one.
			assertEquals(reqs.get(0).getSubject(), reqs.get(i).getSubject());
			X509Certificate self = TestSupport.cert(selfSigned[i]);
			self.verify(self.getPublicKey());
			assertEquals(SubjectPublicKeyInfo.getInstance(self.getPublicKey().getEncoded()),
					reqs.get(i).getSubjectPublicKeyInfo());
		}
		// The signature key and the encryption key must be different key pairs.
		assertFalse(reqs.get(0).getSubjectPublicKeyInfo().equals(reqs.get(1).getSubjectPublicKeyInfo()));
		// Certificates issued from these requests are used by every later test, so running a later
		// test alone fails.
		certs = SoftHsm.issue(reqs);
	}

	@Test
	@Order(3)
	void importReplyNeedsBothKeysAndReplacesTheCertificates() throws Exception {
		// The foreign certificate holds a fresh key that is on neither slot, so a reply pairing it
		// with certs[0] is rejected as a whole.
		X509Certificate foreign = TestSupport.issue(TestSupport.rsaKeyPair(2048).getPublic(), "CN=Other", 0x80);
		assertThrows(InvalidDeviceException.class, () -> token.importReply(TestSupport.reply(certs[0], foreign), PIN));
		token.importReply(TestSupport.reply(certs), PIN);
		assertArrayEquals(certs[0].getEncoded(), token.getSignCert(PIN));
		assertArrayEquals(certs[1].getEncoded(), token.getEncrCert(PIN));
	}

	@Test
	@Order(4)
	void signsXmlAndPkcs7OnTheToken() throws Exception {
		X509Certificate[] used = new X509Certificate[1];
		// The signature goes at the first DatenTeil; used receives the certificate that signed.
		byte[] xml = token.ofdXmlSign(SoftHsm.XML.getBytes(StandardCharsets.UTF_8), PIN, "DatenTeil", 1, used);
		assertEquals(certs[0], used[0]);
		assertEquals(SoftHsm.RSA_SHA256, SoftHsm.validXmlSignature(xml, certs[0].getPublicKey()));
		byte[] p7 = token.pkcs7Sign(DATA, PIN);
		assertArrayEquals(DATA, SoftHsm.signedContent(p7, certs[0]));
		assertEquals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(),
				new CMSSignedData(p7).getSignerInfos().getSigners().iterator().next().getEncryptionAlgOID());
	}

	@Test
	@Order(5)
	void decryptsPkcs1AndOaepMessages() throws Exception {
		// Both padding schemes must decrypt with the same encryption key.
		for (AlgorithmID alg : new AlgorithmID[] { AlgorithmID.rsaEncryption, AlgorithmID.rsaesOAEP }) {
			assertArrayEquals(DATA, token.decrypt(GenericSecurityDevice.encrypt(DATA, new X509Certificate[] { certs[1] }, alg), PIN));
		}
	}

	@Test
	@Order(6)
	void changesAndResetsThePin() throws Exception {
		// A wrong old PIN raises PinIncorrectException and leaves the status at
		// statusPreviousPinError.
		assertThrows(PinIncorrectException.class, () -> token.changePin("999999", "111111"));
		assertEquals(PinState.statusPreviousPinError.getValue(), token.getPinStatus());
		token.changePin(PIN, "654321");
		assertArrayEquals(DATA, SoftHsm.signedContent(token.pkcs7Sign(DATA, "654321"), certs[0]));
		// After the change the old PIN no longer signs.
		assertThrows(PinIncorrectException.class, () -> token.pkcs7Sign(DATA, PIN));
		// The first argument is the PUK, which here equals PIN.
		token.resetPin(PIN, PIN);
		assertArrayEquals(DATA, SoftHsm.signedContent(token.pkcs7Sign(DATA, PIN), certs[0]));
		// A successful reset clears the error status to statusNone.
		assertEquals(PinState.statusNone.getValue(), token.getPinStatus());
	}

	@Test
	@Order(7)
	void resetTokenEmptiesItAndReleaseFinalizesTheModule() throws Exception {
		// The reset relabels the token and drops its objects, so no signature certificate is left.
		assertTrue(token.resetToken());
		assertEquals("Reseted Token", token.m_token.getTokenInfo().getLabel().trim());
		assertThrows(InvalidDeviceException.class, () -> token.getSignCert(PIN));
		// Release must come last: after it every call fails with InitializationErrorException.
		token.release();
		assertThrows(InitializationErrorException.class, token::getPinStatus);
	}
}
