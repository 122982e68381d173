/*
 * Wraps the card commands this client sends over a CardChannel: select, PIN and PUK handling,
 * signing, decryption, random bytes, key and certificate reads and writes, and deleting the MF.
 * Each public method builds one or more CommandAPDUs from the Constants values, logs them,
 * transmits them and checks the status word. Any status word other than the ones a method accepts
 * goes through newException, which picks a SecurityDeviceException subtype, while swToString adds
 * readable text to the message. Payloads longer than 255 bytes are split into a chain of APDUs,
 * and the card's reply to the last block is the result. Before sending a PIN or PUK command, the
 * code builds and logs a copy in which every secret byte is replaced by '*', and it never logs the
 * real command.
 */
package de.norrivia.client.shared.cuts;

import de.norrivia.client.shared.cardlayer.CardChannel;
import de.norrivia.client.shared.cardlayer.CardException;
import de.norrivia.client.shared.cardlayer.CommandAPDU;
import de.norrivia.client.shared.cardlayer.ResponseAPDU;
import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.PinIncorrectException;
import de.norrivia.client.shared.exceptions.PinLenRangeException;
import de.norrivia.client.shared.exceptions.PinLockedException;
import de.norrivia.client.shared.exceptions.PinNotInitializedException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.client.shared.exceptions.TokenAccessException;
import de.norrivia.client.shared.exceptions.WrongParameterException;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements Constants so the CLA, INS_*, P1_*, P2_*, LE, PIN_MAX and PUK_MAX values can be used
 * without qualification; every member is static, so callers pass the open channel into each call.
 */
public class APDUHelper implements Constants {
	private static Logger log = LoggerFactory.getLogger(APDUHelper.class);
	/**
	 * Maps a full two-byte status word to readable text, filled once in the static block and read
	 * only by swToString. Keys match exactly, so 0x6110 finds no entry even though 0x6100 is
	 * present.
	 */
	private static Hashtable<Integer, String> swStrings = new Hashtable<Integer, String>();

	static {
		swStrings.put(0x9000, "No Error");
		swStrings.put(0x6100, "Response bytes remaining");

		swStrings.put(0x6700, "Wrong length");
		swStrings.put(0x6982, "Security condition not satisfied");
		swStrings.put(0x6983, "File invalid");
		swStrings.put(0x6984, "Data invalid");
		swStrings.put(0x6985, "Conditions of use not satisfied");
		swStrings.put(0x6986, "Command not allowed (no current EF)");
		swStrings.put(0x6999, "Applet selection failed");

		swStrings.put(0x6A80, "Wrong data");
		swStrings.put(0x6A81, "Function not supported");
		swStrings.put(0x6A82, "File not found");
		swStrings.put(0x6A83, "Record not found");
		swStrings.put(0x6A86, "Incorrect parameters (P1,P2)");
		swStrings.put(0x6B00, "Incorrect parameters (P1,P2)");
		swStrings.put(0x6C00, "Correct Expected Length (Le)");
		swStrings.put(0x6D00, "INS value not supported");
		swStrings.put(0x6E00, "CLA value not supported");
		swStrings.put(0x6F00, "No precise diagnosis (unknown)");

		swStrings.put(0x6A84, "Not enough memory space in the file");
		swStrings.put(0x6881, "Card does not support the operation on the specified logical channel");
		swStrings.put(0x6882, "Card does not support secure messaging");
		swStrings.put(0x6200, "Warning, card state unchanged");
		swStrings.put(0x6883, "Last command in chain expected");
		swStrings.put(0x6884, "Command chaining not supported");
	}

