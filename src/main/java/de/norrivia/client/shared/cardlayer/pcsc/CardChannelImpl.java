/*
 * Opens a javax.smartcardio channel to a card that holds one of several given applets and adapts
 * it to this project's CardChannel interface. The constructor lists the terminals of the requested
 * TerminalFactory type, keeps those whose name contains the given text and that report a card, and
 * probes them with SELECT commands until one accepts an AID. It then connects to that terminal
 * over T=1 and keeps the card and its basic channel; every later call delegates to them and
 * rewraps javax.smartcardio.CardException as the project's CardException.
 */
package de.norrivia.client.shared.cardlayer.pcsc;

import de.norrivia.client.shared.cardlayer.CardChannel;
import de.norrivia.client.shared.cardlayer.CardException;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * pcsc cardchannel
 */
public class CardChannelImpl implements CardChannel {

	private static Logger log = LoggerFactory.getLogger(CardChannelImpl.class);

	/**
	 * The basic channel of the card kept after construction; every transmit and close goes through
	 * it.
	 */
	javax.smartcardio.CardChannel pcscCardChannel;
	private Card card;
	private byte[] aid;
	private static final String protocol = "T=1";

	/**
	 * Creates cardchannel.
	 * @param pcscString
	 * @param type
	 * @throws CardException
	 * @throws NoSuchAlgorithmException
	 */
	public CardChannelImpl(String pcscString, byte[][] aid, String type) throws CardException, NoSuchAlgorithmException {
		// Construction is serialized across all instances, so two threads never probe and connect
		// to readers at the same time.
		synchronized (CardChannelImpl.class) {
			try {
				TerminalFactory factory = TerminalFactory.getInstance(type, null);
				List<CardTerminal> terminals;
				terminals = factory.terminals().list();
				log.debug("Terminals: " + terminals);
				List<CardTerminal> tmpTerminals = new ArrayList<CardTerminal>();
				CardTerminal terminal = null;
				for (Iterator<CardTerminal> it = terminals.iterator(); it
						.hasNext();) {
					terminal = it.next();
					String name = terminal.getName().trim();
					log.debug("Reader: " + name);
					// A reader is a candidate only if its trimmed name contains pcscString and a
					// card is reported present at that moment.
					if (name.contains(pcscString)
							&& terminal.isCardPresent()) {
						log.debug("Reader: " + name + ", Card inserted? "
								+ terminal.isCardPresent());
						tmpTerminals.add(terminal);
					}
				}
				terminal = null;
				if (tmpTerminals.isEmpty()) {
					log.debug("No card found");
				} else if (tmpTerminals.size() == 1) {
					terminal = findApplet(
							tmpTerminals.get(0), aid);
				} else {
					log.warn("Found more than one matching reader, looking for applet");
					log.debug(tmpTerminals.toString());
					// With several candidates, readers are tried in list order and the first whose
					// card accepts an AID is used.
					for (Iterator iterator = tmpTerminals.iterator(); iterator
							.hasNext();) {
						CardTerminal term = (CardTerminal) iterator.next();
						terminal = findApplet(term, aid);
						if (terminal != null) {
							break;
						}
					}
				}
				if (terminal == null) {
					throw new CardException(
							"No card with specific applet was found.");
				} else {
					log.info("Using terminal: " + terminal.toString());
					log.debug("Wait for card (may be blocked) ... ");
					// A timeout of 0 makes waitForCardPresent wait with no limit, so construction
					// can block here.
					terminal.waitForCardPresent(0);
					card = terminal.connect(protocol);
					log.debug("card: " + card);
					pcscCardChannel = card.getBasicChannel();
				}
			} catch (javax.smartcardio.CardException e) {
				throw new CardException(e);
			}
		}
	}

