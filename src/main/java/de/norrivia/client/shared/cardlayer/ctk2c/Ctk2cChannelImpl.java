/*
 * Opens a card connection through the Ctk2cWrapper calls. The constructor looks for a reader that
 * has a card present and whose name contains the given text, and findApplet connects to it and
 * selects one of the given AIDs. The handle found this way is then used by both transmit methods,
 * close, getATR and disconnect. One native context is kept in a static field and shared by every
 * instance, and construction runs under the class lock so it is set up by one thread at a time.
 * After disconnect the handle is 0, so later calls pass 0 to the wrapper.
 */
package de.norrivia.client.shared.cardlayer.ctk2c;

import de.norrivia.client.shared.cardlayer.CardChannel;
import de.norrivia.client.shared.cardlayer.CardException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ctk2cChannelImpl implements CardChannel {
	private static Logger log = LoggerFactory.getLogger(Ctk2cChannelImpl.class);

	/**
	 * Shared native context, where 0 means not yet established. It is created by the first
	 * constructor, and nothing in this class releases it.
	 */
	private static long contextId = 0;

	private String reader;
	/**
	 * Native handle of the connected card; 0 means no card is connected.
	 */
	private long card;
	/**
	 * The AID that answered the select with status 9000; getAid returns it.
	 */
	private byte[] aid;

	public Ctk2cChannelImpl(String pcscString, byte[][] aid, String type) throws CardException {
		synchronized (Ctk2cChannelImpl.class) {
			try {
				// Initializing the context
				if (contextId == 0)
					contextId = Ctk2cWrapper.SCardEstablishContext(Ctk2cJnaWrapper.SCARD_SCOPE_USER);

				// Find the terminal connected to the context
				List<String> matchingReaders = new ArrayList<String>();
				String[] readerNames = Ctk2cWrapper.SCardListReaders(contextId);

				for (String name : readerNames) {
					// Polls this one reader with a timeout of 0 and a current state of 0
					// (unaware). status[0] holds the event state bits, and bit 0x20
					// (SCARD_STATE_PRESENT) means a card is inserted.
					int[] status = Ctk2cWrapper.SCardGetStatusChange(contextId, 0, new int[] { 0 }, new String[] { name });
					log.debug("Reader: " + name + ", Card inserted: " + ((status[0] & Ctk2cJnaWrapper.SCARD_STATE_PRESENT) != 0 ? "yes" : "no"));

					// A reader is kept only if it has a card and its name contains pcscString. For
					// example, with pcscString "Token", a reader named "USB Token 0" with a card
					// matches, while the same reader when empty is skipped.
					if ((status[0] & Ctk2cJnaWrapper.SCARD_STATE_PRESENT) != 0)
						if (name.contains(pcscString))
							matchingReaders.add(name);
				}

				if (matchingReaders.isEmpty())
					log.debug("No card found");
				else if (matchingReaders.size() != 1) {
					log.warn("Found more than one matching reader, looking for applet");
					log.debug(matchingReaders.toString());

					for (String name : matchingReaders) {
						this.card = findApplet(name, aid);
						if (this.card != 0) {
							this.reader = name;
							break;
						}
					}
				} else {
					// With exactly one match, reader is set before findApplet runs, and it is
					// cleared below if no AID gets selected.
					this.reader = matchingReaders.get(0);
					this.card = findApplet(this.reader, aid);
				}

				/* If this.card == 0 then this.reader is set to null */
				if (this.card == 0) {
					this.reader = null;
					throw new CardException("No card with specific applet was found.");
				}
				log.info("Using terminal: " + this.reader);
			}
			catch (Ctk2cException e) {
				throw new CardException(e);
			}
		}
	}

	/**
	 * Connects once per candidate AID in exclusive mode with T=1 and sends SELECT by name (CLA 00,
	 * INS A4, P1 04, P2 00). The handle is kept when the status word is 9000 and disconnected
	 * otherwise. A match does not end the loop, so a later matching AID replaces both the returned
	 * handle and this.aid. Returns 0 when no AID matched.
	 */
	private final synchronized long findApplet(String name, byte[][] aid) throws Ctk2cException {
		long ret = 0l;

		for (byte[] aidTmp : aid) {
			long handle = Ctk2cWrapper.SCardConnect(contextId, name, Ctk2cJnaWrapper.SCARD_SHARE_EXCLUSIVE, Ctk2cJnaWrapper.SCARD_PROTOCOL_T1);

			if (handle != 0) {
				// javax.smartcardio encodes Ne 0x100 as a short Le byte of 00, which asks for up
				// to 256 response bytes.
				CommandAPDU command = new CommandAPDU((byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00, aidTmp, 0x100);
				log.debug("Select apdu: " + command.toString());
				byte[] apdu = command.getBytes();

				ResponseAPDU answer = new ResponseAPDU(Ctk2cWrapper.SCardTransmit(handle, 0, apdu, 0, apdu.length));
				log.debug("Select answer: " + answer.toString());

				if (answer.getSW() == 0x9000) {
					log.debug("Found Applet");
					this.aid = aidTmp;
					ret = handle;
				} else {
					Ctk2cWrapper.SCardDisconnect(handle, 0);
				}
			} else {
				log.error("A stick/smartcard is present, but blocked");
			}
		}

		return ret;
	}

	@Override
	public int getChannelNumber() {
		// Always reports the basic channel 0.
		return 0;
	}

	@Override
	public synchronized de.norrivia.client.shared.cardlayer.ResponseAPDU transmit(de.norrivia.client.shared.cardlayer.CommandAPDU command)
			throws CardException {
		// Round-trips through the javax.smartcardio types. The bytes of the project APDU are
		// parsed into a CommandAPDU, and the raw reply must be at least two bytes long or
		// ResponseAPDU rejects it.
		CommandAPDU cA = new CommandAPDU(command.getBytes());
		ResponseAPDU rA;

		try {
			byte[] c = cA.getBytes();
			rA = new ResponseAPDU(Ctk2cWrapper.SCardTransmit(this.card, 0, c, 0, c.length));
		}
		catch (Ctk2cException e) {
			throw new CardException(e);
		}

		return new de.norrivia.client.shared.cardlayer.ResponseAPDU(rA.getBytes());
	}

	@Override
	public synchronized int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
		// Consumes command from its position to its limit, so its position ends at its limit. The
		// card has already received the command when response.put throws BufferOverflowException
		// for a reply longer than response.remaining().
		byte[] c = new byte[command.remaining()];
		command.get(c);
		try {
			// Sends the bytes between position and limit; the reply is put into the caller's
			// response buffer, as the PC/SC layer does.
			c = Ctk2cWrapper.SCardTransmit(this.card, 0, c, 0, c.length);
		}
		catch (Ctk2cException e) {
			throw new CardException(e);
		}
		response.put(c);
		return c.length;
	}

	@Override
	public synchronized void close() throws CardException {
		try {
			// A 2-byte buffer is passed as the status target; its content is not used here.
			byte[] status = new byte[2];
			Ctk2cWrapper.SCardStatus(this.card, status);
		}
		catch (Ctk2cException e) {
			throw new CardException(e);
		}
	}

	@Override
	public byte[] getATR() {
		try {
			// Returns whatever array SCardStatus gives back for the 2-byte buffer. A
			// Ctk2cException yields null rather than a CardException.
			byte[] atr = new byte[2];
			atr = Ctk2cWrapper.SCardStatus(this.card, atr);
			return atr;

		}
		catch (Ctk2cException e) {
			return null;
		}
	}

	@Override
	public synchronized void disconnect(boolean reset) throws CardException {
		try {
			// As in the PC/SC layer, true resets the card.
			Ctk2cWrapper.SCardDisconnect(this.card, reset ? Ctk2cJnaWrapper.SCARD_RESET_CARD : Ctk2cJnaWrapper.SCARD_LEAVE_CARD);
			// The handle is cleared only after a successful disconnect; if the call throws, card
			// keeps its old value.
			this.card = 0;
		}
		catch (Ctk2cException e) {
			throw new CardException(e);
		}
	}

	public byte[] getAid() {
		// Returns the stored array itself, which was set by the select that matched.
		return this.aid;
	}
}
