package de.norrivia.client.shared;

import static de.norrivia.client.shared.TestSupport.PIN;
import static de.norrivia.client.shared.TestSupport.cert;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.norrivia.client.shared.RegistrationStepListener.RegistrationStepEvent;
import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.PSECorruptException;
import de.norrivia.client.shared.exceptions.PinIncorrectException;
import de.norrivia.client.shared.exceptions.UnsupportedOperationException;
import iaik.pkcs.pkcs10.CertificateRequest;

class SoftTokenTest {

	/**
	 * The member2 path writes this attribute as a BIT STRING that uniqueId reads as whole bytes of
	 * text.
	 */
	private static final ASN1ObjectIdentifier UNIQUE_IDENTIFIER = new ASN1ObjectIdentifier("2.5.4.45");
	private static final ASN1ObjectIdentifier TOKEN_BINDING = new ASN1ObjectIdentifier("2.16.276.1.9.2.7");

	@TempDir
	static Path dir;
	static SecurityDevice token;
	static byte[] registrationData;
	static final List<RegistrationStepEvent> events = new ArrayList<>();

	@BeforeAll
	static void register() throws Exception {
		token = TestSupport.createSoftToken(dir);
		RegistrationInfo info = token.registerNorriviaMember2(PIN, events::add);
		assertNull(info.getPuk());
		registrationData = info.getRegistrationData();
	}

	private static ASN1Encodable attributeValue(PKCS10CertificationRequest req, ASN1ObjectIdentifier type, int i) {
		// This takes the first attribute of the type and its i-th value.
		return req.getAttributes(type)[0].getAttrValues().getObjectAt(i);
	}

	private static String uniqueId(PKCS10CertificationRequest req) {
		return new String(ASN1BitString.getInstance(attributeValue(req, UNIQUE_IDENTIFIER, 0)).getOctets());
	}

	private static KeyUsage requestedKeyUsage(PKCS10CertificationRequest req) {
		return KeyUsage.fromExtensions(Extensions.getInstance(
				attributeValue(req, PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, 0)));
	}

	static SecurityDevice open(Path file) throws Exception {
		SecurityDevice opened = SecurityDeviceFactory.openSecurityDevice(SecurityDeviceFactory.ELSTERSOFTTOKEN,
				SecurityDeviceFactory.ST_NOSUBTYPE);
		// init answers 3 both when opening an existing file here and when creating a new one.
		assertEquals(3, opened.init(new TokenParamSpec(file.toString())));
		return opened;
	}

	@Test
	void createsOpensAndReleasesTheKeystore(@TempDir Path other) throws Exception {
		Path file = other.resolve("new.p12");
		SecurityDevice created = SecurityDeviceFactory.createSecurityDevice(SecurityDeviceFactory.ELSTERSOFTTOKEN,
				SecurityDeviceFactory.ST_NOSUBTYPE);
		assertEquals(3, created.init(new TokenParamSpec(file.toString())));
		assertTrue(Files.exists(file));
		assertEquals(3, created.needsPinDialog());
		assertEquals(Constants.PinState.statusNone.getValue(), created.getPinStatus());
		assertEquals(Constants.PinState.statusNone.getValue(), created.getSoPinStatus());
		assertEquals(3072L, created.getMaxKeySize());
		// A mutable HashMap is passed rather than the immutable Map.of result.
		assertEquals(1, created.getSecurityDeviceInfo(new HashMap<>(java.util.Map.of("k", "v"))));
		assertTrue(created.resetToken());

		// A second device opens the shared token's file and must see the same signing certificate.
		SecurityDevice opened = open(dir.resolve("token.p12"));
		assertArrayEquals(token.getSignCert(PIN), opened.getSignCert(PIN));
		// the loaded store is reused, and each call still checks the PIN
		assertThrows(PinIncorrectException.class, () -> opened.getEncrCert("wrong"));
		opened.release();
		// After release, the next call reloads the file and still rejects a wrong PIN.
		assertThrows(PinIncorrectException.class, () -> opened.getSignCert("wrong"));

		// init on a missing file throws IOException.
		assertThrows(IOException.class, () -> open(other.resolve("missing.p12")));
	}

