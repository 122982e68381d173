/*
 * Declares JNA bindings for the PC/SC-style native smart-card functions, along with the constants
 * those functions take and return. Each function returns its status as a NativeLong:
 * SCARD_S_SUCCESS (0) means success, and the 0x8010xxxx values name the failures. Out values come
 * back through the ByReference and array arguments. Dword and DwordByReference give the native
 * DWORD a platform-dependent width, and Ctk2cTypeMapper supplies a converter for Dword arguments.
 * SCARD_READERSTATE mirrors the reader-state record that SCardGetStatusChange reads and updates.
 */
package de.norrivia.client.shared.cardlayer.ctk2c;

import com.sun.jna.DefaultTypeMapper;
import com.sun.jna.FromNativeContext;
import com.sun.jna.IntegerType;
import com.sun.jna.Library;
import com.sun.jna.NativeLong;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ToNativeContext;
import com.sun.jna.TypeConverter;
import com.sun.jna.TypeMapper;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;

import java.util.Arrays;
import java.util.List;

public interface Ctk2cJnaWrapper extends Library {
    /**
     * Status codes returned by the functions below. SCARD_S_SUCCESS is the only success value; the
     * SCARD_E_ and SCARD_F_ codes report errors, and the SCARD_W_ codes report warnings about the
     * card. Because bit 31 is set, these values are negative when held in an int; for example,
     * 0x80100069 is -2146434967.
     */
    static final int SCARD_S_SUCCESS = 0;
    static final int SCARD_F_INTERNAL_ERROR = 0x80100001;
    static final int SCARD_E_CANCELLED = 0x80100002;
    static final int SCARD_E_INVALID_HANDLE = 0x80100003;
    static final int SCARD_E_INVALID_PARAMETER = 0x80100004;
    static final int SCARD_E_INVALID_TARGET = 0x80100005;
    static final int SCARD_E_NO_MEMORY = 0x80100006;
    static final int SCARD_F_WAITED_TOO_LONG = 0x80100007;
    static final int SCARD_E_INSUFFICIENT_BUFFER = 0x80100008;
    static final int SCARD_E_UNKNOWN_READER = 0x80100009;
    static final int SCARD_E_TIMEOUT = 0x8010000A;
    static final int SCARD_E_SHARING_VIOLATION = 0x8010000B;
    static final int SCARD_E_NO_SMARTCARD = 0x8010000C;
    static final int SCARD_E_UNKNOWN_CARD = 0x8010000D;
    static final int SCARD_E_CANT_DISPOSE = 0x8010000E;
    static final int SCARD_E_PROTO_MISMATCH = 0x8010000F;
    static final int SCARD_E_NOT_READY = 0x80100010;
    static final int SCARD_E_INVALID_VALUE = 0x80100011;
    static final int SCARD_E_SYSTEM_CANCELLED = 0x80100012;
    static final int SCARD_F_COMM_ERROR = 0x80100013;
    static final int SCARD_F_UNKNOWN_ERROR = 0x80100014;
    static final int SCARD_E_INVALID_ATR = 0x80100015;
    static final int SCARD_E_NOT_TRANSACTED = 0x80100016;
    static final int SCARD_E_READER_UNAVAILABLE = 0x80100017;
    static final int SCARD_P_SHUTDOWN = 0x80100018;
    static final int SCARD_E_PCI_TOO_SMALL = 0x80100019;
    static final int SCARD_E_READER_UNSUPPORTED = 0x8010001A;
    static final int SCARD_E_DUPLICATE_READER = 0x8010001B;
    static final int SCARD_E_CARD_UNSUPPORTED = 0x8010001C;
    static final int SCARD_E_NO_SERVICE = 0x8010001D;
    static final int SCARD_E_SERVICE_STOPPED = 0x8010001E;
    static final int SCARD_E_UNEXPECTED = 0x8010001F;
    static final int SCARD_E_UNSUPPORTED_FEATURE = 0x8010001F;
    static final int SCARD_E_ICC_INSTALLATION = 0x80100020;
    static final int SCARD_E_ICC_CREATEORDER = 0x80100021;
    static final int SCARD_E_DIR_NOT_FOUND = 0x80100023;
    static final int SCARD_E_FILE_NOT_FOUND = 0x80100024;
    static final int SCARD_E_NO_DIR = 0x80100025;
    static final int SCARD_E_NO_FILE = 0x80100026;
    static final int SCARD_E_NO_ACCESS = 0x80100027;
    static final int SCARD_E_WRITE_TOO_MANY = 0x80100028;
    static final int SCARD_E_BAD_SEEK = 0x80100029;
    static final int SCARD_E_INVALID_CHV = 0x8010002A;
    static final int SCARD_E_UNKNOWN_RES_MNG = 0x8010002B;
    static final int SCARD_E_NO_SUCH_CERTIFICATE = 0x8010002C;
    static final int SCARD_E_CERTIFICATE_UNAVAILABLE = 0x8010002D;
    static final int SCARD_E_NO_READERS_AVAILABLE = 0x8010002E;
    static final int SCARD_E_COMM_DATA_LOST = 0x8010002F;
    static final int SCARD_E_NO_KEY_CONTAINER = 0x80100030;
    static final int SCARD_E_SERVER_TOO_BUSY = 0x80100031;
    static final int SCARD_W_UNSUPPORTED_CARD = 0x80100065;
    static final int SCARD_W_UNRESPONSIVE_CARD = 0x80100066;
    static final int SCARD_W_UNPOWERED_CARD = 0x80100067;
    static final int SCARD_W_RESET_CARD = 0x80100068;
    static final int SCARD_W_REMOVED_CARD = 0x80100069;
    static final int SCARD_W_SECURITY_VIOLATION = 0x8010006A;
    static final int SCARD_W_WRONG_CHV = 0x8010006B;
    static final int SCARD_W_CHV_BLOCKED = 0x8010006C;
    static final int SCARD_W_EOF = 0x8010006D;
    static final int SCARD_W_CANCELLED_BY_USER = 0x8010006E;
    static final int SCARD_W_CARD_NOT_AUTHENTICATED = 0x8010006F;
    /**
     * Context scopes for SCardEstablishContext; the channel uses SCARD_SCOPE_USER.
     */
    static final int SCARD_SCOPE_USER = 0;
    static final int SCARD_SCOPE_TERMINAL = 1;
    static final int SCARD_SCOPE_SYSTEM = 2;
    static final int SCARD_SCOPE_GLOBAL = 3;
    /**
     * Share modes for SCardConnect. findApplet connects with SCARD_SHARE_EXCLUSIVE, so no other
     * connection can share the card while the handle is held.
     */
    static final int SCARD_SHARE_EXCLUSIVE = 1;
    static final int SCARD_SHARE_SHARED = 2;
    static final int SCARD_SHARE_DIRECT = 3;
    /**
     * Dispositions for SCardDisconnect and SCardEndTransaction. Ctk2cChannelImpl.disconnect picks
     * SCARD_RESET_CARD or SCARD_LEAVE_CARD, and findApplet passes 0 (leave).
     */
    static final int SCARD_LEAVE_CARD = 0;
    static final int SCARD_RESET_CARD = 1;
    static final int SCARD_UNPOWER_CARD = 2;
    static final int SCARD_EJECT_CARD = 3;
    /**
     * Reader state flags, combined as a bit mask in dwCurrentState and dwEventState. For example,
     * an event state of 0x22 has SCARD_STATE_CHANGED (0x2) and SCARD_STATE_PRESENT (0x20) set, so
     * a test against 0x20 is nonzero.
     */
    static final int SCARD_STATE_UNAWARE = 0x0;
    static final int SCARD_STATE_IGNORE = 0x1;
    static final int SCARD_STATE_CHANGED = 0x2;
    static final int SCARD_STATE_UNKNOWN = 0x4;
    static final int SCARD_STATE_UNAVAILABLE = 0x8;
    static final int SCARD_STATE_EMPTY = 0x10;
    static final int SCARD_STATE_PRESENT = 0x20;
    static final int SCARD_STATE_ATRMATCH = 0x40;
    static final int SCARD_STATE_EXCLUSIVE = 0x80;
    static final int SCARD_STATE_INUSE = 0x100;
    static final int SCARD_STATE_MUTE = 0x200;
    static final int SCARD_STATE_UNPOWERED = 0x400;
    /**
     * Protocol flags, also combined as a bit mask, so T0 | T1 gives 0x3 to accept either protocol.
     * findApplet asks for T1 (0x2) only.
     */
    static final int SCARD_PROTOCOL_UNDEFINED = 0x0;
    static final int SCARD_PROTOCOL_UNSET = SCARD_PROTOCOL_UNDEFINED;
    static final int SCARD_PROTOCOL_T0 = 0x1;
    static final int SCARD_PROTOCOL_T1 = 0x2;
    static final int SCARD_PROTOCOL_RAW = 0x4;
    static final int SCARD_PROTOCOL_T15 = 0x8;
    /**
     * Passed as the SCardGetStatusChange timeout, -1 waits without limit.
     */
    static final int TIMEOUT_INFINITE = -1;
    /**
     * Largest ATR in bytes; SCARD_READERSTATE.rgbAtr has exactly this many bytes.
     */
    static final int MAX_ATR_SIZE = 33;

