package com.tellanor.provider;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import org.junit.jupiter.api.Test;

/** The signing provider behind the XML signatures, with a software key. */
class RSASignatureTest {

	@Test
	void eachSignatureCoversItsOwnDataWithThisThreadsKey() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair mine = kpg.generateKeyPair();
		KeyPair other = kpg.generateKeyPair();
		RSASignature.setPrivateKey(mine.getPrivate());
		// Another thread sets a different key; signatures made on this thread must still verify
		// with this thread's key.
		Thread thread = new Thread(() -> RSASignature.setPrivateKey(other.getPrivate()));
		thread.start();
		thread.join();
		try {
			Signature signer = Signature.getInstance("SHA256/RSA", new EsiclSignatureProvider());
			// The key argument is null because the signer takes its key from
			// RSASignature.setPrivateKey.
			signer.initSign(null);
			Signature verifier = Signature.getInstance("RSASSA-PSS");
			// The provider's signatures are RSASSA-PSS with SHA-256, MGF1 with SHA-256, a 32-byte
			// salt and trailer field 1.
			verifier.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
			// The same signer is used twice, so sign() must reset it; the second signature then
			// covers only "second".
			for (String message : new String[] { "first", "second" }) {
				signer.update(message.getBytes(StandardCharsets.UTF_8));
				verifier.initVerify(mine.getPublic());
				verifier.update(message.getBytes(StandardCharsets.UTF_8));
				assertTrue(verifier.verify(signer.sign()), message);
			}
		} finally {
			// Clears this thread's key so later tests do not sign with it.
			RSASignature.setPrivateKey(null);
		}
	}
}
