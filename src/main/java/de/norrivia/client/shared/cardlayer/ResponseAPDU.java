package de.norrivia.client.shared.cardlayer;

import java.util.Arrays;

/**
 * Response APDU of the card layer (ISO 7816-4): response data followed by the two status bytes
 * SW1 SW2.
 */
public class ResponseAPDU {

	private final byte[] apdu;

	public ResponseAPDU(byte[] apdu) {
		// The array is copied in, so later changes by the caller do not reach this response.
		this.apdu = apdu.clone();
	}

	/** @return SW1 and SW2 as one number, e.g. 0x9000 */
	public int getSW() {
		// Needs at least two bytes; a shorter array throws ArrayIndexOutOfBoundsException.
		return ((apdu[apdu.length - 2] & 0xff) << 8) | (apdu[apdu.length - 1] & 0xff);
	}

	/** @return the response data without the status bytes */
	public byte[] getData() {
		return Arrays.copyOf(apdu, apdu.length - 2);
	}

	/** @return the whole response including the status bytes */
	public byte[] getBytes() {
		return apdu.clone();
	}
}