    // extern WINSCARDAPI LONG WINAPI SCardEstablishContext(IN DWORD dwScope,
    // IN LPCVOID pvReserved1, IN LPCVOID pvReserved2, OUT LPSCARDCONTEXT
    // phContext);
    public NativeLong SCardEstablishContext(Dword dwScope, Pointer pvReserved1, Pointer pvReserved2, NativeLongByReference phContext);

    // extern WINSCARDAPI LONG WINAPI SCardReleaseContext(IN SCARDCONTEXT
    // hContext);
    public NativeLong SCardReleaseContext(NativeLong hContext);

    // extern WINSCARDAPI LONG WINAPI SCardListReaders(IN SCARDCONTEXT
    // hContext, IN LPCSTR mszGroups, OUT LPSTR mszReaders, OUT LPDWORD
    // pcchReaders);
    public NativeLong SCardListReaders(NativeLong hContext, byte[] mszGroups, byte[] mszReaders, IntByReference pcchReaders);

    /**
     * The A-suffixed functions take the same arguments as their plain counterparts but bind native
     * exports of that exact name. For SCardListReaders, mszReaders receives the reader names, and
     * pcchReaders carries the buffer size in and the length written out.
     */
    public NativeLong SCardListReadersA(NativeLong hContext, byte[] mszGroups, byte[] mszReaders, IntByReference pcchReaders);

