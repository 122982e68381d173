/*
 * Chooses a card-access implementation from a CardLayer value, with PC/SC as the default. It then
 * hands back a CardChannel bound to a reader name and a list of candidate AIDs.
 */
package de.norrivia.client.shared.cardlayer;

import de.norrivia.client.shared.cardlayer.ctk2c.Ctk2cChannelImpl;
import de.norrivia.client.shared.cardlayer.pcsc.CardChannelImpl;

import java.security.NoSuchAlgorithmException;

public class CardFactory {

	public static enum CardLayer {
		PCSC, CTK2C;

		/**
		 * The text is lower-cased and trimmed before matching, so " PC/SC " and "pcsc" both give
		 * PCSC, as does any text that starts with "pc" and ends with "sc". Any other text except
		 * "ctk2c" throws, and a null argument fails on the first line.
		 */
		public static CardLayer fromString(String str) {
			str = str.toLowerCase().trim();
			if (str.startsWith("pc") && str.endsWith("sc"))
				return PCSC;
			else if (str.equals("ctk2c"))
				return CTK2C;
			else
				throw new RuntimeException("Invalid String");
		}
	}

	private CardLayer cardLayer = null;

	private CardFactory(CardLayer cl) {
		this.cardLayer = cl;
	}

	public static CardFactory getInstance(CardLayer cl) {
		return new CardFactory(cl);
	}

	public static CardFactory getInstance() {
		return new CardFactory(CardLayer.PCSC);
	}

	/**
	 * The PC/SC branch passes a fixed type label, while the CTK2C branch passes the enum name. The
	 * final else is reached only when cardLayer is null, as with getInstance(null).
	 */
	public CardChannel getCardChannel(String id, byte[][] aid) throws CardException, NoSuchAlgorithmException {
		if (this.cardLayer == CardLayer.PCSC)
			return new CardChannelImpl(id, aid, "PC/SC");
		else if (this.cardLayer == CardLayer.CTK2C)
			return new Ctk2cChannelImpl(id, aid, this.cardLayer.toString());
		else
			throw new CardException("Only PC/SC and CTK2C is supported at the moment");
	}

}