	/**
	 * Chooses the exception type that callers throw for a failing status word; 0x9000 yields null,
	 * so callers only pass words they already rejected. For example 0x63C2 gives
	 * PinIncorrectException and 0x6A82 gives PinNotInitializedException, and any unlisted word
	 * falls to CryptoProviderException.
	 */
	protected static SecurityDeviceException newException(int sw, String message) {

		SecurityDeviceException sex = null;
		switch (sw) {

		case 0x9000: // success
			break;

		case 0x6100:
			sex = new WrongParameterException(message);
			break;

		// A retry nibble of zero maps to the locked case, while 0x63C6 to 0x63CF are not listed
		// and become CryptoProviderException.
		case 0x63C0:
			sex = new PinLockedException(message);
			break;

		case 0x63C1:
		case 0x63C2:
		case 0x63C3:
		case 0x63C4:
		case 0x63C5:
			sex = new PinIncorrectException(message);
			break;

		case 0x6700:
			sex = new PinLenRangeException(message);
			break;

		case 0x6986:
		case 0x6a82:
			sex = new PinNotInitializedException(message);
			break;

		case 0x6999:
			sex = new TokenAccessException(message);
			break;

		default:
			sex = new CryptoProviderException(message);
		}

		return sex;
	}

	/**
	 * Returns the answer-to-reset already held by the channel; no APDU is sent and no status is
	 * checked.
	 */
	public static byte[] getAtr(CardChannel channel) {

		byte[] atr = channel.getATR();
		log.debug("ATR: " + byteArrayToHex(atr));
		return atr;
	}

	/**
	 * Sends rawData to the card for a signature and returns the data of the final reply. The
	 * signing key is chosen by type, and inputs over 255 bytes go out as a command chain.
	 */
	public static byte[] sign(CardChannel channel, byte[] rawData, Constants.TYPE type) throws CardException, SecurityDeviceException {
		log.debug("#############################################################");
		log.debug("Sign Hash with PSS/SHA256");

		// ENCR switches P2 to P2_SIGN_WITH_ENCR; any other type keeps P2_SIGN.
		int keyRef = P2_SIGN; // Signature
		if (type.equals(Constants.TYPE.ENCR))
			keyRef = P2_SIGN_WITH_ENCR; // Encryption

		int remainLength = rawData.length;
		int pos = 0;
		// Each pass sends one full 255-byte block. For 600 bytes, blocks at offsets 0 and 255 go
		// in the loop, and the last 90 bytes from offset 510 go in the final command below.
		while (remainLength > 255) {
			// CLA 0x90 sets the ISO 7816-4 chaining bit (0x10), which tells the card that more
			// blocks follow.
			CommandAPDU apdu = new CommandAPDU((byte) 0x90, INS_PERFORM_SECURITY_OPERATION, P1_SIGN, keyRef, rawData, pos, 255, LE);
			log.debug("SignHash apdu: " + byteArrayToHex(apdu.getBytes()));
			log.debug("SignHash apdu: " + apdu.toString());
			ResponseAPDU answer = channel.transmit(apdu);
			log.debug("SignHash status: " + Integer.toHexString(answer.getSW()));
			log.debug("SignHash data: " + byteArrayToHex(answer.getData()));

			// Stops at the first rejected block; blocks sent before it have already reached the
			// card.
			if (answer.getSW() != 0x9000)
				throw newException(answer.getSW(), "SignHash failed " + swToString(answer.getSW()));

			remainLength -= 255;
			pos += 255;
		}

		// The final block uses CLA_PROP, which ends the chain. When the input is 255 bytes or
		// shorter, including an empty array, this is the only command sent.
		CommandAPDU apdu = new CommandAPDU(CLA_PROP, INS_PERFORM_SECURITY_OPERATION, P1_SIGN, keyRef, rawData, pos, rawData.length - pos, LE);
		log.debug("SignHash apdu: " + byteArrayToHex(apdu.getBytes()));
		log.debug("SignHash apdu: " + apdu.toString());
		ResponseAPDU answer = channel.transmit(apdu);
		log.debug("SignHash status: " + Integer.toHexString(answer.getSW()));
		log.debug("SignHash data: " + byteArrayToHex(answer.getData()));

		if (answer.getSW() != 0x9000)
			throw newException(answer.getSW(), "SignHash failed " + swToString(answer.getSW()));

		log.debug("#############################################################");
		// Only this last reply is returned; the data of intermediate replies is logged and then
		// discarded.
		return answer.getData();
	}

