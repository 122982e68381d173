// Stand-in for the NorriviaStick2 card (a device). A virtual smart card for vsmartcard's vpcd reader
// (TCP 127.0.0.1:35963) that answers the APDUs de.norrivia.client.shared.cuts.APDUHelper sends to the
// applets AID_CM and AID_AP_2048, with RSA keys it generates and keeps in memory.
package vcard;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.util.BigIntegers;

public class VirtualNorriviaStick2 implements Runnable {

	private static final byte[] ATR = { 0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01 };
	private static final byte[] AID_CM = BigIntegers.asUnsignedByteArray(new BigInteger("A000000003000000", 16));
	private static final byte[] AID_AP = BigIntegers.asUnsignedByteArray(new BigInteger("A0000000668001340101", 16));
	/** Applet version returned on SELECT: major, minor. */
	private static final byte[] VERSION = { 2, 1 };
	private static final int PIN_MAX = 3;
	private static final int PUK_MAX = 5;

	private static VirtualNorriviaStick2 started;

	private final int port;
	private final SecureRandom random = new SecureRandom();

	private byte[] selected;
	private boolean verified;
	private byte[] pin;
	private byte[] puk;
	private int pinTries;
	private int pukTries;
	private KeyPair[] keys = new KeyPair[2];
	private byte[][] objects = new byte[3][];
	private ByteArrayOutputStream chain = new ByteArrayOutputStream();
	private int chainIns = -1;
	private byte[] pending = new byte[0];
	private boolean noLe;

	public VirtualNorriviaStick2(int port) {
		this.port = port;
	}

	public static void main(String[] args) {
		new VirtualNorriviaStick2(args.length > 0 ? Integer.parseInt(args[0]) : 35963).run();
	}

