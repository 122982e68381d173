package de.norrivia.client.shared.cardlayer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The PC/SC channel converts these APDUs to and from javax.smartcardio's, so they must encode alike. */
class CommandAPDUTest {

	@Test
	void encodesShortAndExtendedCasesAsSmartcardio() {
		// 300 bytes exceed the short limit of 255 and force the extended encoding below.
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		byte[] aid = Arrays.copyOf(data, 7);
		assertArrayEquals(new javax.smartcardio.CommandAPDU(0x00, 0x84, 0, 0, 8).getBytes(),
				new CommandAPDU(0x00, (byte) 0x84, 0, 0, 8).getBytes());
		assertArrayEquals(new javax.smartcardio.CommandAPDU(0x00, 0xA4, 4, 0, aid, 256).getBytes(),
				new CommandAPDU(0x00, (byte) 0xA4, 4, 0, aid, 256).getBytes());
		// Offset 10 and length 255 still fit the short case.
		assertArrayEquals(new javax.smartcardio.CommandAPDU(0x90, 0x2A, 0x9E, 1, data, 10, 255, 256).getBytes(),
				new CommandAPDU((byte) 0x90, 0x2A, (byte) 0x9E, 1, data, 10, 255, 256).getBytes());
		// 300 data bytes need extended Lc, and Le then takes the extended form too.
		assertArrayEquals(new javax.smartcardio.CommandAPDU(0x80, 0xD6, 0, 2, data, 0, 300, 256).getBytes(),
				new CommandAPDU((byte) 0x80, (byte) 0xD6, 0, 2, data, 0, 300, 256).getBytes());
		// 65536 is the largest extended Le and is encoded as 00 00.
		assertArrayEquals(new javax.smartcardio.CommandAPDU(0x80, 0xB0, 0, 2, 65536).getBytes(),
				new CommandAPDU((byte) 0x80, (byte) 0xB0, 0, 2, 65536).getBytes());
	}

	@Test
	void responseSplitsDataAndStatusAsSmartcardio() {
		// The last two bytes form the status word 63C2; the rest is data.
		byte[] raw = { 1, 2, 3, (byte) 0x63, (byte) 0xC2 };
		javax.smartcardio.ResponseAPDU expected = new javax.smartcardio.ResponseAPDU(raw);
		ResponseAPDU response = new ResponseAPDU(raw);
		assertEquals(expected.getSW(), response.getSW());
		assertArrayEquals(expected.getData(), response.getData());
		assertArrayEquals(raw, response.getBytes());
	}
}