	/**
	 * Procedure to select the application with applet id (AID)
	 * 
	 * @param aid
	 */
	public static byte[] select(CardChannel channel, byte[] aid) throws CardException, SecurityDeviceException {
		log.debug("#############################################################");
		log.debug("SELECT");

		// Sends the AID as the data field and returns whatever data the card answers with, after
		// requiring 0x9000.
		CommandAPDU apdu = new CommandAPDU(CLA, INS_SELECT, P1_SELECT, P2, aid, LE);
		log.debug("Select apdu: " + byteArrayToHex(apdu.getBytes()));
		log.debug("Select apdu: " + apdu.toString());
		ResponseAPDU answer = channel.transmit(apdu);
		log.debug("Select status: " + Integer.toHexString(answer.getSW()));
		log.debug("Select answer: " + byteArrayToHex(answer.getData()));

		if (answer.getSW() != 0x9000)
			throw newException(answer.getSW(), "Select failed " + swToString(answer.getSW()));

		log.debug("#############################################################");
		return answer.getData();
	}

	/**
	 * Procedure to set the pin to a new value
	 * 
	 * @param pin
	 */
	public static void setPIN(CardChannel channel, String pin) throws CardException, SecurityDeviceException {
		log.debug("#############################################################");
		log.debug("SET PIN");

		// The PIN is sent as its UTF-8 bytes, so its length on the card is counted in bytes, not
		// characters.
		byte[] bin = pin.getBytes(Charset.forName("UTF-8"));

		// The masked copy has the same length as the real PIN, so the logged APDU shows the true
		// Lc but none of the PIN bytes.
		byte[] bix = new byte[bin.length];
		Arrays.fill(bix, (byte) '*');

		// Mask PIN
		CommandAPDU apdu = new CommandAPDU(CLA, INS_SPIN, P1_PIN, P2_PIN, bix, LE);
		log.debug("SetPIN apdu: " + byteArrayToHex(apdu.getBytes()));
		log.debug("SetPIN apdu: " + apdu.toString());

		// Real PIN set
		apdu = new CommandAPDU(CLA, INS_SPIN, P1_PIN, P2_PIN, bin, LE);
		ResponseAPDU answer = channel.transmit(apdu);
		log.debug("SetPIN status: " + Integer.toHexString(answer.getSW()));
		// 0x6A86 is accepted as well as 0x9000 and only logged, so setting the PIN again does not
		// raise an exception.
		if (answer.getSW() == 0x6a86)
			log.debug("SetPIN status: PIN was set before, this is OK");

		if (answer.getSW() != 0x9000 && answer.getSW() != 0x6a86)
			throw newException(answer.getSW(), "SetPIN failed " + swToString(answer.getSW()));

		log.debug("#############################################################");
	}

	/**
	 * Procedure to set the puk to a new value
	 * 
	 * @param puk
	 */
	public static void setPUK(CardChannel channel, String puk) throws CardException, SecurityDeviceException {
		log.debug("#############################################################");
		log.debug("SET PUK");

		// Same flow as setPIN but with P2_PUK, and 0x6A86 is again accepted alongside 0x9000.
		byte[] buk = puk.getBytes(Charset.forName("UTF-8"));

		byte[] bux = new byte[buk.length];
		Arrays.fill(bux, (byte) '*');

		// Mask PUK
		CommandAPDU apdu = new CommandAPDU(CLA, INS_SPIN, P1_PIN, P2_PUK, bux, LE);
		log.debug("SetPUK apdu: " + byteArrayToHex(apdu.getBytes()));
		log.debug("SetPUK apdu: " + apdu.toString());

		// Real PUK set
		apdu = new CommandAPDU(CLA, INS_SPIN, P1_PIN, P2_PUK, buk, LE);
		ResponseAPDU answer = channel.transmit(apdu);
		log.debug("SetPUK status: " + Integer.toHexString(answer.getSW()));
		if (answer.getSW() == 0x6a86)
			log.debug("SetPUK status: PUK was set before, this is OK");

		if (answer.getSW() != 0x9000 && answer.getSW() != 0x6a86)
			throw newException(answer.getSW(), "SetPUK failed " + swToString(answer.getSW()));

		log.debug("#############################################################");
	}

