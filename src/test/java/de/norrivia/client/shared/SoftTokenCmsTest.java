package de.norrivia.client.shared;

import static de.norrivia.client.shared.TestSupport.PIN;
import static de.norrivia.client.shared.TestSupport.cert;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSAuthenticatedData;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcePasswordAuthenticatedRecipient;
import org.bouncycastle.cms.jcajce.JcePasswordRecipientInfoGenerator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.norrivia.client.shared.RegistrationStepListener.RegistrationStepEvent;
import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.MassenentschluesselungException;
import de.norrivia.client.shared.exceptions.RecipientNotFoundException;
import de.norrivia.client.shared.exceptions.UserInvalidException;
import iaik.asn1.structures.AlgorithmID;

/** CMS work of the soft token (registration, renewal, reply import, PKCS#7, encryption, decryption), checked with BouncyCastle. */
class SoftTokenCmsTest {

	/**
	 * The tests read the attribute of type 2.16.276.1.9.2.5 and expect it to equal this value.
	 */
	static final String CODE = "ABCD-EFGH-JKLM";
	static final String ID = "1234567890";
	/**
	 * Each entry is passed to GenericSecurityDevice.encrypt as the key transport algorithm, and
	 * every encryption test runs once per entry.
	 */
	static final AlgorithmID[] KEY_TRANSPORT = { AlgorithmID.rsaEncryption, Constants.RSA_ENC_ALGORITHM };

	@TempDir
	static Path dir;
	static SecurityDevice token;
	static RegistrationInfo registration;
	static final List<RegistrationStepEvent> events = new ArrayList<>();

	@BeforeAll
	static void register() throws Exception {
		token = TestSupport.createSoftToken(dir);
		// The listener collects the registration steps in order;
		// registrationIsAuthenticatedDataOverTwoRequests checks the exact list.
		registration = token.registerNorriviaMemberActivationId2(CODE, ID, PIN, "Erika Muster", ID, events::add);
	}

	static X509Certificate encCert() throws Exception {
		return cert(token.getEncrCert(PIN));
	}

