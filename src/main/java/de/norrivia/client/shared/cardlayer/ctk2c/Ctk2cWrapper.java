/*
 * Wraps the native PC/SC smart-card API through JNA as static methods that take and return plain
 * Java numbers, strings and byte arrays. Each method boxes its arguments into the JNA types, calls
 * the matching native function, and turns any result other than success into a Ctk2cException
 * carrying the native code. On Windows the ANSI "A" entry points are called, elsewhere the plain
 * names. A caller establishes a context first, uses its handle to list readers and connect, then
 * uses the returned card handle for transmit, status, transactions and disconnect.
 */
package de.norrivia.client.shared.cardlayer.ctk2c;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;

import java.util.ArrayList;

public class Ctk2cWrapper {
	
	/**
	 * The same platform library is loaded twice: once through the Ctk2cJnaWrapper interface for
	 * calls, and once as a raw NativeLibrary so exported global variables can be read. Both happen
	 * at class initialization, so a missing library makes the first use of this class fail.
	 */
	private static Ctk2cJnaWrapper ctk2c =
			Native.loadLibrary(Platform.isWindows() ? "winscard" : Platform.isMac() ? "PCSC" : "pcsclite", Ctk2cJnaWrapper.class);
	private static NativeLibrary ctk2c_lib = NativeLibrary.getInstance(Platform.isWindows() ? "winscard" : Platform.isMac() ? "PCSC" : "pcsclite");
	
	/**
	 * Address of the library's exported protocol control structure for T=1; SCardTransmit passes
	 * it as the send PCI on every call.
	 */
	private static Pointer pScardT1Pci = ctk2c_lib.getGlobalVariableAddress("g_rgSCardT1Pci");
	private static Pointer pScardT0Pci = ctk2c_lib.getGlobalVariableAddress("g_rgSCardT0Pci");
	
	/**
	 * The two reserved arguments are passed as null, and the new context handle comes back through
	 * the by-reference out parameter.
	 */
	public static long SCardEstablishContext(int scope) throws Ctk2cException {		
		NativeLongByReference context = new NativeLongByReference();
		NativeLong result = ctk2c.SCardEstablishContext(new Ctk2cJnaWrapper.Dword(scope), null, null, context);		
		if(result.intValue() != Ctk2cJnaWrapper.SCARD_S_SUCCESS)
			throw new Ctk2cException(result.intValue());
		return context.getValue().longValue(); 
	}
	
	public static void SCardReleaseContext(long contextId) throws Ctk2cException {
		NativeLong result = ctk2c.SCardReleaseContext(new NativeLong(contextId));
		if(result.intValue() != Ctk2cJnaWrapper.SCARD_S_SUCCESS)
			throw new Ctk2cException(result.intValue());
	}
	/**
	 * Splits a buffer of NUL-terminated strings, ended by an empty string, into an array; null
	 * input gives null. For bytes 'A',0,'B',0,0 the first pass finds len 1, adds "A" and moves i
	 * to 2, the second adds "B" and moves i to 4, and the empty string there ends the loop.
	 */
	public static String[] bytes2StringArray(byte[] bytes) {
		if(bytes == null) return null; 
		ArrayList<String> result = new ArrayList<String>();		
		for(int i = 0; i < bytes.length; ) {
			int len = 0;
			while(i+len < bytes.length && bytes[i+len] != 0x00) len++;
			if(len > 0) {
				byte[] b = new byte[len];
				for(int j=0; j<len; j++) b[j] = bytes[i+j];
				// Decodes with the platform default charset.
				result.add(new String(b));
				i += len + 1;
			} else {
				// A zero-length entry is the list terminator, so scanning stops there.
				i = bytes.length;
			}
		}
		return result.toArray(new String[result.size()]);
	}
	
	/**
	 * Uses the two-call pattern: the first call, with a null buffer, only reports the required
	 * length in pcchReaders; the second fills a buffer of exactly that size.
	 */
	public static String[] SCardListReaders(long contextId) throws Ctk2cException {
		NativeLong ctx = new NativeLong(contextId);
		IntByReference pcchReaders = new IntByReference();
		
		NativeLong result = Platform.isWindows() ? ctk2c.SCardListReadersA(ctx, null, null, pcchReaders) : ctk2c.SCardListReaders(ctx, null, null, pcchReaders);
		if(result.intValue() != Ctk2cJnaWrapper.SCARD_S_SUCCESS)
			throw new Ctk2cException(result.intValue());		
		
		byte[] mszReaders = new byte[pcchReaders.getValue()];
		result = Platform.isWindows() ? ctk2c.SCardListReadersA(ctx, null, mszReaders, pcchReaders) : ctk2c.SCardListReaders(ctx, null, mszReaders, pcchReaders);
		if(result.intValue() != Ctk2cJnaWrapper.SCARD_S_SUCCESS)
			throw new Ctk2cException(result.intValue());
		return bytes2StringArray(mszReaders);
	}
	
