package de.norrivia.client.shared.cardlayer.ctk2c;

/**
 * A PC/SC call of the CTK2C layer returned a code other than SCARD_S_SUCCESS.
 */
public class Ctk2cException extends Exception {

	private static final long serialVersionUID = 1L;

	public Ctk2cException(int returnCode) {
		// Eight hex digits of the 32-bit value, so -1 prints as 0xFFFFFFFF.
		super(String.format("PC/SC error 0x%08X", returnCode));
	}
}