	@Test
	void registerNorriviaMember2BuildsTwoPssSignedRequests() throws Exception {
		// These events come from the single registration in register().
		assertEquals(List.of(RegistrationStepEvent.GENKEYPAIR_DIGITAL_SIGNATURE, RegistrationStepEvent.GENKEYPAIR_KEY_ENCRYPTION,
				RegistrationStepEvent.GENKEYPAIR_KEY_ENCRYPTION, RegistrationStepEvent.GENERATE_PKCS10_REQUESTS), events);
		List<PKCS10CertificationRequest> reqs = TestSupport.verifiedRequests(registrationData);
		assertEquals(2, reqs.size());
		String id = uniqueId(reqs.get(0));
		// On the member2 path, the id is an 11-digit string and is repeated in every subject and
		// request.
		assertTrue(id.matches("\\d{11}"), id);
		int[] usage = { KeyUsage.digitalSignature, KeyUsage.keyEncipherment };
		byte[][] certs = { token.getSignCert(PIN), token.getEncrCert(PIN) };
		for (int i = 0; i < 2; i++) {
			PKCS10CertificationRequest req = reqs.get(i);
			assertEquals(PKCSObjectIdentifiers.id_RSASSA_PSS, req.getSignatureAlgorithm().getAlgorithm());
			assertEquals("CN=" + id, req.getSubject().toString());
			assertEquals(id, uniqueId(req));
			// The signing request asks for digitalSignature only, and the encryption request for
			// keyEncipherment only.
			assertEquals(new KeyUsage(usage[i]), requestedKeyUsage(req));
			assertEquals(SubjectPublicKeyInfo.getInstance(cert(certs[i]).getPublicKey().getEncoded()),
					req.getSubjectPublicKeyInfo());
		}
	}

	@Test
	void tokenBindingRequestsCarryTheVerifier(@TempDir Path other) throws Exception {
		byte[] verifier = "tls-exporter-value".getBytes();
		// With no account id given, the subject becomes ten zeros.
		RegistrationInfo info = TestSupport.createSoftToken(other).registerNorriviaMemberTokenBinding(verifier, null, PIN, null);
		List<CertificateRequest> list = info.getCertificateRequestList();
		assertEquals(2, list.size());
		for (CertificateRequest request : list) {
			PKCS10CertificationRequest req = TestSupport.verified(request.toByteArray());
			assertEquals("CN=0000000000", req.getSubject().toString());
			assertArrayEquals(verifier, ASN1OctetString.getInstance(attributeValue(req, TOKEN_BINDING, 0)).getOctets());
			// The second value of the token-binding attribute is the SHA-256 OID.
			assertEquals(NISTObjectIdentifiers.id_sha256, attributeValue(req, TOKEN_BINDING, 1));
			// the account id of this path is written as a string of ten binary digits
			ASN1BitString bits = ASN1BitString.getInstance(attributeValue(req, UNIQUE_IDENTIFIER, 0));
			// Ten bits fill 2 bytes with 16 - 10 = 6 pad bits, and all bits are zero like the ten
			// zeros of the CN.
			assertEquals(6, bits.getPadBits());
			assertArrayEquals(new byte[2], bits.getBytes());
		}
	}

	@Test
	void fingerPrintIsTheXorOfTheRequestMd5s() throws Exception {
		// 16 bytes is the MD5 length, and XOR makes the result independent of request order.
		byte[] xor = new byte[16];
		for (PKCS10CertificationRequest req : TestSupport.verifiedRequests(registrationData)) {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(req.getEncoded());
			for (int i = 0; i < 16; i++) {
				xor[i] ^= md5[i];
			}
		}
		StringBuilder expected = new StringBuilder();
		for (byte b : xor) {
			// This gives 16 upper-case hex pairs joined by colons, 47 characters in all.
			expected.append(expected.length() > 0 ? ":" : "").append(String.format("%02X", b));
		}
		// a trailing 8-byte MAC is not part of the fingerprint
		byte[] withMac = java.util.Arrays.copyOf(registrationData, registrationData.length + 8);
		// 0x30 is the DER SEQUENCE tag, so the tail could pass for the start of another element,
		// yet the fingerprint must still cover only the two requests.
		java.util.Arrays.fill(withMac, registrationData.length, withMac.length, (byte) 0x30);
		assertEquals(expected.toString(), token.getFingerPrint(withMac));
	}