    // extern WINSCARDAPI LONG WINAPI SCardConnect(IN SCARDCONTEXT hContext,
    // IN LPCSTR szReader, IN DWORD dwShareMode, IN DWORD dwPreferredProtocols,
    // OUT LPSCARDHANDLE phCard, OUT LPDWORD pdwActiveProtocol);
    public NativeLong SCardConnect(NativeLong hContext, String szReader, Dword dwShareMode, Dword dwPreferredProtocols, NativeLongByReference phCard, IntByReference pdwActiveProtocol);

    /**
     * phCard receives the card handle, and pdwActiveProtocol receives the protocol actually chosen
     * from dwPreferredProtocols.
     */
    public NativeLong SCardConnectA(NativeLong hContext, String szReader, Dword dwShareMode, Dword dwPreferredProtocols, NativeLongByReference phCard, IntByReference pdwActiveProtocol);

    // extern WINSCARDAPI LONG WINAPI SCardTransmit(IN SCARDHANDLE hCard, IN
    // LPCSCARD_IO_REQUEST pioSendPci, IN LPCBYTE pbSendBuffer, IN DWORD
    // cbSendLength, IN OUT LPSCARD_IO_REQUEST pioRecvPci, OUT LPBYTE
    // pbRecvBuffer, IN OUT LPDWORD pcbRecvLength);
    public NativeLong SCardTransmit(NativeLong hCard, Pointer pioSendPci, byte[] pbSendBuffer, Dword cbSendLength, Pointer pioRecvPci, byte[] pbRecvBuffer, DwordByReference pcbRecvLength);

