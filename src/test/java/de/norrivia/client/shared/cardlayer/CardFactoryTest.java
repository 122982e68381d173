package de.norrivia.client.shared.cardlayer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norrivia.client.shared.cardlayer.CardFactory.CardLayer;
import de.norrivia.client.shared.cardlayer.ctk2c.Ctk2cChannelImpl;
import de.norrivia.client.shared.cardlayer.pcsc.CardChannelImpl;

import java.nio.ByteBuffer;
import java.util.HexFormat;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import vcard.VirtualNorriviaStick2;

/** The card layer on pcscd + vpcd ("Virtual PCD 00 00") with the virtual NorriviaStick2 card. */
public class CardFactoryTest {

	/**
	 * The card holds only AID_2048; AID_3072 is there to be skipped.
	 */
	static final byte[] AID_3072 = HexFormat.of().parseHex("A0000000668001340201");
	static final byte[] AID_2048 = HexFormat.of().parseHex("A0000000668001340101");

	/** Starts the virtual card (once) and waits until the reader shows it. */
	public static void startCard() throws Exception {
		VirtualNorriviaStick2.start();
		// getCardChannel is given only the start of this reader name and still finds it.
		CardTerminal t = TerminalFactory.getInstance("PC/SC", null).terminals().getTerminal("Virtual PCD 00 00");
		// Waits up to 20 seconds; the message points to the usual cause.
		assertTrue(t.waitForCardPresent(20000), "no card in Virtual PCD 00 00 (is pcscd running? scripts/pcscd.sh)");
	}

	@BeforeAll
	static void card() throws Exception {
		startCard();
	}

	@ParameterizedTest
	@EnumSource(CardLayer.class)
	void channelSelectsAppletAndTransmits(CardLayer layer) throws Exception {
		// AID_3072 is listed first, but the card lacks it, so the channel ends up on AID_2048.
		CardChannel ch = CardFactory.getInstance(layer).getCardChannel("Virtual PCD", new byte[][] { AID_3072, AID_2048 });
		try {
			assertArrayEquals(AID_2048, layer == CardLayer.PCSC ? ((CardChannelImpl) ch).getAid() : ((Ctk2cChannelImpl) ch).getAid());
			// 0x3B is the direct-convention first ATR byte.
			assertEquals(0x3B, ch.getATR()[0]);
			// In the short form Le 256 is encoded as 00.
			ResponseAPDU select = ch.transmit(new CommandAPDU(0x00, (byte) 0xA4, 0x04, 0x00, AID_2048, 256));
			assertEquals(0x9000, select.getSW());
			// without Le the card answers 61 02 only; the applet version comes with GET RESPONSE
			ResponseAPDU version = ch.transmit(new CommandAPDU(0x00, (byte) 0xA4, 0x04, 0x00, AID_2048, 0));
			assertEquals(0x9000, version.getSW());
			assertArrayEquals(new byte[] { 2, 1 }, version.getData());
			ResponseAPDU rnd = ch.transmit(new CommandAPDU(0x00, (byte) 0x84, 0x00, 0x00, 8));
			assertEquals(0x9000, rnd.getSW());
			assertEquals(8, rnd.getData().length);
			// the buffer form sends the bytes between position and limit and fills the caller's buffer
			ByteBuffer command = ByteBuffer.wrap(new byte[] { 0x7F, 0x00, (byte) 0x84, 0x00, 0x00, 0x08, 0x7F }, 1, 5);
			// 258 fits the largest short response: 256 data bytes plus the two status bytes.
			ByteBuffer response = ByteBuffer.allocate(258);
			// 10 is 8 random bytes plus the status word, which therefore sits at offset 8.
			assertEquals(10, ch.transmit(command, response));
			assertEquals(10, response.position());
			assertEquals((short) 0x9000, response.getShort(8));
			// Closing comes before disconnect, and the finally block disconnects even when an
			// assertion fails.
			ch.close();
		} finally {
			ch.disconnect(false);
		}
	}

	@ParameterizedTest
	@EnumSource(CardLayer.class)
	void noMatchingReaderOrAppletIsCardException(CardLayer layer) {
		assertThrows(CardException.class, () -> CardFactory.getInstance(layer).getCardChannel("No Such Reader", new byte[][] { AID_2048 }));
		// A reader whose card has none of the AIDs gives CardException as well.
		assertThrows(CardException.class, () -> CardFactory.getInstance(layer).getCardChannel("Virtual PCD", new byte[][] { AID_3072 }));
	}
}
