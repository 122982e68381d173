package de.norrivia.client.shared;

import static de.norrivia.client.shared.SoftHsm.PIN;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.norrivia.client.shared.exceptions.PinIncorrectException;

import iaik.asn1.structures.AlgorithmID;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.crypto.dsig.SignatureMethod;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * NorriviaStick and NorriviaLegacyStick from the factory on a SoftHSM2 token that TestToken registered. The
 * stick loads the module through a link named like an OpenSC module, for which NorriviaStick.init selects
 * RSA-PSS over raw RSA; the legacy stick always signs PKCS#1 v1.5.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NorriviaStickTest {

	@TempDir
	static Path dir;
	static X509Certificate[] certs;
	static SecurityDevice stick;
	static SecurityDevice legacy;
	static final byte[] DATA = "Erklaerung".getBytes(StandardCharsets.UTF_8);
	static final byte[] XML = SoftHsm.XML.getBytes(StandardCharsets.UTF_8);

	@BeforeAll
	static void open() throws Exception {
		certs = SoftHsm.registeredToken();
		// The link lives in the class's temporary folder for all three tests.
		Path opensc = Files.createSymbolicLink(dir.resolve("opensc-pkcs11.so"), Paths.get(SoftHsm.MODULE));
		stick = SecurityDeviceFactory.openSecurityDevice(1, 1);
		legacy = SecurityDeviceFactory.openSecurityDevice(1, 2);
		assertEquals(3, stick.init(new TokenParamSpec(opensc.toString())));
		// The legacy stick loads the real path, so both devices use the one loaded SoftHSM2
		// module.
		assertEquals(3, legacy.init(new TokenParamSpec(SoftHsm.MODULE)));
	}

	@AfterAll
	static void release() throws Exception {
		stick.release(); // C_Finalize: the module is shared by both sticks
	}

	/** Registration keeps the token's keys (no PUK) and signs new requests over them; the reply is then imported again. */
	static void reregister(SecurityDevice device) throws Exception {
		RegistrationInfo info = device.registerNorriviaMember2(PIN);
		assertNull(info.getPuk());
		List<PKCS10CertificationRequest> reqs = SoftHsm.requests(info.getRegistrationData());
		// Request 0 is over the signature key and request 1 over the encryption key, matching the
		// order of certs.
		for (int i = 0; i < 2; i++) {
			assertEquals(SubjectPublicKeyInfo.getInstance(certs[i].getPublicKey().getEncoded()), reqs.get(i).getSubjectPublicKeyInfo());
		}
		// Importing the same reply again leaves the token as it was for the next test.
		device.importReply(TestSupport.reply(certs), PIN);
		assertArrayEquals(certs[0].getEncoded(), device.getSignCert(PIN));
	}

	/**
	 * The order matters: both sticks re-register before the third test tries to reinitialise the
	 * token.
	 */
	@Test
	@Order(1)
	void stickRegistersWithItsKeysSignsWithPssAndDecrypts() throws Exception {
		reregister(stick);
		// SHA256_RSA_MGF1 is the XML signature method for RSA-PSS with SHA-256.
		assertEquals(SignatureMethod.SHA256_RSA_MGF1, SoftHsm.validXmlSignature(stick.ofdXmlSign(XML, PIN, "DatenTeil", 1, null),
				certs[0].getPublicKey()));
		assertArrayEquals(DATA, SoftHsm.signedContent(stick.pkcs7Sign(DATA, PIN), certs[0]));
		for (AlgorithmID alg : new AlgorithmID[] { AlgorithmID.rsaEncryption, AlgorithmID.rsaesOAEP }) {
			assertArrayEquals(DATA, stick.decrypt(GenericSecurityDevice.encrypt(DATA, new X509Certificate[] { certs[1] }, alg), PIN));
		}
	}

	@Test
	@Order(2)
	void legacyStickSignsPkcs1() throws Exception {
		reregister(legacy);
		assertEquals(SoftHsm.RSA_SHA256, SoftHsm.validXmlSignature(legacy.ofdXmlSign(XML, PIN, "DatenTeil", 1, null),
				certs[0].getPublicKey()));
		assertArrayEquals(DATA, SoftHsm.signedContent(legacy.pkcs7Sign(DATA, PIN), certs[0]));
	}

	@Test
	@Order(3)
	void createdStickCannotReinitialiseTheSoftHsmToken() throws Exception {
		// Only a created device tries to initialise the token when it registers.
		SecurityDevice created = SecurityDeviceFactory.createSecurityDevice(1, 1);
		created.init(new TokenParamSpec(SoftHsm.MODULE));
		// initToken with a random SO PIN: SoftHSM2 answers CKR_PIN_INCORRECT and keeps the token as it was
		assertThrows(PinIncorrectException.class, () -> created.registerNorriviaMember2(PIN));
		assertArrayEquals(certs[0].getEncoded(), created.getSignCert(PIN));
		// the SO PIN is drawn from all 54 characters of the alphabet (8 digits, 23 lower and 23 upper case letters)
		assertEquals(54, NorriviaStick.createPassword(5000).chars().distinct().count());
	}
}
