package de.norrivia.client.shared;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Shared test helpers: soft tokens in a temporary folder, a BouncyCastle test CA and PKCS#10
 * verification with BouncyCastle.
 */
final class TestSupport {

	static final String PIN = "123456";

	private static KeyPair caKeys;
	private static final X500Name CA_NAME = new X500Name("CN=Test CA,O=Norrivia Test");
	/**
	 * Serials start at the current time in milliseconds and are incremented per certificate, so
	 * they never repeat within a run.
	 */
	private static long serial = System.currentTimeMillis();

	private TestSupport() {
	}

	/** A new soft token (made by the factory and initialised) whose .p12 file lies in {@code dir}. */
	static SecurityDevice createSoftToken(Path dir) throws Exception {
		SecurityDevice token = SecurityDeviceFactory.createSecurityDevice(SecurityDeviceFactory.ELSTERSOFTTOKEN,
				SecurityDeviceFactory.ST_NOSUBTYPE);
		token.init(new TokenParamSpec(dir.resolve("token.p12").toString()));
		return token;
	}

	/** A new soft token registered with a random id (keys, self-signed certificates, file written). */
	static SecurityDevice registeredSoftToken(Path dir) throws Exception {
		SecurityDevice token = createSoftToken(dir);
		token.registerNorriviaMember2(PIN);
		return token;
	}

	static X509Certificate cert(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	/**
	 * synchronized so that parallel tests can share the helpers.
	 */
	static synchronized KeyPair rsaKeyPair(int bits) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(bits);
		return kpg.generateKeyPair();
	}

	/** A certificate of the test CA for {@code key}; {@code keyUsage} as BouncyCastle KeyUsage bits. */
	static synchronized X509Certificate issue(PublicKey key, String subject, int keyUsage) throws Exception {
		// A single CA key is created lazily and then signs every test certificate, including the
		// CA certificate built in importReplyReplacesSelfSignedCertificates.
		if (caKeys == null) {
			caKeys = rsaKeyPair(2048);
		}
		Date now = new Date();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(CA_NAME, BigInteger.valueOf(++serial),
				new Date(now.getTime() - 60000), new Date(now.getTime() + 86400000L), new X500Name(subject), key);
		// Key usage is critical and is the only extension, so issued certificates carry no basic
		// constraints.
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
	}

	/**
	 * One certificates-only SignedData per certificate, concatenated (the form importReply takes), as a CA
	 * sends them: BouncyCastle writes them BER, with indefinite lengths.
	 */
	static byte[] reply(X509Certificate... certs) throws Exception {
		byte[][] parts = new byte[certs.length][];
		for (int i = 0; i < certs.length; i++) {
			CMSSignedDataGenerator g = new CMSSignedDataGenerator();
			g.addCertificates(new JcaCertStore(List.of(certs[i])));
			parts[i] = g.generate(new CMSAbsentContent()).getEncoded();
		}
		return concat(parts);
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}

	/** Splits concatenated DER requests and checks each one's signature against its own public key. */
	static List<PKCS10CertificationRequest> verifiedRequests(byte[] concatenated) throws Exception {
		List<PKCS10CertificationRequest> requests = new ArrayList<>();
		try (ASN1InputStream in = new ASN1InputStream(new ByteArrayInputStream(concatenated))) {
			// readObject returns null at the end of the input, and every request found is added.
			for (ASN1Primitive p; (p = in.readObject()) != null;) {
				requests.add(verified(p.getEncoded()));
			}
		}
		return requests;
	}

	static PKCS10CertificationRequest verified(byte[] request) throws Exception {
		PKCS10CertificationRequest req = new PKCS10CertificationRequest(request);
		// This proves only that the request is signed by its own key; no CA is involved.
		assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(req.getSubjectPublicKeyInfo())),
				"PKCS#10 signature of " + req.getSubject());
		return req;
	}
}