	/**
	 * Procedure to change the pin by giving the old value and a new value
	 * 
	 * @param oldPin
	 * @param newPin
	 */
	public static void changePIN(CardChannel channel, String oldPin, String newPin) throws CardException, SecurityDeviceException {

		byte[] np = newPin.getBytes(Charset.forName("UTF-8"));
		byte[] op = oldPin.getBytes(Charset.forName("UTF-8"));

		// The data field is the old PIN bytes followed directly by the new PIN bytes, with no
		// separator or length bytes; for example "1234" and "567890" give 10 bytes.
		byte[] data = new byte[op.length + np.length];

		log.debug("#############################################################");
		log.debug("Change PIN");

		// The buffer is first filled with '*' for the logged copy. The two arraycopy calls below
		// then overwrite every byte, because the array length equals the sum of both parts.
		Arrays.fill(data, (byte) '*');
		CommandAPDU apdu = new CommandAPDU(CLA, INS_SPIN, P1, P2_PIN, data, LE);
		log.debug("ChangePIN apdu: " + byteArrayToHex(apdu.getBytes()));
		log.debug("ChangePIN apdu: " + apdu.toString());

		System.arraycopy(op, 0, data, 0, op.length);
		System.arraycopy(np, 0, data, op.length, np.length);
		apdu = new CommandAPDU(CLA, INS_SPIN, P1, P2_PIN, data, LE);
		ResponseAPDU answer = channel.transmit(apdu);
		log.debug("ChangePIN status: " + Integer.toHexString(answer.getSW()));

		if (answer.getSW() != 0x9000)
			throw newException(answer.getSW(), "ChangePIN failed " + swToString(answer.getSW()));

		log.debug("#############################################################");
	}

	/**
	 * Procedure to change the pin by giving the PUK and a new PIN value
	 * 
	 * @param newPin
	 * @param puk
	 */
	public static void resetPIN(CardChannel channel, String newPin, String puk) throws CardException, SecurityDeviceException {

		byte[] np = newPin.getBytes(Charset.forName("UTF-8"));
		byte[] pukBytes = puk.getBytes(Charset.forName("UTF-8"));

		// Same layout as changePIN, but the PUK comes first, followed by the new PIN, and the
		// command uses INS_RPIN.
		byte[] data = new byte[pukBytes.length + np.length];

		log.debug("#############################################################");
		log.debug("Reset PIN");

		Arrays.fill(data, (byte) '*');
		CommandAPDU apdu = new CommandAPDU(CLA, INS_RPIN, P1, P2_PIN, data, LE);
		log.debug("ResetPIN apdu: " + byteArrayToHex(apdu.getBytes()));
		log.debug("ResetPIN apdu: " + apdu.toString());

		System.arraycopy(pukBytes, 0, data, 0, pukBytes.length);
		System.arraycopy(np, 0, data, pukBytes.length, np.length);
		apdu = new CommandAPDU(CLA, INS_RPIN, P1, P2_PIN, data, LE);
		ResponseAPDU answer = channel.transmit(apdu);
		log.debug("ResetPIN status: " + Integer.toHexString(answer.getSW()));

		if (answer.getSW() != 0x9000)
			throw newException(answer.getSW(), "ResetPIN failed " + swToString(answer.getSW()));

		log.debug("#############################################################");
	}

	/**
	 * Requests len bytes by setting Ne to len, with no data field, and returns the reply data
	 * after requiring 0x9000.
	 */
	public static byte[] getRandom(CardChannel channel, int len) throws CardException, SecurityDeviceException {
		log.debug("#############################################################");
		log.debug("Get Random");

		CommandAPDU apdu = new CommandAPDU(CLA, INS_RND, P1, P2, len);
		log.debug("GetRandom apdu: " + byteArrayToHex(apdu.getBytes()));
		log.debug("GetRandom apdu: " + apdu.toString());
		ResponseAPDU answer = channel.transmit(apdu);
		log.debug("GetRandom status: " + Integer.toHexString(answer.getSW()));
		log.debug("GetRandom data: " + byteArrayToHex(answer.getData()));

		if (answer.getSW() != 0x9000)
			throw newException(answer.getSW(), "GetRandom failed " + swToString(answer.getSW()));

		log.debug("#############################################################");
		return answer.getData();
	}

