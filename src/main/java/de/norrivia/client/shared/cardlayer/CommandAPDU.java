package de.norrivia.client.shared.cardlayer;

import java.io.ByteArrayOutputStream;

/**
 * Command APDU of the card layer, encoded as ISO 7816-4 short APDU when the data has at most 255
 * bytes and at most 256 bytes are expected, else as extended APDU.
 */
public class CommandAPDU {

	private final byte[] apdu;

	public CommandAPDU(int cla, int ins, int p1, int p2, int ne) {
		this(cla, ins, p1, p2, null, 0, 0, ne);
	}

	public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data, int ne) {
		this(cla, ins, p1, p2, data, 0, data.length, ne);
	}

	/**
	 * @param ne the maximum number of expected response bytes (0 for none, at most 65536)
	 */
	public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data, int dataOffset, int dataLength, int ne) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(cla);
		out.write(ins);
		out.write(p1);
		out.write(p2);
		// One flag for both fields: if either length exceeds the short limits, Lc and Le both take
		// the extended form.
		boolean extended = dataLength > 255 || ne > 256;
		if (dataLength > 0) {
			if (extended) {
				// Extended Lc is 0x00 followed by two bytes, because write keeps only the low 8
				// bits. For example, 300 bytes encode as 00 01 2C.
				out.write(0);
				out.write(dataLength >> 8);
			}
			out.write(dataLength);
			out.write(data, dataOffset, dataLength);
		}
		if (ne > 0) {
			if (extended) {
				// After data, extended Le is two bytes; without data it is three bytes starting
				// with 0x00. Then 65536 encodes as 00 00 00.
				if (dataLength == 0) {
					out.write(0);
				}
				out.write(ne >> 8);
			}
			// In short form 256 encodes as 0x00, its low 8 bits.
			out.write(ne);
		}
		apdu = out.toByteArray();
	}

	/** @return the encoded command */
	public byte[] getBytes() {
		// A copy is returned, so callers cannot alter the encoded command.
		return apdu.clone();
	}
}
