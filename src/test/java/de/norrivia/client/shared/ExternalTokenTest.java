package de.norrivia.client.shared;

import static de.norrivia.client.shared.SoftHsm.PIN;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.norrivia.client.shared.Constants.PinState;
import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.PinIncorrectException;
import de.norrivia.client.shared.exceptions.RecipientNotFoundException;
import de.norrivia.client.shared.exceptions.UnsupportedOperationException;

import iaik.asn1.structures.AlgorithmID;
import iaik.utils.InternalErrorException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSAuthenticatedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcePasswordAuthenticatedRecipient;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ExternalToken from the factory on a SoftHSM2 token holding a signature and an encryption certificate with their keys. */
class ExternalTokenTest {

	static X509Certificate[] certs;
	static SecurityDevice ext;
	static int initResult;
	static final byte[] DATA = "Erklaerung".getBytes(StandardCharsets.UTF_8);

	@BeforeAll
	static void open() throws Exception {
		certs = SoftHsm.registeredToken();
		ext = SecurityDeviceFactory.openSecurityDevice(2, 0);
		// One device and one init serve all tests; the result is checked in the first test, and
		// the device is released only after the last one.
		initResult = ext.init(new TokenParamSpec(SoftHsm.MODULE));
	}

	@AfterAll
	static void release() throws Exception {
		ext.release();
	}

	@Test
	void initPicksTheSignatureAndEncryptionCertificates() throws Exception {
		// init returns 3 for a token holding both certificates, the same result the stick tests
		// expect.
		assertEquals(3, initResult);
		// certs[0] is the signature certificate and certs[1] the encryption certificate, in the
		// order SoftHsm.issue makes them.
		assertArrayEquals(certs[0].getEncoded(), ext.getSignCert(PIN));
		assertArrayEquals(certs[1].getEncoded(), ext.getEncrCert(PIN));
		// The external token reports 16384 as its maximum key size.
		assertEquals(16384L, ext.getMaxKeySize());
	}

	@Test
	void signsPkcs7AndRegistersWithTheEncryptionCertificate() throws Exception {
		assertArrayEquals(DATA, SoftHsm.signedContent(ext.pkcs7Sign(DATA, PIN), certs[0]));

		// For token binding, the signed content is the encryption certificate, and the given bytes
		// appear as the signed attribute 2.16.276.1.9.2.7.
		byte[] bound = ext.registerNorriviaMemberTokenBinding(new byte[] { 1, 2, 3 }, AlgorithmID.sha256, PIN, null).getRegistrationData();
		assertArrayEquals(certs[1].getEncoded(), SoftHsm.signedContent(bound, certs[0]));
		ASN1ObjectIdentifier tokenBinding = new ASN1ObjectIdentifier("2.16.276.1.9.2.7");
		assertArrayEquals(new byte[] { 1, 2, 3 }, ASN1OctetString.getInstance(new CMSSignedData(bound).getSignerInfos().getSigners()
				.iterator().next().getSignedAttributes().get(tokenBinding).getAttrValues().getObjectAt(0)).getOctets());

		String code = "ABCD-EFGH-JKLM";
		// Activation id registration yields CMS authenticated data whose single password recipient
		// is keyed by the activation code.
		CMSAuthenticatedData ad = new CMSAuthenticatedData(
				ext.registerNorriviaMemberActivationId2(code, "1234567890", PIN, "Erika Muster", "1234567890", null).getRegistrationData(),
				new JcaDigestCalculatorProviderBuilder().build());
		RecipientInformation ri = ad.getRecipientInfos().getRecipients().iterator().next();
		byte[] pkcs7 = ri.getContent(new JcePasswordAuthenticatedRecipient(code.toCharArray()).setProvider("BC"));
		// After getContent the recipient holds the MAC it computed, so equality with the stored
		// MAC shows the code keys the MAC.
		assertArrayEquals(ad.getMac(), ri.getMac());
		assertArrayEquals(certs[1].getEncoded(), SoftHsm.signedContent(pkcs7, certs[0]));
	}