	/**
	 * Writes rawData as a certificate, using the same 255-byte chaining as sign. P2 is 0x00 for
	 * the signature slot and 0x01 for ENCR, the same values getCert reads.
	 */
	public static byte[] writeCert(CardChannel channel, byte[] rawData, Constants.TYPE type) throws CardException, SecurityDeviceException {
		log.debug("#############################################################");
		log.debug("Write Certificate " + type.toString());

		int remainLength = rawData.length;
		int keyRef = 0x00;
		if (type.equals(Constants.TYPE.ENCR))
			keyRef = 0x01;

		int pos = 0;
		while (remainLength > 255) {
			CommandAPDU apdu = new CommandAPDU((byte) 0x90, INS_WRITE, P1, keyRef, rawData, pos, 255, LE);
			log.debug("Write Certificate apdu: " + byteArrayToHex(apdu.getBytes()));
			log.debug("Write Certificate apdu: " + apdu.toString());
			ResponseAPDU answer = channel.transmit(apdu);
			log.debug("Write Certificate status: " + Integer.toHexString(answer.getSW()));
			log.debug("Write Certificate data: " + byteArrayToHex(answer.getData()));

			if (answer.getSW() != 0x9000)
				throw newException(answer.getSW(), "Write Certificate failed " + swToString(answer.getSW()));

			remainLength -= 255;
			pos += 255;
		}

		CommandAPDU apdu = new CommandAPDU(CLA_PROP, INS_WRITE, P1, keyRef, rawData, pos, rawData.length - pos, LE);
		log.debug("Write Certificate apdu: " + byteArrayToHex(apdu.getBytes()));
		log.debug("Write Certificate apdu: " + apdu.toString());
		ResponseAPDU answer = channel.transmit(apdu);
		log.debug("Write Certificate status: " + Integer.toHexString(answer.getSW()));
		log.debug("Write Certificate data: " + byteArrayToHex(answer.getData()));

		if (answer.getSW() != 0x9000)
			throw newException(answer.getSW(), "Write Certificate failed " + swToString(answer.getSW()));

		log.debug("#############################################################");
		return answer.getData();
	}

	/**
	 * Writes rawData to the P2_INFO slot, chained in 255-byte blocks as in writeCert; getInfo
	 * reads the same slot back.
	 */
	public static byte[] writeInfo(CardChannel channel, byte[] rawData) throws CardException, SecurityDeviceException {
		log.debug("#############################################################");

		int remainLength = rawData.length;
		int pos = 0;
		while (remainLength > 255) {
			CommandAPDU apdu = new CommandAPDU((byte) 0x90, INS_WRITE, P1, P2_INFO, rawData, pos, 255, LE);
			log.debug("Write Info apdu: " + byteArrayToHex(apdu.getBytes()));
			log.debug("Write Info apdu: " + apdu.toString());
			ResponseAPDU answer = channel.transmit(apdu);
			log.debug("Write Info status: " + Integer.toHexString(answer.getSW()));
			log.debug("Write Info data: " + byteArrayToHex(answer.getData()));

			if (answer.getSW() != 0x9000)
				throw newException(answer.getSW(), "Write Info failed " + swToString(answer.getSW()));

			remainLength -= 255;
			pos += 255;
		}

		CommandAPDU apdu = new CommandAPDU(CLA_PROP, INS_WRITE, P1, P2_INFO, rawData, pos, rawData.length - pos, LE);
		log.debug("Write Info apdu: " + byteArrayToHex(apdu.getBytes()));
		log.debug("Write Info apdu: " + apdu.toString());
		ResponseAPDU answer = channel.transmit(apdu);
		log.debug("Write Info status: " + Integer.toHexString(answer.getSW()));
		log.debug("Write Info data: " + byteArrayToHex(answer.getData()));

		if (answer.getSW() != 0x9000)
			throw newException(answer.getSW(), "Write Info failed " + swToString(answer.getSW()));

		log.debug("#############################################################");
		return answer.getData();
	}

