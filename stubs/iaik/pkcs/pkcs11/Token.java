// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.Token, the token in a slot.
package iaik.pkcs.pkcs11;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import iaik.pkcs.pkcs11.wrapper.PKCS11Library;
import iaik.pkcs.pkcs11.wrapper.PKCS11Library.CK_MECHANISM_INFO;
import iaik.pkcs.pkcs11.wrapper.PKCS11Library.CK_TOKEN_INFO;

import java.util.Arrays;

public class Token {

    public interface SessionType {
        boolean SERIAL_SESSION = true;
    }

    private final Slot slot;

    Token(Slot slot) {
        this.slot = slot;
    }

    public Slot getSlot() {
        return slot;
    }

    private PKCS11Library pkcs11() {
        return slot.getModule().getPKCS11Module();
    }

    private NativeLong slotID() {
        return new NativeLong(slot.getSlotID());
    }

    public TokenInfo getTokenInfo() throws TokenException {
        CK_TOKEN_INFO info = new CK_TOKEN_INFO();
        PKCS11Library.check(pkcs11().C_GetTokenInfo(slotID(), info));
        return new TokenInfo(info);
    }

    public Mechanism[] getMechanismList() throws TokenException {
        NativeLongByReference count = new NativeLongByReference();
        PKCS11Library.check(pkcs11().C_GetMechanismList(slotID(), null, count));
        int n = count.getValue().intValue();
        if (n == 0) {
            return new Mechanism[0];
        }
        Memory codes = new Memory((long) n * NativeLong.SIZE);
        PKCS11Library.check(pkcs11().C_GetMechanismList(slotID(), codes, count));
        Mechanism[] mechanisms = new Mechanism[count.getValue().intValue()];
        for (int i = 0; i < mechanisms.length; i++) {
            mechanisms[i] = new Mechanism(codes.getNativeLong((long) i * NativeLong.SIZE).longValue());
        }
        return mechanisms;
    }

    public MechanismInfo getMechanismInfo(Mechanism mechanism) throws TokenException {
        CK_MECHANISM_INFO info = new CK_MECHANISM_INFO();
        PKCS11Library.check(pkcs11().C_GetMechanismInfo(slotID(), new NativeLong(mechanism.getMechanismCode()), info));
        return new MechanismInfo(info);
    }

    /** The label is padded with blanks (or cut) to the 32 bytes of CK_TOKEN_INFO.label. */
    public void initToken(char[] pin, String label) throws TokenException {
        byte[] pinBytes = slot.encode(pin);
        byte[] labelBytes = slot.encode(label.toCharArray());
        byte[] padded = Arrays.copyOf(labelBytes, 32);
        Arrays.fill(padded, Math.min(labelBytes.length, 32), 32, (byte) ' ');
        PKCS11Library.check(pkcs11().C_InitToken(slotID(), pinBytes, new NativeLong(pinBytes.length), padded));
    }

    /**
     * application and notify are ignored in this stub, so no callback reaches the module; IAIK
     * passes a Notify on as the session's callback.
     */
    public Session openSession(boolean serialSession, boolean rwSession, Object application, Notify notify)
            throws TokenException {
        long flags = (serialSession ? 0x4L : 0L) | (rwSession ? 0x2L : 0L); // CKF_SERIAL_SESSION, CKF_RW_SESSION
        NativeLongByReference handle = new NativeLongByReference();
        PKCS11Library.check(pkcs11().C_OpenSession(slotID(), new NativeLong(flags), null, null, handle));
        return new Session(this, handle.getValue());
    }

    public void closeAllSessions() throws TokenException {
        PKCS11Library.check(pkcs11().C_CloseAllSessions(slotID()));
    }
}
