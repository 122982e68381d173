package de.norrivia.client.shared;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.junit.jupiter.api.Test;

import de.norrivia.client.shared.exceptions.CryptoProviderException;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;

/** The padding and MAC helpers of GenericSecurityDevice, checked against the JCE. */
class GenericSecurityDeviceTest {

	/**
	 * Raw RSA without padding: with the private key this raises to the private exponent. It turns
	 * a PSS block into a signature and recovers the padded block from JCE ciphertext.
	 */
	static byte[] raw(int mode, java.security.Key key, byte[] data) throws Exception {
		Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
		rsa.init(mode, key);
		return rsa.doFinal(data);
	}

	@Test
	void paddingsMatchTheJceAndRejectBadInput() throws Exception {
		// the OAEP parameters of Constants.RSA_ENC_ALGORITHM are set when the first device is made
		SecurityDeviceFactory.createSecurityDevice(SecurityDeviceFactory.ELSTERSOFTTOKEN, SecurityDeviceFactory.ST_NOSUBTYPE);
		KeyPair keys = TestSupport.rsaKeyPair(2048);
		byte[] data = "session key".getBytes();

		// PSS: the padded block, raised to the private exponent, is an RSASSA-PSS signature
		byte[] em = GenericSecurityDevice.padPSS(data, MessageDigest.getInstance("SHA-256"), (RSAPrivateKey) keys.getPrivate());
		Signature pss = Signature.getInstance("RSASSA-PSS");
		pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
		pss.initVerify(keys.getPublic());
		pss.update(data);
		assertTrue(pss.verify(raw(Cipher.DECRYPT_MODE, keys.getPrivate(), em)));
		// A 512-bit key gives a 64-byte block, but SHA-256 with a 32-byte salt needs 32 + 32 + 2 =
		// 66 bytes.
		assertThrows(InvalidParameterException.class, () -> GenericSecurityDevice.padPSS(data, MessageDigest.getInstance("SHA-256"),
				(RSAPrivateKey) TestSupport.rsaKeyPair(512).getPrivate()));

		// OAEP and PKCS#1: JCE encryption, raw RSA decryption, then the project's unpadding
		Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPPadding");
		oaep.init(Cipher.ENCRYPT_MODE, keys.getPublic(),
				new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
		// Raw decryption leaves the whole OAEP block, 256 bytes for this 2048-bit key.
		byte[] oaepBlock = raw(Cipher.DECRYPT_MODE, keys.getPrivate(), oaep.doFinal(data));
		assertArrayEquals(data, GenericSecurityDevice.unpadOAEP(oaepBlock, Constants.RSA_ENC_ALGORITHM));
		// Byte 40 lies in the masked data block, after the zero byte and the 32-byte seed, so
		// unmasking no longer yields the label hash.
		oaepBlock[40] ^= 1;
		assertThrows(CryptoProviderException.class, () -> GenericSecurityDevice.unpadOAEP(oaepBlock, Constants.RSA_ENC_ALGORITHM));
		// A 100-byte block of zeros is not an OAEP encoding either and must also throw.
		assertThrows(CryptoProviderException.class, () -> GenericSecurityDevice.unpadOAEP(new byte[100], Constants.RSA_ENC_ALGORITHM));
		// an OAEP identifier without parameters means SHA-1 and MGF1 with SHA-1
		AlgorithmID oaepDefault = new AlgorithmID(DerCoder.decode(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_RSAES_OAEP).getEncoded()));
		oaep.init(Cipher.ENCRYPT_MODE, keys.getPublic(), OAEPParameterSpec.DEFAULT);
		byte[] sha1Oaep = oaep.doFinal(data);
		assertArrayEquals(data, GenericSecurityDevice.unpadOAEP(raw(Cipher.DECRYPT_MODE, keys.getPrivate(), sha1Oaep), oaepDefault));
		// The parameterless OAEP identifier must also configure a JCE cipher that reads the SHA-1
		// default ciphertext.
		assertArrayEquals(data, GenericSecurityDevice.getInitializedCipher(Cipher.DECRYPT_MODE, keys.getPrivate(), oaepDefault).doFinal(sha1Oaep));

		Cipher pkcs1 = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		pkcs1.init(Cipher.ENCRYPT_MODE, keys.getPublic());
		byte[] pkcs1Block = raw(Cipher.DECRYPT_MODE, keys.getPrivate(), pkcs1.doFinal(data));
		assertArrayEquals(data, GenericSecurityDevice.unpadPKCS1(pkcs1Block, null));
		// The header 00 02 is right, but no zero byte ends the padding.
		byte[] noStop = { 0, 2, 1, 1, 1 };
		assertThrows(BadPaddingException.class, () -> GenericSecurityDevice.unpadPKCS1(noStop, null));
		// Block type 1 is the signature form, so it is rejected when unpadding a decryption.
		pkcs1Block[1] = 1;
		assertThrows(BadPaddingException.class, () -> GenericSecurityDevice.unpadPKCS1(pkcs1Block, null));
	}

	@Test
	void macNeedsAValidActivationCode() throws Exception {
		byte[] data = new byte[20];
		// Hyphens and letter case are ignored, so both spellings give the same MAC.
		assertArrayEquals(GenericSecurityDevice.generateMac(data, "abcd-efgh-jklm"), GenericSecurityDevice.generateMac(data, "ABCDEFGHJKLM"));
		// Eight characters are too few for an activation code.
		assertThrows(InvalidParameterException.class, () -> GenericSecurityDevice.generateMac(data, "ABCD-EFGH"));
		// A code containing the digit 0 is rejected.
		assertThrows(InvalidParameterException.class, () -> GenericSecurityDevice.generateMac(data, "ABCD-EFGH-JKL0"));
	}
}