	/**
	 * Sends ciphertext with P2_ENCR_RAW_RSA, chained like sign, and returns the final reply.
	 * Unlike the other methods, it logs only the length of each reply, never its contents.
	 */
	public static byte[] decrypt(CardChannel channel, byte[] rawData) throws CardException, SecurityDeviceException {
		log.debug("#############################################################");
		log.debug("Decrypt");

		int remainLength = rawData.length;
		int pos = 0;
		while (remainLength > 255) {
			CommandAPDU apdu = new CommandAPDU((byte) 0x90, INS_PERFORM_SECURITY_OPERATION, P1_ENCR, P2_ENCR_RAW_RSA, rawData, pos, 255, LE);
			log.debug("Decrypt apdu: " + byteArrayToHex(apdu.getBytes()));
			log.debug("Decrypt apdu: " + apdu.toString());
			ResponseAPDU answer = channel.transmit(apdu);
			log.debug("Decrypt status: " + Integer.toHexString(answer.getSW()));
			log.debug("Decrypt data length: " + answer.getData().length);

			if (answer.getSW() != 0x9000)
				throw newException(answer.getSW(), "Decrypt failed " + swToString(answer.getSW()));

			remainLength -= 255;
			pos += 255;
		}

		CommandAPDU apdu = new CommandAPDU(CLA_PROP, INS_PERFORM_SECURITY_OPERATION, P1_ENCR, P2_ENCR_RAW_RSA, rawData, pos, rawData.length - pos, LE);
		log.debug("Decrypt apdu: " + byteArrayToHex(apdu.getBytes()));
		log.debug("Decrypt apdu: " + apdu.toString());
		ResponseAPDU answer = channel.transmit(apdu);
		log.debug("Decrypt status: " + Integer.toHexString(answer.getSW()));
		log.debug("Decrypt data length: " + answer.getData().length);

		if (answer.getSW() != 0x9000)
			throw newException(answer.getSW(), "Decrypt failed " + swToString(answer.getSW()));

		log.debug("#############################################################");
		return answer.getData();
	}

