/*
 * Defines what a card connection offers: reading the ATR and channel number, sending APDUs as
 * objects or as raw buffers, and closing or disconnecting.
 */
package de.norrivia.client.shared.cardlayer;

import java.nio.ByteBuffer;

public interface CardChannel {

	byte[] getATR();

	int getChannelNumber();

	public abstract ResponseAPDU transmit(CommandAPDU c) throws CardException;

	public abstract int transmit(ByteBuffer cmd, ByteBuffer rsp) throws CardException;

	public abstract void close() throws CardException;

	public void disconnect(boolean unpower) throws CardException;
}