    // extern WINSCARDAPI LONG WINAPI SCardStatus(IN SCARDHANDLE hCard, OUT LPSTR mszReaderNames, IN OUT LPDWORD pcchReaderLen, OUT LPDWORD
    // pdwState, OUT LPDWORD pdwProtocol, OUT LPBYTE pbAtr, IN OUT LPDWORD pcbAtrLen);
    public NativeLong SCardStatus(NativeLong hCard, byte[] mszReaderNames, DwordByReference pcchReaderLen, DwordByReference pdwState, DwordByReference pdwProtocol, byte[] pbAtr,
            DwordByReference pcbAtrLen);

    /**
     * SCardStatus fills the reader name and ATR arrays. pcchReaderLen and pcbAtrLen carry the
     * array sizes in and the lengths written out, while pdwState and pdwProtocol receive the card
     * state and protocol.
     */
    public NativeLong SCardStatusA(NativeLong hCard, byte[] mszReaderNames, DwordByReference pcchReaderLen, DwordByReference pdwState, DwordByReference pdwProtocol, byte[] pbAtr,
            DwordByReference pcbAtrLen);

    // extern WINSCARDAPI LONG WINAPI SCardDisconnect(IN SCARDHANDLE hCard, IN
    // DWORD dwDisposition);
    public NativeLong SCardDisconnect(NativeLong hCard, Dword dwDisposition);

    // extern WINSCARDAPI LONG WINAPI SCardGetStatusChange(IN SCARDCONTEXT
    // hContext, IN DWORD dwTimeout, IN OUT LPSCARD_READERSTATE rgReaderStates,
    // IN DWORD cReaders);
    public NativeLong SCardGetStatusChange(NativeLong hContext, Dword dwTimeout, SCARD_READERSTATE rgReaderStates, Dword cReaders);

    /**
     * SCardGetStatusChange reads each record's dwCurrentState and writes its dwEventState, waiting
     * up to dwTimeout milliseconds for a change. A timeout of 0 returns at once, and cReaders
     * gives the number of records.
     */
    public NativeLong SCardGetStatusChangeA(NativeLong hContext, Dword dwTimeout, SCARD_READERSTATE rgReaderStates, Dword cReaders);

    // extern WINSCARDAPI LONG WINAPI SCardBeginTransaction(IN SCARDHANDLE hCard);
    public NativeLong SCardBeginTransaction(NativeLong hCard);

    // extern WINSCARDAPI LONG WINAPI SCardEndTransaction(IN SCARDHANDLE hCard, IN DWORD dwDisposition);
    public NativeLong SCardEndTransaction(NativeLong hCard, Dword dwDisposition);

    // extern WINSCARDAPI LONG WINAPI SCardControl(IN SCARDHANDLE hCard, IN DWORD dwControlCode, IN LPCVOID lpInBuffer, IN DWORD nInBufferSize,
    // OUT LPVOID lpOutBuffer, IN DWORD nOutBufferSize, OUT LPDWORD lpBytesReturned);
    public NativeLong SCardControl(NativeLong hCard, Dword dwControlCode, Pointer lpInBuffer, Dword nInBufferSize, Pointer lpOutBuffer, Dword nOutBufferSize, DwordByReference lpBytesReturned);

    // 4 bytes on Windows and Mac, native long size elsewhere
    public static class Dword extends IntegerType {

        /**
         * Sets the width of every Dword. On 64-bit Linux NativeLong.SIZE is 8, so a Dword takes 8
         * bytes there, while on Windows and Mac it always takes 4.
         */
        public static final int SIZE = (Platform.isWindows() || Platform.isMac()) ? 4 : NativeLong.SIZE;

        private static final long serialVersionUID = 1L;

        public Dword() {
            this(0L);
        }

        /**
         * The value is stored in an IntegerType of SIZE bytes. JNA's IntegerType rejects a value
         * wider than that, such as 0x100000000L when SIZE is 4.
         */
        public Dword(long value) {
            super(SIZE, value);
        }

        @Override
        public String toString() {
            // Prints longValue() in decimal.
            return String.format("%d", longValue());
        }
    };