	/**
	 * The protocol the card actually negotiated is written to pdwActiveProtocol but not returned;
	 * only the card handle is.
	 */
	public static long SCardConnect(long contextId, String readerName, int shareMode, int preferredProtocols) throws Ctk2cException {
		NativeLongByReference phCard = new NativeLongByReference();
		IntByReference pdwActiveProtocol = new IntByReference(0);
		
		NativeLong result = Platform.isWindows() ? 
				ctk2c.SCardConnectA(new NativeLong(contextId), readerName, new Ctk2cJnaWrapper.Dword(shareMode), new Ctk2cJnaWrapper.Dword(preferredProtocols), phCard, pdwActiveProtocol) :
				ctk2c.SCardConnect(new NativeLong(contextId), readerName, new Ctk2cJnaWrapper.Dword(shareMode), new Ctk2cJnaWrapper.Dword(preferredProtocols), phCard, pdwActiveProtocol);
				
		if(result.intValue() != Ctk2cJnaWrapper.SCARD_S_SUCCESS)
			throw new Ctk2cException(result.intValue());		
		return phCard.getValue().longValue();
	}

	/**
	 * Sends an APDU and collects the whole response, following chains of "more data" status words.
	 * Each intermediate piece is stored without its two status bytes, and only the final piece
	 * keeps its status word, so the result looks like one response ending in the last SW1 SW2.
	 */
	public static byte[] SCardTransmit(long cardId, int protocol, final byte[] command, int ofs, int len) throws Ctk2cException {
		int i = 0;
		// 258 bytes fits the largest short response: 256 data bytes plus the two status bytes.
		int l = 258;
		
		// The command is copied because the loop rewrites it into GET RESPONSE commands, which
		// leaves the caller's array untouched.
		byte[] cmd = new byte[command.length];
		System.arraycopy(command, 0, cmd, 0, cmd.length);
		
		byte[] pbBuffer = new byte[4096];
		byte[] pbRecvBuffer = new byte[l];
		
		while(true) {			
			Ctk2cJnaWrapper.DwordByReference pcbRecvLength = new Ctk2cJnaWrapper.DwordByReference(new Ctk2cJnaWrapper.Dword(l));
			NativeLong result = ctk2c.SCardTransmit(new NativeLong(cardId), pScardT1Pci, cmd, new Ctk2cJnaWrapper.Dword(len), null, pbRecvBuffer, pcbRecvLength);
			if(result.intValue() != Ctk2cJnaWrapper.SCARD_S_SUCCESS)
				throw new Ctk2cException(result.intValue());
			
			// The receive length is reset to l on each pass, so n is only the size of the latest
			// piece.
			int n = pcbRecvLength.getValue().intValue();
			// The combined response may not exceed the 4096-byte pbBuffer; this is checked before
			// any copy.
			if(i+n > pbBuffer.length) {
				throw new Ctk2cException(Ctk2cJnaWrapper.SCARD_E_INSUFFICIENT_BUFFER);
			}
			
			// SW1 0x61: more response data available, fetch it with GET RESPONSE
			if(n >= 2 && pbRecvBuffer[n-2] == 0x61) {
				System.arraycopy(pbRecvBuffer, 0, pbBuffer, i, n-2);
				// Keeps the original CLA byte and overwrites INS, P1 and P2, then puts SW2 as the
				// expected length; for a reply 61 10, n is 2, no data is copied and the next
				// command is CLA C0 00 00 10. Writing index 4 requires a command array of at least
				// five bytes.
				cmd[1] = (byte) 0xC0; cmd[2] = 0x00; cmd[3] = 0x00;
				cmd[4] = pbRecvBuffer[n-1];
				len = 5;
				i+=n-2;
			} else {
				// Any status other than 61 xx ends the loop, and this last piece is copied with
				// its status word.
				System.arraycopy(pbRecvBuffer, 0, pbBuffer, i, n);
				i+=n;
				break;
			}
		}
		byte[] received = new byte[i];
		System.arraycopy(pbBuffer, 0, received, 0, i);
		return received;
	}

	/**
	 * Returns the card's ATR and writes the reader state and active protocol into status[0] and
	 * status[1], each truncated to its low byte. status must have at least two elements; this is
	 * checked only after the native call has succeeded.
	 */
	public static byte[] SCardStatus(long cardId, byte[] status) throws Ctk2cException {
		Ctk2cJnaWrapper.DwordByReference pdwState = new Ctk2cJnaWrapper.DwordByReference(new Ctk2cJnaWrapper.Dword(0));
		Ctk2cJnaWrapper.DwordByReference pdwProtocol = new Ctk2cJnaWrapper.DwordByReference(new Ctk2cJnaWrapper.Dword(0));
		byte[] pbAtr = new byte[256];
		Ctk2cJnaWrapper.DwordByReference pcbAtrLen = new Ctk2cJnaWrapper.DwordByReference();
		pcbAtrLen.setValue(new Ctk2cJnaWrapper.Dword(256));
		
		NativeLong result = Platform.isWindows() ? 
				ctk2c.SCardStatusA(new NativeLong(cardId), null, null, pdwState, pdwProtocol, pbAtr, pcbAtrLen) :
				ctk2c.SCardStatus(new NativeLong(cardId), null, null, pdwState, pdwProtocol, pbAtr, pcbAtrLen); 
				
		if(result.intValue() != Ctk2cJnaWrapper.SCARD_S_SUCCESS)
			throw new Ctk2cException(result.intValue());
		
		if(status.length < 2)
			throw new Ctk2cException(Ctk2cJnaWrapper.SCARD_E_INSUFFICIENT_BUFFER);
			
		status[0] = (byte) pdwState.getValue().intValue();
		status[1] = (byte) pdwProtocol.getValue().intValue();
		
		// The driver reports the real ATR length in pcbAtrLen, so the 256-byte buffer is trimmed
		// to it.
		byte[] atr = new byte[pcbAtrLen.getValue().intValue()];
		System.arraycopy(pbAtr, 0, atr, 0, atr.length);
		return atr;
	}