	/**
	 * Returns the terminal when at least one AID is selected successfully on it, otherwise null,
	 * and records the accepted AID in this.aid. Each AID gets its own connection, which is
	 * disconnected without reset after the SELECT.
	 */
	private CardTerminal findApplet(CardTerminal terminal, byte[][] aid)
			throws javax.smartcardio.CardException {
		CardTerminal ret = null;

		if (terminal.isCardPresent()) {
			// send a SELECT for every given AID; a successful one marks the terminal
			for (byte[] aidTmp : aid) {
				Card localCard = null;
				try {
					localCard = terminal.connect(protocol);
					log.debug("card: " + localCard);
					javax.smartcardio.CardChannel localPcscCardChannel = localCard
							.getBasicChannel();

					CommandAPDU command = new CommandAPDU(
							0x00, // CLA
							0xA4, // INS - select
							0x04, // P1 - select by AID
							0x00, // P2 - only look at the first occurrence
							aidTmp, // data - AID
							0x100);// 0x100 byte response expected
					log.debug("Select apdu: " + command.toString());
					ResponseAPDU answer = localPcscCardChannel.transmit(command);
					log.debug("Select answer: " + answer.toString());
					// The loop does not stop on success, so when several AIDs select, the last
					// accepted one is the one kept in aid.
					if (answer.getSW() == 0x9000) {
						log.debug("Found Applet");
						this.aid = aidTmp;
						ret = terminal;
					} else {
						log.error("Applet not found on reader '{}'",
								terminal.getName());
					}
					localCard.disconnect(false);
				} catch (Exception e) {
					log.error("Error '{}' accessing reader '{}'", e.getMessage(),
							terminal.getName());
					// The probing connection is released here too; disconnecting it twice does
					// nothing.
					if (localCard != null)
						localCard.disconnect(false);
				}
			}
		} else {
			log.error(
					"A stick/smartcard is present, but blocked on reader '{}'",
					terminal.getName());
		}
		return (ret);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getChannelNumber() {
		return pcscCardChannel.getChannelNumber();
	}

	/**
	 * {@inheritDoc}
	 */
	public de.norrivia.client.shared.cardlayer.ResponseAPDU transmit(
			de.norrivia.client.shared.cardlayer.CommandAPDU command)
			throws CardException {
		// Converts between the two APDU types through their raw byte encodings in both directions.
		CommandAPDU cA = new CommandAPDU(command.getBytes());
		ResponseAPDU rA;
		try {
			rA = pcscCardChannel.transmit(cA);
		} catch (javax.smartcardio.CardException e) {
			throw new CardException(e);
		}
		return new de.norrivia.client.shared.cardlayer.ResponseAPDU(
				rA.getBytes());
	}

	/**
	 * {@inheritDoc}
	 */
	public int transmit(ByteBuffer command, ByteBuffer response)
			throws CardException {

		try {
			// Returns the number of bytes the response buffer received.
			return pcscCardChannel.transmit(command, response);
		} catch (javax.smartcardio.CardException e) {
			throw new CardException(e);
		}

	}

	/**
	 * {@inheritDoc}
	 */
	public void close() throws CardException {
		try {
			// The basic channel cannot be closed on its own; it ends with disconnect.
			if (pcscCardChannel.getChannelNumber() != 0)
				pcscCardChannel.close();
		} catch (javax.smartcardio.CardException e) {
			throw new CardException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public byte[] getATR() {
		// Uses the card connected in the constructor, so it works only on an instance that
		// finished construction.
		return card.getATR().getBytes();
	}

	/**
	 * {@inheritDoc}
	 */
	public void disconnect(boolean b) throws CardException {
		try {
			// The flag is passed straight to javax.smartcardio, where true means reset the card on
			// disconnect.
			card.disconnect(b);
		} catch (javax.smartcardio.CardException e) {
			throw new CardException(e);
		}
	}

	/**
	 * Returns the aid.
	 * @return aid
	 */
	public byte[] getAid() {
		// Returns the stored array itself, not a copy.
		return aid;
	}
}