	/**
	 * Starts the card on a daemon thread (once per JVM) so that vpcd's first reader shows it.
	 */
	public static synchronized void start() {
		if (started == null) {
			started = new VirtualNorriviaStick2(35963);
			Thread t = new Thread(started, "VirtualNorriviaStick2");
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * Connects to vpcd (again, whenever the connection is lost) and answers its messages: a
	 * 2-byte big-endian length and the payload; a 1-byte payload is a control byte.
	 */
	public void run() {
		while (true) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				while (true) {
					byte[] msg = new byte[in.readUnsignedShort()];
					in.readFully(msg);
					byte[] reply = null;
					if (msg.length == 1) {
						if (msg[0] == 4)
							reply = ATR;
						else
							reset();
					} else {
						reply = process(msg);
					}
					if (reply != null) {
						out.writeShort(reply.length);
						out.write(reply);
						out.flush();
					}
				}
			} catch (IOException e) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}

	private synchronized void reset() {
		selected = null;
		verified = false;
		chain.reset();
		pending = new byte[0];
	}

	/**
	 * Answers one short command APDU (CLA INS P1 P2 [Lc data] [Le]).
	 */
	synchronized byte[] process(byte[] apdu) {
		int cla = apdu[0] & 0xff, ins = apdu[1] & 0xff, p1 = apdu[2] & 0xff, p2 = apdu[3] & 0xff;
		int lc = apdu.length > 5 ? apdu[4] & 0xff : 0;
		int le = apdu.length == 5 ? apdu[4] & 0xff : apdu.length > 5 + lc ? apdu[5 + lc] & 0xff : 0;
		byte[] data = Arrays.copyOfRange(apdu, apdu.length > 5 ? 5 : 4, apdu.length > 5 ? 5 + lc : 4);
		noLe = apdu.length == 4 || apdu.length > 5 && apdu.length == 5 + lc;

		if (ins == 0xC0)
			return respond(pending, le);
		pending = new byte[0];

		// Command chaining (CLA bit 0x10): collect the pieces, answer the last one
		if (ins != chainIns)
			chain.reset();
		chain.write(data, 0, data.length);
		if ((cla & 0x10) != 0) {
			chainIns = ins;
			return sw(0x9000);
		}
		chainIns = -1;
		data = chain.toByteArray();
		chain.reset();

		try {
			if (ins == 0xA4 && p1 == 0x04)
				return select(data);
			if (selected != AID_AP)
				return sw(0x6D00);
			switch (ins) {
			case 0x24:
				return p1 == 0x01 ? setSecret(p2, data) : changePin(data);
			case 0x20:
				return verify(p2, data);
			case 0x2C:
				return resetPin(data);
			case 0x46:
				return key(p1 == 0x42, p2);
			case 0x2A:
				return rsa(p1 == 0x9E && p2 == 0x9A ? 0 : 1, data);
			case 0xD6:
				if (!verified)
					return sw(0x6982);
				objects[p2] = data;
				return sw(0x9000);
			case 0xB0:
				return objects[p2] == null ? sw(0x6A81) : respond(objects[p2], le);
			case 0xE4:
				if (!Arrays.equals(data, new byte[] { 0x3F, 0x00 }))
					return sw(0x6A82);
				pin = null;
				puk = null;
				verified = false;
				keys = new KeyPair[2];
				objects = new byte[3][];
				return sw(0x9000);
			case 0x84:
				byte[] rnd = new byte[le == 0 ? 256 : le];
				random.nextBytes(rnd);
				return respond(rnd, le);
			default:
				return sw(0x6D00);
			}
		} catch (GeneralSecurityException | RuntimeException e) {
			return sw(0x6F00);
		}
	}

	private byte[] select(byte[] aid) {
		if (Arrays.equals(aid, AID_CM))
			selected = AID_CM;
		else if (Arrays.equals(aid, AID_AP))
			selected = AID_AP;
		else
			return sw(0x6A82);
		verified = false;
		return selected == AID_AP ? respond(VERSION, 0) : sw(0x9000);
	}

	/** SET PIN (P2 1) or PUK (P2 2) once after a reset of the token. */
	private byte[] setSecret(int p2, byte[] value) {
		if (value.length == 0)
			return sw(0x6700);
		if ((p2 == 1 ? pin : puk) != null)
			return sw(0x6A86);
		if (p2 == 1) {
			pin = value;
			pinTries = PIN_MAX;
		} else {
			puk = value;
			pukTries = PUK_MAX;
		}
		return sw(0x9000);
	}

	/**
	 * VERIFY of PIN (P2 1) or PUK (P2 2); empty data only asks for the retry counter, or gets 9000
	 * when the PIN is verified already.
	 */
	private byte[] verify(int p2, byte[] value) {
		byte[] secret = p2 == 1 ? pin : puk;
		int tries = p2 == 1 ? pinTries : pukTries;
		if (secret == null)
			return sw(0x6A82);
		if (value.length == 0 && p2 == 1 && verified)
			return sw(0x9000);
		if (value.length == 0 || tries == 0)
			return sw(0x63C0 | tries);
		boolean ok = Arrays.equals(secret, value);
		tries = ok ? (p2 == 1 ? PIN_MAX : PUK_MAX) : tries - 1;
		if (p2 == 1) {
			pinTries = tries;
			verified = ok;
		} else {
			pukTries = tries;
		}
		return ok ? sw(0x9000) : sw(0x63C0 | tries);
	}

	/** CHANGE REFERENCE DATA: old PIN followed by the new PIN. */
	private byte[] changePin(byte[] data) {
		if (pin == null)
			return sw(0x6A82);
		if (data.length <= pin.length)
			return sw(0x6700);
		byte[] res = verify(1, Arrays.copyOf(data, pin.length));
		if (res[0] == (byte) 0x90)
			pin = Arrays.copyOfRange(data, pin.length, data.length);
		return res;
	}

	/** RESET RETRY COUNTER: PUK followed by the new PIN. */
	private byte[] resetPin(byte[] data) {
		if (puk == null)
			return sw(0x6A82);
		if (data.length <= puk.length)
			return sw(0x6700);
		byte[] res = verify(2, Arrays.copyOf(data, puk.length));
		if (res[0] == (byte) 0x90) {
			pin = Arrays.copyOfRange(data, puk.length, data.length);
			pinTries = PIN_MAX;
		}
		return res;
	}

	/** Generates (P1 0x42) or reads (0x43) key pair P2; public key as SEQUENCE { [0] modulus, [1] exponent }. */
	private byte[] key(boolean generate, int ref) throws GeneralSecurityException {
		if (generate) {
			if (!verified)
				return sw(0x6982);
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(2048, random);
			keys[ref] = kpg.generateKeyPair();
		}
		if (keys[ref] == null)
			return sw(0x6A81);
		RSAPublicKey pk = (RSAPublicKey) keys[ref].getPublic();
		try {
			byte[] enc = new DERSequence(new DERTaggedObject[] {
					new DERTaggedObject(false, 0, new DEROctetString(BigIntegers.asUnsignedByteArray(pk.getModulus()))),
					new DERTaggedObject(false, 1, new DEROctetString(pk.getPublicExponent().toByteArray())) }).getEncoded();
			return respond(enc, 0);
		} catch (IOException e) {
			throw new GeneralSecurityException(e);
		}
	}

	/** Raw RSA with the private key of slot ref over the data as sent (sign or decrypt). */
	private byte[] rsa(int ref, byte[] data) throws GeneralSecurityException {
		if (!verified)
			return sw(0x6982);
		if (keys[ref] == null)
			return sw(0x6A81);
		Cipher c = Cipher.getInstance("RSA/ECB/NoPadding");
		c.init(Cipher.DECRYPT_MODE, keys[ref].getPrivate());
		return respond(c.doFinal(data), 0);
	}

	/**
	 * Sends up to Le (0 = 256) bytes of data, none when the command had no Le; what is left waits
	 * for GET RESPONSE (61xx).
	 */
	private byte[] respond(byte[] data, int le) {
		int n = noLe ? 0 : Math.min(data.length, le == 0 ? 256 : le);
		pending = Arrays.copyOfRange(data, n, data.length);
		byte[] r = Arrays.copyOf(data, n + 2);
		int sw = pending.length == 0 ? 0x9000 : 0x6100 | Math.min(pending.length, 256) & 0xff;
		r[n] = (byte) (sw >> 8);
		r[n + 1] = (byte) sw;
		return r;
	}

	private static byte[] sw(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}
}
