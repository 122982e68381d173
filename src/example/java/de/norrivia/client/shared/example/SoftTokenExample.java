package de.norrivia.client.shared.example;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import de.norrivia.client.shared.Constants;
import de.norrivia.client.shared.GenericSecurityDevice;
import de.norrivia.client.shared.RegistrationInfo;
import de.norrivia.client.shared.SecurityDevice;
import de.norrivia.client.shared.SecurityDeviceFactory;
import de.norrivia.client.shared.TokenParamSpec;

/**
 * Creates a soft token (a PKCS#12 file) in a temporary folder or the folder given as argument,
 * registers it with an activation code and id, signs XML and PKCS#7, and encrypts a text to the
 * token's own encryption certificate and decrypts it again.
 */
public class SoftTokenExample {

	public static void main(String[] args) throws Exception {
		// Without an argument the token goes to a new temporary folder, so each run starts with no
		// existing file.
		File folder = args.length > 0 ? new File(args[0]) : Files.createTempDirectory("softtoken").toFile();
		String file = new File(folder, "example.p12").getPath();
		String pin = "123456";

		SecurityDevice device = SecurityDeviceFactory.createSecurityDevice(SecurityDeviceFactory.ELSTERSOFTTOKEN,
				SecurityDeviceFactory.ST_NOSUBTYPE);
		// The device comes from createSecurityDevice rather than openSecurityDevice, so it is in
		// create mode for the PKCS#12 file at this path.
		device.init(new TokenParamSpec(file));
		System.out.println("created soft token " + file);

		RegistrationInfo registration = device.registerNorriviaMemberActivationId2("ABCDE-FGHIJ-KLMNO", "4711", pin,
				"Erika Mustermann", "0000000000");
		System.out.println("registration data: " + registration.getRegistrationData().length + " bytes");

		// getEncrCert returns the DER encoding of the certificate, which is parsed here only to
		// print its subject and to encrypt to it.
		X509Certificate encryptionCert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(device.getEncrCert(pin)));
		System.out.println("encryption certificate: " + encryptionCert.getSubjectX500Principal().getName());

		byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<Daten xmlns=\"urn:norrivia:example\"><Nutzdatenblock>"
				+ "<Nutzdaten><Text>Hallo</Text></Nutzdaten><Sig/></Nutzdatenblock></Daten>").getBytes(StandardCharsets.UTF_8);
		// "Nutzdaten" names the element to sign, and the document holds a Nutzdaten element and an
		// empty Sig element.
		byte[] signedXml = device.ofdXmlSign(xml, pin, "Nutzdaten", 1, null);
		System.out.println("signed XML: " + signedXml.length + " bytes");

		byte[] pkcs7 = device.pkcs7Sign("Hallo Welt".getBytes(StandardCharsets.UTF_8), pin);
		System.out.println("PKCS#7 signature: " + pkcs7.length + " bytes");

		String text = "Guten Tag";
		// Encryption needs only the certificate, while decryption needs the PIN for the private
		// key, so the round trip prints "Guten Tag" again.
		byte[] encrypted = GenericSecurityDevice.encrypt(text.getBytes(StandardCharsets.UTF_8),
				new X509Certificate[] { encryptionCert }, Constants.RSA_ENC_ALGORITHM);
		System.out.println("encrypted: " + encrypted.length + " bytes");
		System.out.println("decrypted: " + new String(device.decrypt(encrypted, pin), StandardCharsets.UTF_8));
		device.release();
	}
}