	@Test
	void decryptsPkcs1AndOaepMessages() throws Exception {
		// Both key transports must decrypt: PKCS#1 v1.5 and OAEP.
		for (AlgorithmID alg : new AlgorithmID[] { AlgorithmID.rsaEncryption, AlgorithmID.rsaesOAEP }) {
			assertArrayEquals(DATA, ext.decrypt(GenericSecurityDevice.encrypt(DATA, new X509Certificate[] { certs[1] }, alg), PIN));
		}
	}

	// content that does not decrypt is an error, and a recipient named by key identifier is no one's here
	@Test
	void decryptReportsBrokenContentAndSkipsKeyIdRecipients() throws Exception {
		// Four copies make 40 bytes of content, so the ciphertext has a next-to-last block to
		// flip.
		byte[] message = GenericSecurityDevice.encrypt(TestSupport.concat(DATA, DATA, DATA, DATA),
				new X509Certificate[] { certs[1] }, AlgorithmID.rsaEncryption);
		// the last byte of the next to last cipher block turns the padding byte of the last block invalid
		message[message.length - 17] ^= (byte) 0xFF;
		// Content that fails to decrypt gives CryptoProviderException, not
		// RecipientNotFoundException.
		assertThrows(CryptoProviderException.class, () -> ext.decrypt(message, PIN));

		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		// The only recipient is named by the identifier 1, 2, 3, 4 and holds the signature key, so
		// no recipient matches.
		gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(new byte[] { 1, 2, 3, 4 }, certs[0].getPublicKey()));
		byte[] forKeyId = gen.generate(new CMSProcessableByteArray(DATA),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();
		assertThrows(RecipientNotFoundException.class, () -> ext.decrypt(forKeyId, PIN));
	}

	@Test
	void fingerPrintXorsTheMd5OfTheCertificates() throws Exception {
		// The expected fingerprint is the byte-wise XOR of the 16-byte MD5 of each certificate, in
		// upper-case hex separated by colons.
		byte[] a = MessageDigest.getInstance("MD5").digest(certs[0].getEncoded());
		byte[] b = MessageDigest.getInstance("MD5").digest(certs[1].getEncoded());
		for (int i = 0; i < a.length; i++) {
			a[i] ^= b[i];
		}
		// getFingerPrint takes the chain as the DER certificates written one after the other.
		byte[] chain = TestSupport.concat(certs[0].getEncoded(), certs[1].getEncoded());
		assertEquals(HexFormat.ofDelimiter(":").withUpperCase().formatHex(a), ext.getFingerPrint(chain));
	}

	@Test
	void refusesRenewalPinManagementAndImport() {
		// Renewal throws the project's UnsupportedOperationException, while PIN change, reset and
		// import throw the IAIK InternalErrorException.
		assertThrows(UnsupportedOperationException.class, () -> ext.generateCertRequests(PIN));
		assertThrows(UnsupportedOperationException.class, () -> ext.registerNorriviaMember2(PIN));
		assertThrows(InternalErrorException.class, () -> ext.changePin(PIN, "654321"));
		assertThrows(InternalErrorException.class, () -> ext.resetPin(PIN, "654321"));
		assertThrows(InternalErrorException.class, () -> ext.importReply(TestSupport.reply(certs), PIN));
	}

	@Test
	void pinStatusPollsForSlotEventsAndReadsTheTokenFlags() throws Exception {
		// SoftHSM2 2.6.1 answers C_WaitForSlotEvent(CKF_DONT_BLOCK) with CKR_NO_EVENT, which getPinStatus passes over
		assertThrows(PinIncorrectException.class, () -> ext.pkcs7Sign(DATA, "999999"));
		assertEquals(PinState.statusPreviousPinError.getValue(), ext.getPinStatus());
		ext.pkcs7Sign(DATA, PIN);
		assertEquals(PinState.statusNone.getValue(), ext.getPinStatus());
	}
}
