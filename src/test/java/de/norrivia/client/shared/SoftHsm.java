package de.norrivia.client.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.TokenException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.w3c.dom.Document;

/**
 * SoftHSM2 for the PKCS#11 tests: writes the config surefire names in SOFTHSM2_CONF (token folder
 * beside it in the build directory) and prepares a fresh token "NorriviaStick 1.0" whose SO PIN
 * equals the user PIN, as TestToken.initToken expects. Also the verifiers the PKCS#11 tests share.
 */
final class SoftHsm {

	/**
	 * Fixed module path; the PKCS#11 tests fail where SoftHSM2 is installed elsewhere.
	 */
	static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";
	static final String PIN = "123456";
	/**
	 * The stick tests sign the DatenTeil element by name, and Sig is the empty element that the
	 * signature goes in.
	 */
	static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Norrivia xmlns=\"urn:test\"><DatenTeil><Nutzdaten>Hallo</Nutzdaten></DatenTeil><Sig/></Norrivia>";
	/**
	 * XML signature method for RSA PKCS#1 v1.5 with SHA-256, which the legacy stick is expected to
	 * produce.
	 */
	static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

	private SoftHsm() {
	}

	/** Finalizes the module if a device left it initialised, removes all tokens and initialises a new one. */
	static TokenParamSpec freshToken() throws IOException, InterruptedException {
		try {
			// Finalizing first keeps the token files from being deleted under an open module. A
			// TokenException from a module that was not initialised is ignored.
			Module.getInstance(MODULE).finalize(null);
		} catch (TokenException notInitialized) {
		}
		Path conf = Paths.get(System.getenv("SOFTHSM2_CONF"));
		Path tokens = conf.resolveSibling("softhsm2-tokens");
		if (Files.exists(tokens)) {
			try (Stream<Path> files = Files.walk(tokens)) {
				// Reverse order deletes files before their folders, since deleting a folder that
				// is not empty fails.
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		Files.createDirectories(tokens);
		// The config is rewritten on every call, so it always names this token folder and the file
		// backend.
		Files.writeString(conf, "directories.tokendir = " + tokens + "\nobjectstore.backend = file\nlog.level = ERROR\n");
		// --free takes the first free slot, and the same PIN serves as SO PIN and user PIN.
		Process p = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "NorriviaStick 1.0",
				"--so-pin", PIN, "--pin", PIN).redirectErrorStream(true).start();
		// The output is read before waitFor so a full pipe cannot stall the tool; it is shown if
		// the exit code is not 0.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
		return new TokenParamSpec(MODULE);
	}

	/** A fresh token on which TestToken generated both key pairs and imported test-CA certificates for them. */
	static X509Certificate[] registeredToken() throws Exception {
		TokenParamSpec spec = freshToken();
		TestToken t = new TestToken(true);
		t.init(spec);
		// The registration data holds two PKCS#10 requests, the signature request first.
		List<PKCS10CertificationRequest> reqs = requests(t.registerNorriviaMember2(PIN).getRegistrationData());
		X509Certificate[] certs = issue(reqs);
		// The reply is imported before release so the certificates are on the token when the tests
		// open it.
		t.importReply(TestSupport.reply(certs), PIN);
		t.release();
		return certs;
	}

	/** Test-CA certificates (digitalSignature, keyEncipherment) for the keys of a signature and an encryption request. */
	static X509Certificate[] issue(List<PKCS10CertificationRequest> reqs) throws Exception {
		// Request 0 gives the signature key and request 1 the encryption key; other requests are
		// ignored.
		PublicKey[] keys = { new JcaPKCS10CertificationRequest(reqs.get(0)).getPublicKey(),
				new JcaPKCS10CertificationRequest(reqs.get(1)).getPublicKey() };
		return new X509Certificate[] { TestSupport.issue(keys[0], "CN=Sign", KeyUsage.digitalSignature),
				TestSupport.issue(keys[1], "CN=Encr", KeyUsage.keyEncipherment) };
	}

	/** The concatenated PKCS#10 requests, each signature checked against the request's own key as the algorithm it names. */
	static List<PKCS10CertificationRequest> requests(byte[] concatenated) throws Exception {
		List<PKCS10CertificationRequest> reqs = new ArrayList<>();
		try (ASN1InputStream in = new ASN1InputStream(concatenated)) {
			// Each top-level DER object is one request; readObject returns null at the end of the
			// bytes.
			for (ASN1Primitive p; (p = in.readObject()) != null;) {
				PKCS10CertificationRequest r = new PKCS10CertificationRequest(p.getEncoded());
				// Each request must be signed with the key it asks to certify.
				assertTrue(r.isSignatureValid(new JcaContentVerifierProviderBuilder().build(r.getSubjectPublicKeyInfo())), "PKCS#10 " + r.getSubject());
				reqs.add(r);
			}
		}
		return reqs;
	}

	/** Verifies the only signer of {@code pkcs7} with {@code signer} as the algorithm it names and returns the content. */
	static byte[] signedContent(byte[] pkcs7, X509Certificate signer) throws Exception {
		CMSSignedData sd = new CMSSignedData(pkcs7);
		// Only the first signer is verified.
		SignerInformation si = sd.getSignerInfos().getSigners().iterator().next();
		assertTrue(si.verify(new SignerInformationVerifier(new DefaultCMSSignatureAlgorithmNameGenerator(),
				new DefaultSignatureAlgorithmIdentifierFinder(), new JcaContentVerifierProviderBuilder().build(signer),
				new JcaDigestCalculatorProviderBuilder().build())));
		// This expects the content to be inside the signed data.
		return (byte[]) sd.getSignedContent().getContent();
	}

	/** Validates the ds:Signature of {@code xml} with the JDK and returns its SignatureMethod. */
	static String validXmlSignature(byte[] xml, PublicKey key) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for getElementsByTagNameNS to find ds:Signature.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		// Only the first ds:Signature in the document is validated.
		DOMValidateContext ctx = new DOMValidateContext(key, doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
		XMLSignature sig = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
		// validate checks both the reference digests and the signature value against the given
		// key.
		assertTrue(sig.validate(ctx));
		return sig.getSignedInfo().getSignatureMethod().getAlgorithm();
	}
}