	public static PublicKey getKey(CardChannel channel, Constants.TYPE type, boolean generate) throws CardException, CodingException, NoSuchAlgorithmException, InvalidKeySpecException, SecurityDeviceException {
		log.debug("#############################################################");
		// generate selects P1_KEY_GEN, so the card creates a new key pair; otherwise P1_KEY_GET
		// reads the existing public key.
		int keyOp = P1_KEY_GET;
		if (generate) {
			log.debug("Generate " + type + " Key");
			keyOp = P1_KEY_GEN;
		} else {
			log.debug("Get " + type + " Key ");
		}

		int keyRef = P2_KEY_SIGN;
		if (type == Constants.TYPE.ENCR)
			keyRef = P2_KEY_ENCR;

		CommandAPDU apdu = new CommandAPDU(CLA_PROP, INS_KEY, keyOp, keyRef, LE);
		log.debug("Key apdu: " + byteArrayToHex(apdu.getBytes()));
		log.debug("Key apdu: " + apdu.toString());
		ResponseAPDU answer = channel.transmit(apdu);
		log.debug("Key status: " + Integer.toHexString(answer.getSW()));
		log.debug("Key data: " + Util.toString(answer.getData()));

		// 0x6A81 is checked before the general status test, so this word returns null instead of
		// throwing.
		if (answer.getSW() == 0x6a81)
			return null;

		if (answer.getSW() != 0x9000)
			throw newException(answer.getSW(), "GenerateSignKey failed " + swToString(answer.getSW()));

		// The reply must be an ASN.1 object whose first two components are context-specific values
		// holding the modulus and the public exponent. Any other structure fails at the casts or
		// at the parse.
		ASN1 asn = new ASN1(answer.getData());
		ASN1Object asn1Obj = asn.toASN1Object();
		CON_SPEC conSpec1 = (CON_SPEC) asn1Obj.getComponentAt(0);
		CON_SPEC conSpec2 = (CON_SPEC) asn1Obj.getComponentAt(1);
		byte[] modulus = (byte[]) conSpec1.getValue();
		byte[] exponent = (byte[]) conSpec2.getValue();
		KeyFactory kf = KeyFactory.getInstance("RSA");
		// Signum 1 reads the bytes as unsigned, so a modulus whose top bit is set, such as 0x80
		// 0x01, gives 32769 and not a negative number.
		KeySpec keySpec = new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent));
		PublicKey publicKey = kf.generatePublic(keySpec);
		log.debug("#############################################################");
		return publicKey;
	}

	/**
	 * Reads the certificate from slot 0x00, or from 0x01 for ENCR, and returns null on 0x6A81.
	 * Other failing words throw, and the reply bytes are parsed as an X.509 certificate.
	 */
	public static X509Certificate getCert(CardChannel channel,Constants.TYPE type) throws CardException, CertificateException, SecurityDeviceException {
		log.debug("#############################################################");
		log.debug("Get " + type + " Cert ");

		int keyRef = 0x00;
		if (type == Constants.TYPE.ENCR)
			keyRef = 0x01;

		CommandAPDU apdu = new CommandAPDU(CLA_PROP, INS_READ, P1, keyRef, LE);
		log.debug("Read cert apdu: " + byteArrayToHex(apdu.getBytes()));
		log.debug("Read cert apdu: " + apdu.toString());
		ResponseAPDU answer = channel.transmit(apdu);
		log.debug("Read cert status: " + Integer.toHexString(answer.getSW()));
		log.debug("Read cert data: " + Util.toString(answer.getData()));

		if (answer.getSW() == 0x6a81)
			return null;

		if (answer.getSW() != 0x9000)
			throw newException(answer.getSW(), "Read cert failed " + swToString(answer.getSW()));

		// generateCertificate throws CertificateException if the card's bytes are not a
		// certificate.
		CertificateFactory cf = CertificateFactory.getInstance("X509");
		X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(answer.getData()));
		log.debug("#############################################################");
		return cert;
	}

	/**
	 * Reads the P2_INFO slot in a single command with no chaining; 0x6A81 gives null and any other
	 * non-0x9000 word throws.
	 */
	public static byte[] getInfo(CardChannel channel) throws CardException, CertificateException, SecurityDeviceException {
		log.debug("#############################################################");
		log.debug("Get Info");

		CommandAPDU apdu = new CommandAPDU(CLA_PROP, INS_READ, P1, P2_INFO, LE);
		log.debug("Read Info apdu: " + byteArrayToHex(apdu.getBytes()));
		log.debug("Read Info apdu: " + apdu.toString());
		ResponseAPDU answer = channel.transmit(apdu);
		log.debug("Read Info status: " + Integer.toHexString(answer.getSW()));
		log.debug("Read Info data: " + Util.toString(answer.getData()));

		if (answer.getSW() == 0x6a81)
			return null;

		if (answer.getSW() != 0x9000)
			throw newException(answer.getSW(), "Read Info failed " + swToString(answer.getSW()));

		log.debug("#############################################################");
		return answer.getData();
	}

	public static void deleteMf(CardChannel channel) throws CardException, SecurityDeviceException {
		log.debug("#############################################################");
		log.debug("DeleteMF");

		// 3F00 is the ISO 7816-4 file identifier of the master file, sent as the data of the
		// delete command.
		CommandAPDU apdu = new CommandAPDU(CLA, INS_DELETE, P1, P2, new byte[] { 0x3F, 0x00 }, LE);
		log.debug("DeleteMF apdu: " + byteArrayToHex(apdu.getBytes()));
		log.debug("DeleteMF apdu: " + apdu.toString());
		ResponseAPDU answer = channel.transmit(apdu);
		log.debug("DeleteMF status: " + Integer.toHexString(answer.getSW()));
		log.debug("DeleteMF data: " + byteArrayToHex(answer.getData()));

		if (answer.getSW() != 0x9000)
			throw newException(answer.getSW(), "DeleteMF failed " + swToString(answer.getSW()));

		log.debug("#############################################################");
	}

	/**
	 * Sends a verify command for the PIN or PUK named by keyRef and returns the raw reply
	 * unchecked, so each caller decides which status words count as success.
	 */
	private static ResponseAPDU verify(CardChannel channel, int keyRef, byte[] pin) throws CardException {
		log.debug("#############################################################");
		log.debug("Verify PIN");

		// Only a masked copy of the command is logged
		byte[] pix = new byte[pin.length];
		Arrays.fill(pix, (byte) '*');
		CommandAPDU apdu = new CommandAPDU(CLA, INS_VPIN, P1, keyRef, pix, LE);
		log.debug("VerifyPIN apdu: " + byteArrayToHex(apdu.getBytes()));
		log.debug("VerifyPIN apdu: " + apdu.toString());
		// Only this unmasked command is transmitted; the masked one above is used for logging
		// only.
		apdu = new CommandAPDU(CLA, INS_VPIN, P1, keyRef, pin, LE);
		ResponseAPDU answer = channel.transmit(apdu);
		log.debug("VerifyPIN status: " + Integer.toHexString(answer.getSW()));

		log.debug("#############################################################");

		return answer;
	}

	/**
	 * Verifies the UTF-8 PIN bytes and throws on any status other than 0x9000, so 0x63Cx retry
	 * replies map to PinIncorrectException or PinLockedException.
	 */
	public static void verifyPIN(CardChannel channel, String pin) throws CardException, SecurityDeviceException {

		ResponseAPDU answer = verify(channel, P2_PIN, pin.getBytes(Charset.forName("UTF-8")));
		if (answer.getSW() != 0x9000)
			throw newException(answer.getSW(), "VerifyPIN failed " + swToString(answer.getSW()));
	}

	/**
	 * Returns the low nibble of the 63Cx status word of an empty PIN verify,
	 * i.e. the remaining PIN retry counter, or PIN_MAX when the card answers 9000.
	 */
	public static int getPinStatus(CardChannel channel) throws CardException, SecurityDeviceException {

		// An empty data field asks the card for its status without presenting a PIN, so this query
		// by itself supplies no PIN.
		ResponseAPDU answer = verify(channel, P2_PIN, new byte[0]);
		// 0x9000 means the PIN is verified already in this session, so all tries are left.
		if (answer.getSW() == 0x9000)
			return PIN_MAX;
		// Words outside the 63Cx form throw; for example 0x6983 masks to 0x6180 and becomes
		// CryptoProviderException.
		int mask = answer.getSW() & 0x63C0;
		if (mask != 0x63C0)
			throw newException(answer.getSW(), "pinStatus failed " + swToString(answer.getSW()));
		// The retry count is the status word minus the 63C0 prefix: a reply of 0x63C3 gives mask
		// 0x63C0 and returns 3.
		return answer.getSW() - mask;
	}

	/**
	 * Returns the low nibble of the 63Cx status word of an empty PUK verify,
	 * i.e. the remaining PUK retry counter, or PUK_MAX when the card answers 9000.
	 */
	public static int getPukStatus(CardChannel channel) throws CardException, SecurityDeviceException {

		// Same query as getPinStatus, but for P2_PUK, returning PUK_MAX on 0x9000 and otherwise
		// the low nibble of a 63Cx reply.
		ResponseAPDU answer = verify(channel, P2_PUK, new byte[0]);
		if (answer.getSW() == 0x9000)
			return PUK_MAX;
		int mask = answer.getSW() & 0x63C0;
		if (mask != 0x63C0)
			throw newException(answer.getSW(), "pukStatus failed " + swToString(answer.getSW()));
		return answer.getSW() - mask;
	}

	/**
	 * Masking with 0xff stops sign extension, so byte 0x90 prints as "90 " and not as a negative
	 * value; each byte is followed by a space, including the last.
	 */
	private static String byteArrayToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x ", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Builds lowercase hex with text appended when the table has an entry: 0x6A82 gives "0x6a82,
	 * File not found", and an unlisted 0x6A88 gives just "0x6a88".
	 */
	private static String swToString(int sw) {
		String ret = "0x" + Integer.toHexString(sw);

		String value = swStrings.get(sw);
		if (value == null) {
			return ret;
		}

		return ret + ", " + value;
	}
}