    public static class DwordByReference extends ByReference {

        public static final int SIZE = (Platform.isWindows() || Platform.isMac()) ? 4 : NativeLong.SIZE;

        public DwordByReference() {
            this(new Dword());
        }

        public DwordByReference(Dword value) {
            // Allocates Dword.SIZE bytes of native memory for the referenced value and writes the
            // initial value there.
            super(Dword.SIZE);
            setValue(value);
        }

        public void setValue(Dword value) {
            // Writes 4 bytes with setInt when Dword is 4 bytes wide and 8 bytes with setLong
            // otherwise, so each write matches the size allocated in the constructor.
            if (Dword.SIZE == 4) {
                getPointer().setInt(0, value.intValue());
            }
            else {
                getPointer().setLong(0, value.longValue());
            }
        }

        public Dword getValue() {
            long v;
            if (Dword.SIZE == 4) {
                // Masks with 0xFFFFFFFFL so the 4-byte value is read as unsigned; for example, the
                // stored bytes of -1 become 4294967295 before being wrapped in a new Dword.
                v = 0xFFFFFFFFL & getPointer().getInt(0);
            }
            else {
                v = getPointer().getLong(0);
            }
            return new Dword(v);
        }
    };

    public static class Ctk2cTypeMapper extends DefaultTypeMapper {

        /**
         * Shared instance. A library loaded with this as its type mapper has JNA convert Dword
         * arguments through the converter registered below.
         */
        public static final TypeMapper dwordTypeMapper = new Ctk2cTypeMapper();

        protected Ctk2cTypeMapper() {
            // Converter for Dword
            TypeConverter dwordConverter = new TypeConverter() {
                @Override
                public Object toNative(Object value, ToNativeContext context) {
                    // On Windows and Mac the value goes out as its 32-bit int widened to a long;
                    // elsewhere its full long value is passed.
                    return (Platform.isWindows() || Platform.isMac()) ? (long) ((Dword) value).intValue() : ((Dword) value).longValue();
                }

                @Override
                public Object fromNative(Object value, FromNativeContext context) {
                    // Expects an Integer from native code on Windows and Mac and a NativeLong
                    // elsewhere, and wraps it in a new Dword.
                    return new Dword((Platform.isWindows() || Platform.isMac()) ? ((Integer) value).intValue() : ((NativeLong) value).longValue());
                }

                @Override
                public Class nativeType() {
                    // Declares the native type JNA marshals a Dword as: int on Windows and Mac,
                    // long elsewhere.
                    return (Platform.isWindows() || Platform.isMac()) ? int.class : long.class;
                }
            };
            addTypeConverter(Dword.class, dwordConverter);
        }
    };

    /**
     * Record passed to SCardGetStatusChange. JNA lays out its fields in the order that
     * getFieldOrder returns.
     */
    public static class SCARD_READERSTATE extends Structure {
        /**
         * The reader name is a pointer, so the name must be placed in native memory and its
         * address stored here. It is null until set.
         */
        public Pointer szReader = null;
        public Pointer pvUserData;
        /**
         * dwCurrentState is the state the caller last knew, and dwEventState is the state the call
         * reports; both are SCARD_STATE_ bit masks. cbAtr gives how many bytes of rgbAtr hold the
         * ATR.
         */
        public Dword dwCurrentState;
        public Dword dwEventState;
        public Dword cbAtr;
        /**
         * Fixed at 33 bytes (MAX_ATR_SIZE), so the array is laid out inline in the record.
         */
        public byte[] rgbAtr = new byte[33];

        public SCARD_READERSTATE() {
            super();
            // Strings that this structure reads or writes through JNA use UTF-8.
            this.setStringEncoding("utf8");
        }

        @Override
        protected List<String> getFieldOrder() {
            // The listed names must match the public fields, and their order must match the native
            // layout. Renaming or reordering a field without updating this list breaks
            // marshalling.
            return Arrays.asList(new String[] {
                    "szReader", "pvUserData", "dwCurrentState", "dwEventState", "cbAtr", "rgbAtr"
            });
        }
    };

}