	/** The encryption key, read from the .p12 file with the JDK. */
	static PrivateKey encKey() throws Exception {
		// The file name comes from TestSupport.createSoftToken, and the store and the entry both
		// open with the PIN.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(dir.resolve("token.p12").toFile())) {
			ks.load(in, PIN.toCharArray());
		}
		return (PrivateKey) ks.getKey("EncryptionKey", PIN.toCharArray());
	}

	static SignerInformation verifiedSigner(CMSSignedData sd, X509Certificate signer) throws Exception {
		// Only the first signer is checked, and the assertion fails unless its signature verifies
		// against the given certificate.
		SignerInformation si = sd.getSignerInfos().getSigners().iterator().next();
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(signer)));
		return si;
	}

	static byte[] oaepDecrypt(byte[] data) throws Exception {
		// The OAEP parameters (SHA-256, MGF1 with SHA-256, empty label) must match those
		// encryptRSA uses, or doFinal throws.
		Cipher c = Cipher.getInstance("RSA/ECB/OAEPPadding");
		c.init(Cipher.DECRYPT_MODE, encKey(),
				new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
		return c.doFinal(data);
	}

	static byte[] aesCbc(byte[] key, byte[] iv, byte[] data) throws Exception {
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return aes.doFinal(data);
	}

	static byte[] octets(ASN1Encodable e) {
		return ASN1OctetString.getInstance(e).getOctets();
	}

	@Test
	void registrationIsAuthenticatedDataOverTwoRequests() throws Exception {
		CMSAuthenticatedData ad = new CMSAuthenticatedData(registration.getRegistrationData(), new JcaDigestCalculatorProviderBuilder().build());
		// The activation code acts as the password of the single password recipient.
		RecipientInformation ri = ad.getRecipientInfos().getRecipients().iterator().next();
		byte[] content = ri.getContent(new JcePasswordAuthenticatedRecipient(CODE.toCharArray()).setProvider("BC"));
		// ri.getMac holds the MAC computed while getContent read the content, so it must be read
		// after getContent; equality proves the code keys the MAC.
		assertArrayEquals(ad.getMac(), ri.getMac());
		// The messageDigest attribute must hold the digest of the content the MAC covers.
		assertArrayEquals(ad.getContentDigest(), octets(ad.getAuthAttrs().get(CMSAttributes.messageDigest).getAttrValues().getObjectAt(0)));
		Attribute accountId = ad.getAuthAttrs().get(new ASN1ObjectIdentifier("2.16.276.1.9.2.5"));
		assertEquals(ID, accountId.getAttrValues().getObjectAt(0).toString());
		// The content is one SEQUENCE holding two PKCS#10 requests: the signing request first,
		// then the encryption request, in the order of certs.
		ASN1Encodable[] reqs = ASN1Sequence.getInstance(content).toArray();
		assertEquals(2, reqs.length);
		byte[][] certs = { token.getSignCert(PIN), token.getEncrCert(PIN) };
		for (int i = 0; i < 2; i++) {
			PKCS10CertificationRequest req = TestSupport.verified(reqs[i].toASN1Primitive().getEncoded());
			assertEquals(PKCSObjectIdentifiers.id_RSASSA_PSS, req.getSignatureAlgorithm().getAlgorithm());
			assertArrayEquals(cert(certs[i]).getPublicKey().getEncoded(), req.getSubjectPublicKeyInfo().getEncoded());
			assertEquals("CN=Erika Muster", req.getSubject().toString());
		}
		// The list must match exactly, including the repeated GENKEYPAIR_KEY_ENCRYPTION, so
		// adding, dropping or reordering a step breaks this check.
		assertEquals(List.of(RegistrationStepEvent.GENKEYPAIR_DIGITAL_SIGNATURE, RegistrationStepEvent.GENKEYPAIR_KEY_ENCRYPTION,
				RegistrationStepEvent.GENKEYPAIR_KEY_ENCRYPTION, RegistrationStepEvent.GENERATE_PKCS10_REQUESTS), events);
		// A shorter activation code, an empty name and an empty account id are each rejected;
		// these calls pass a null listener.
		assertThrows(InvalidParameterException.class, () -> token.registerNorriviaMemberActivationId2("ABCD-EFGH", ID, PIN, "E", ID, null));
		assertThrows(InvalidParameterException.class, () -> token.registerNorriviaMemberActivationId2(CODE, ID, PIN, "", ID, null));
		assertThrows(InvalidParameterException.class, () -> token.registerNorriviaMemberActivationId2(CODE, "", PIN, "E", ID, null));
	}

	@Test
	void authenticatedCertificatesCarryPemAndMac() throws Exception {
		byte[] out = token.authenticateCertificates(CODE, PIN);
		// The output is the PEM text followed by an 8-byte MAC, so a 2000-byte result holds 1992
		// bytes of PEM.
		byte[] pem = Arrays.copyOf(out, out.length - 8);
		List<byte[]> encoded = new ArrayList<>();
		for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(pem))) {
			encoded.add(c.getEncoded());
		}
		assertEquals(2, encoded.size());
		assertArrayEquals(token.getSignCert(PIN), encoded.get(0));
		assertArrayEquals(token.getEncrCert(PIN), encoded.get(1));
		// The MAC covers only the PEM part and is keyed with the activation code.
		assertArrayEquals(GenericSecurityDevice.generateMac(pem, CODE), Arrays.copyOfRange(out, out.length - 8, out.length));
	}

	@Test
	void renewalRequestsAreSignedData() throws Exception {
		CMSSignedData sd = new CMSSignedData(token.generateCertRequests(PIN));
		verifiedSigner(sd, cert(token.getSignCert(PIN)));
		// Unlike the registration data, the two renewal requests are bare DER objects back to
		// back, not wrapped in a SEQUENCE.
		ASN1InputStream in = new ASN1InputStream((byte[]) sd.getSignedContent().getContent());
		TestSupport.verified(in.readObject().getEncoded());
		TestSupport.verified(in.readObject().getEncoded());
		// A third readObject returning null proves there are exactly two requests.
		assertNull(in.readObject());
	}

	@Test
	void importReplyReplacesSelfSignedCertificates(@TempDir Path other) throws Exception {
		// A separate token is used because importReply replaces the certificates stored in it.
		SecurityDevice t = TestSupport.registeredSoftToken(other);
		// KeyUsage bits 0x80 and 0x20 are digitalSignature and keyEncipherment, matching the
		// signing and the encryption key.
		X509Certificate sig = TestSupport.issue(cert(t.getSignCert(PIN)).getPublicKey(), "CN=" + ID, 0x80);
		X509Certificate enc = TestSupport.issue(cert(t.getEncrCert(PIN)).getPublicKey(), "CN=" + ID, 0x20);
		// This certificate is for a key the token does not hold, so no part of the reply matches
		// it.
		byte[] foreign = TestSupport.reply(TestSupport.issue(TestSupport.rsaKeyPair(2048).getPublic(), "CN=" + ID, 0x80));
		assertThrows(InvalidDeviceException.class, () -> t.importReply(TestSupport.concat(foreign, foreign), PIN));
		// A reply carrying only the signing certificate is rejected as well.
		assertThrows(InvalidDeviceException.class, () -> t.importReply(TestSupport.reply(sig), PIN));
		t.importReply(TestSupport.reply(sig, enc), PIN);
		assertArrayEquals(sig.getEncoded(), t.getSignCert(PIN));
		assertArrayEquals(enc.getEncoded(), t.getEncrCert(PIN));
		// the CA's end-user certificate has no basic constraints extension
		assertFalse(Util.isSelfSigned(cert(t.getSignCert(PIN))));

		// a reply may list the issuer before the certificate of the key
		X509Certificate ca = TestSupport.issue(TestSupport.rsaKeyPair(2048).getPublic(), "CN=Test CA,O=Norrivia Test", 0x04);
		// Each SignedData lists the CA certificate before the end-user certificate, so import must
		// pick the certificate whose public key matches, not the first one.
		byte[][] chains = new byte[2][];
		X509Certificate[] issued = { TestSupport.issue(sig.getPublicKey(), "CN=" + ID, 0x80), TestSupport.issue(enc.getPublicKey(), "CN=" + ID, 0x20) };
		for (int i = 0; i < 2; i++) {
			CMSSignedDataGenerator g = new CMSSignedDataGenerator();
			g.addCertificates(new JcaCertStore(List.of(ca, issued[i])));
			chains[i] = g.generate(new CMSAbsentContent()).getEncoded();
		}
		t.importReply(TestSupport.concat(chains), PIN);
		assertArrayEquals(issued[0].getEncoded(), t.getSignCert(PIN));
		assertArrayEquals(issued[1].getEncoded(), t.getEncrCert(PIN));
	}

	@Test
	void pkcs7SignatureAndSignedAttributesVerify() throws Exception {
		byte[] data = "payload".getBytes(StandardCharsets.UTF_8);
		X509Certificate signer = cert(token.getSignCert(PIN));
		CMSSignedData plain = new CMSSignedData(token.pkcs7Sign(data, PIN));
		// The content is embedded, so getSignedContent returns the signed bytes.
		assertArrayEquals(data, (byte[]) plain.getSignedContent().getContent());
		// Without token-binding data, no attribute of type 2.16.276.1.9.2.7 is written.
		assertNull(verifiedSigner(plain, signer).getSignedAttributes().get(new ASN1ObjectIdentifier("2.16.276.1.9.2.7")));

		// Nanoseconds are dropped because signingTime keeps whole seconds; keeping them would
		// break the equality below.
		LocalDateTime time = LocalDateTime.now().withNano(0);
		// The bytes {1, 2, 3} go into the 2.16.276.1.9.2.7 attribute as an OCTET STRING.
		SignerInformation si = verifiedSigner(new CMSSignedData(token.pkcs7Sign(data, new byte[] { 1, 2, 3 }, null, PIN, time)), signer);
		// BouncyCastle's verify has checked contentType and messageDigest against the content
		Date signingTime = Time.getInstance(si.getSignedAttributes().get(CMSAttributes.signingTime).getAttrValues().getObjectAt(0)).getDate();
		// Equality holds only if the signing time is taken as local time in the system default
		// zone.
		assertEquals(time, LocalDateTime.ofInstant(signingTime.toInstant(), ZoneId.systemDefault()));
		Attribute tb = si.getSignedAttributes().get(new ASN1ObjectIdentifier("2.16.276.1.9.2.7"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, octets(tb.getAttrValues().getObjectAt(0)));
	}

	@Test
	void decryptsPkcs1AndOaepMessages() throws Exception {
		byte[] data = "secret".getBytes(StandardCharsets.UTF_8);
		Map<String, byte[]> messages = new HashMap<>();
		for (AlgorithmID alg : KEY_TRANSPORT) {
			byte[] message = GenericSecurityDevice.encrypt(data, new X509Certificate[] { encCert() }, alg);
			assertArrayEquals(data, token.decrypt(message, PIN));
			// Messages are keyed by algorithm OID, so both entries stay distinct; the 3DES message
			// adds a third key.
			messages.put(alg.getAlgorithm().getID(), message);
		}
		// 3DES content, made by BouncyCastle
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(encCert()).setProvider("BC"));
		// The token must also decrypt content encrypted with 3DES by another library.
		messages.put("3des", gen.generate(new CMSProcessableByteArray(data),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).setProvider("BC").build()).getEncoded());
		assertArrayEquals(data, token.decrypt(messages.get("3des"), PIN));
		// Decrypting the map returns one clear text for each key, 3 in all.
		Map<String, byte[]> clear = token.decrypt(messages, PIN);
		assertEquals(3, clear.size());
		clear.values().forEach(c -> assertArrayEquals(data, c));
	}

	@Test
	void messageForAnotherCertificateHasNoRecipient() throws Exception {
		X509Certificate other = TestSupport.issue(TestSupport.rsaKeyPair(2048).getPublic(), "CN=Other", 0x20);
		byte[] foreign = GenericSecurityDevice.encrypt(new byte[] { 1 }, new X509Certificate[] { other }, AlgorithmID.rsaEncryption);
		// A message for a single foreign recipient fails with RecipientNotFoundException.
		assertThrows(RecipientNotFoundException.class, () -> token.decrypt(foreign, PIN));
		byte[] mine = GenericSecurityDevice.encrypt(new byte[] { 1 }, new X509Certificate[] { encCert() }, AlgorithmID.rsaEncryption);
		// In map decryption, the exception names the key of the message that failed; Map.of has no
		// fixed order, so the check does not depend on which entry is tried first.
		MassenentschluesselungException e = assertThrows(MassenentschluesselungException.class,
				() -> token.decrypt(Map.of("ok", mine, "m1", foreign), PIN));
		assertEquals("m1", e.getPostfachnachrichtId());
	}

	@Test
	void encryptedMessageDecryptsWithBouncyCastle() throws Exception {
		byte[] data = "for bc".getBytes(StandardCharsets.UTF_8);
		for (AlgorithmID alg : KEY_TRANSPORT) {
			CMSEnvelopedData env = new CMSEnvelopedData(GenericSecurityDevice.encrypt(data, new X509Certificate[] { encCert() }, alg));
			for (RecipientInformation ri : env.getRecipientInfos().getRecipients()) {
				// Each recipient records the OID of the key transport algorithm it was encrypted
				// with.
				assertEquals(alg.getAlgorithm().getID(), ri.getKeyEncryptionAlgOID());
				assertArrayEquals(data, ri.getContent(new JceKeyTransEnvelopedRecipient(encKey()).setProvider("BC")));
			}
		}
	}

	@Test
	void rawRsaAndAesEncryptionFollowTheirFormats() throws Exception {
		byte[] data = "raw".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(data, oaepDecrypt(token.encryptRSA(data, encCert())));
		// encryptAES yields SEQUENCE { OAEP-wrapped AES key, ciphertext, IV }, in that order,
		// which is why indices 0, 2 and 1 feed aesCbc as key, IV and data.
		ASN1Sequence seq = ASN1Sequence.getInstance(token.encryptAES(data, encCert()));
		assertArrayEquals(data, aesCbc(oaepDecrypt(octets(seq.getObjectAt(0))), octets(seq.getObjectAt(2)), octets(seq.getObjectAt(1))));
	}

	@Test
	void contentEncryptionKeyDecryptsTheContent() throws Exception {
		byte[] data = "cek".getBytes(StandardCharsets.UTF_8);
		EnvelopedData env = EnvelopedData.getInstance(ContentInfo.getInstance(
				GenericSecurityDevice.encrypt(data, new X509Certificate[] { encCert() }, Constants.RSA_ENC_ALGORITHM)).getContent());
		// The recipient infos go in as their encoded SET, and the raw content key comes back.
		byte[] cek = token.getContentEncryptionKey(env.getRecipientInfos().getEncoded(), PIN);
		EncryptedContentInfo eci = env.getEncryptedContentInfo();
		// The content algorithm parameters are the CBC IV as an OCTET STRING.
		assertArrayEquals(data, aesCbc(cek, octets(eci.getContentEncryptionAlgorithm().getParameters()), eci.getEncryptedContent().getOctets()));
		X509Certificate other = TestSupport.issue(TestSupport.rsaKeyPair(2048).getPublic(), "CN=Other", 0x20);
		EnvelopedData foreign = EnvelopedData.getInstance(ContentInfo.getInstance(
				GenericSecurityDevice.encrypt(data, new X509Certificate[] { other }, AlgorithmID.rsaEncryption)).getContent());
		// without a matching recipient the first key transport recipient is tried, and that fails
		assertThrows(UserInvalidException.class, () -> token.getContentEncryptionKey(foreign.getRecipientInfos().getEncoded(), PIN));
		// with no key transport recipient at all, there is none to try
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		gen.addRecipientInfoGenerator(new JcePasswordRecipientInfoGenerator(CMSAlgorithm.AES128_CBC, "geheim".toCharArray()).setProvider("BC"));
		EnvelopedData password = EnvelopedData.getInstance(gen.generate(new CMSProcessableByteArray(data),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider("BC").build()).toASN1Structure().getContent());
		assertThrows(RecipientNotFoundException.class, () -> token.getContentEncryptionKey(password.getRecipientInfos().getEncoded(), PIN));
	}
}
