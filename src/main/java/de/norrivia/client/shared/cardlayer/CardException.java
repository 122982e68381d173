package de.norrivia.client.shared.cardlayer;

/**
 * Signals a failure of the card layer, whichever of the PC/SC or the CTK2C layer is used.
 */
public class CardException extends Exception {

	private static final long serialVersionUID = 1L;

	public CardException(String message) {
		super(message);
	}

	/**
	 * The message becomes the cause's toString, and the cause keeps its stack trace.
	 */
	public CardException(Throwable cause) {
		super(cause);
	}
}