	public static void SCardDisconnect(long cardId, int disposition) throws Ctk2cException {		
		NativeLong result = ctk2c.SCardDisconnect(new NativeLong(cardId), new Ctk2cJnaWrapper.Dword(disposition));		
		if(result.intValue() != Ctk2cJnaWrapper.SCARD_S_SUCCESS)
			throw new Ctk2cException(result.intValue());		
	}

	/**
	 * Supports exactly one reader: both arrays must be non-null with one element, otherwise
	 * SCARD_E_NO_SERVICE is thrown without calling the library. The returned array holds the event
	 * state the call reported.
	 */
	public static int[] SCardGetStatusChange(long contextId, long timeout, int[] currentState, String[] readerNames) throws Ctk2cException {
		if(readerNames != null && readerNames.length == 1 && currentState != null && currentState.length == 1) {			
			Ctk2cJnaWrapper.SCARD_READERSTATE state = new Ctk2cJnaWrapper.SCARD_READERSTATE();
			state.dwEventState = new Ctk2cJnaWrapper.Dword(0);
			state.cbAtr = new Ctk2cJnaWrapper.Dword(state.rgbAtr.length);
			state.pvUserData = null;
			// The caller's last known state is what the native call waits to see change, within
			// the given timeout.
			state.dwCurrentState = new Ctk2cJnaWrapper.Dword(currentState[0]);
			// The reader name is copied into native memory as a NUL-terminated string.
			state.szReader = new Memory(readerNames[0].length()*2 + 1);
			state.szReader.setString(0, readerNames[0]);
			
			NativeLong result = Platform.isWindows() ? 
					ctk2c.SCardGetStatusChangeA(new NativeLong(contextId), new Ctk2cJnaWrapper.Dword(timeout), state, new Ctk2cJnaWrapper.Dword(1)) :
					ctk2c.SCardGetStatusChange(new NativeLong(contextId), new Ctk2cJnaWrapper.Dword(timeout), state, new Ctk2cJnaWrapper.Dword(1));
			if(result.intValue() != Ctk2cJnaWrapper.SCARD_S_SUCCESS)
				throw new Ctk2cException(result.intValue());
			return new int[] { state.dwEventState.intValue() };
			
		} else throw new Ctk2cException(Ctk2cJnaWrapper.SCARD_E_NO_SERVICE);
	}

	public static void SCardBeginTransaction(long cardId) throws Ctk2cException {
		NativeLong result = ctk2c.SCardBeginTransaction(new NativeLong(cardId));
		if(result.intValue() != Ctk2cJnaWrapper.SCARD_S_SUCCESS)
			throw new Ctk2cException(result.intValue());
	}

	public static void SCardEndTransaction(long cardId, int disposition) throws Ctk2cException {
		NativeLong result = ctk2c.SCardEndTransaction(new NativeLong(cardId), new Ctk2cJnaWrapper.Dword(disposition));
		if(result.intValue() != Ctk2cJnaWrapper.SCARD_S_SUCCESS)
			throw new Ctk2cException(result.intValue());
	}

	public static byte[] SCardControl(long cardId, int controlCode, byte[] sendBuffer) throws Ctk2cException {
		throw new Ctk2cException(Ctk2cJnaWrapper.SCARD_E_NO_SERVICE);
	}
	
	
	private static final char[] hexDigits = "0123456789abcdef".toCharArray();
    /**
     * Formats bytes as lowercase hex pairs separated by colons, so {0x3B, 0x8F} gives "3b:8f" and
     * an empty array gives "".
     */
    public static String toString(byte[] b) {
        StringBuffer sb = new StringBuffer(b.length*3);
        for (int i=0; i<b.length; i++) {
            // Masking with 0xff turns negative bytes into 0..255, so -1 becomes 255 and prints
            // "ff" instead of indexing with a negative nibble.
            int k = b[i] & 0xff;
            if (i != 0) sb.append(':');
            sb.append(hexDigits[k >>> 4]);
            sb.append(hexDigits[k & 0xf]);
        }
        return sb.toString();
    }
	
}