	@Test
	void certificatesAreSelfSignedForTheirUsage() throws Exception {
		X509Certificate sign = cert(token.getSignCert(PIN));
		X509Certificate encr = cert(token.getEncrCert(PIN));
		String id = uniqueId(TestSupport.verifiedRequests(registrationData).get(0));
		for (X509Certificate c : new X509Certificate[] { sign, encr }) {
			c.verify(c.getPublicKey());
			assertEquals("CN=" + id, c.getSubjectX500Principal().getName());
			assertEquals(c.getSubjectX500Principal(), c.getIssuerX500Principal());
			// -1 means the certificate is not a CA.
			assertEquals(-1, c.getBasicConstraints());
		}
		// Index 0 of the JDK key usage array is digitalSignature, and index 2 is keyEncipherment.
		assertTrue(sign.getKeyUsage()[0] && !sign.getKeyUsage()[2]);
		assertTrue(encr.getKeyUsage()[2] && !encr.getKeyUsage()[0]);
	}

	// a wrong PIN neither signs with nor rewrites a keystore already in memory
	@Test
	void loadedKeystoreStillChecksThePin(@TempDir Path other) throws Exception {
		SecurityDevice t = TestSupport.registeredSoftToken(other);
		assertThrows(PinIncorrectException.class, () -> t.pkcs7Sign("data".getBytes(), "654321"));
		assertThrows(PinIncorrectException.class, () -> t.registerNorriviaMember2("654321"));
		// The file still opens with the old PIN and holds the same certificate, so the failed call
		// did not rewrite it.
		assertArrayEquals(t.getSignCert(PIN), open(other.resolve("token.p12")).getSignCert(PIN));
	}

	// a truncated file is corrupt, an unreadable entry fails every load, an unknown alias is skipped
	@Test
	void keystoreFaultsAreReportedAsSuch(@TempDir Path other) throws Exception {
		Path file = other.resolve("other.p12");
		byte[] good = Files.readAllBytes(dir.resolve("token.p12"));
		// Half a valid file must surface as PSECorruptException.
		Files.write(file, java.util.Arrays.copyOf(good, good.length / 2));
		assertThrows(PSECorruptException.class, () -> open(file).getSignCert(PIN));

		KeyPair keys = TestSupport.rsaKeyPair(2048);
		// A v1 certificate has no extensions and so no key usage; the extra alias is skipped, and
		// the signing certificate is still found.
		X509Certificate noKeyUsage = new JcaX509CertificateConverter().getCertificate(new JcaX509v1CertificateBuilder(
				new X500Name("CN=other"), BigInteger.ONE, new Date(), new Date(), new X500Name("CN=other"), keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new ByteArrayInputStream(good), PIN.toCharArray());
		ks.setKeyEntry("other", keys.getPrivate(), PIN.toCharArray(), new X509Certificate[] { noKeyUsage });
		try (OutputStream out = Files.newOutputStream(file)) {
			ks.store(out, PIN.toCharArray());
		}
		assertArrayEquals(token.getSignCert(PIN), open(file).getSignCert(PIN));

		// The entry's key password now differs from the store PIN, so the entry cannot be read.
		ks.setKeyEntry("other", keys.getPrivate(), "other".toCharArray(), new X509Certificate[] { noKeyUsage });
		try (OutputStream out = Files.newOutputStream(file)) {
			ks.store(out, PIN.toCharArray());
		}
		SecurityDevice opened = open(file);
		assertThrows(InvalidDeviceException.class, () -> opened.getSignCert(PIN));
		// The second call fails the same way, so the failure is not remembered as a loaded state.
		assertThrows(InvalidDeviceException.class, () -> opened.getSignCert(PIN));
	}

	@Test
	void changePinRewritesTheKeystore(@TempDir Path other) throws Exception {
		SecurityDevice t = TestSupport.registeredSoftToken(other);
		byte[] signCert = t.getSignCert(PIN);
		t.changePin(PIN, "654321");
		assertArrayEquals(signCert, open(other.resolve("token.p12")).getSignCert("654321"));
		assertThrows(PinIncorrectException.class, () -> open(other.resolve("token.p12")).getSignCert(PIN));
		// resetPin is not supported by the soft token.
		assertThrows(UnsupportedOperationException.class, () -> t.resetPin("12345678", "111111"));
	}
}
