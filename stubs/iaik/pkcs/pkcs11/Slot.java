// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.Slot. The UTF-8 flag set here
// is used by its Token and Sessions for PINs, token labels and char-array attributes.
package iaik.pkcs.pkcs11;

import com.sun.jna.NativeLong;

import iaik.pkcs.pkcs11.wrapper.PKCS11Library;
import iaik.pkcs.pkcs11.wrapper.PKCS11Library.CK_SLOT_INFO;

public class Slot {

    private final Module module;
    private final long slotID;
    private boolean utf8Encoding = true;

    Slot(Module module, long slotID) {
        this.module = module;
        this.slotID = slotID;
    }

    public void setUtf8Encoding(boolean utf8Encoding) {
        this.utf8Encoding = utf8Encoding;
    }

    boolean isUtf8Encoding() {
        return utf8Encoding;
    }

    /** Returns null when no token is present. */
    public Token getToken() throws TokenException {
        CK_SLOT_INFO info = readSlotInfo();
        return (info.flags.longValue() & 0x1L) != 0 ? new Token(this) : null; // CKF_TOKEN_PRESENT
    }

    public SlotInfo getSlotInfo() throws TokenException {
        return new SlotInfo(readSlotInfo());
    }

    private CK_SLOT_INFO readSlotInfo() throws TokenException {
        CK_SLOT_INFO info = new CK_SLOT_INFO();
        PKCS11Library.check(module.getPKCS11Module().C_GetSlotInfo(new NativeLong(slotID), info));
        return info;
    }

    public long getSlotID() {
        return slotID;
    }

    public Module getModule() {
        return module;
    }

    /** PIN or label characters as bytes: UTF-8, or one byte per char when the flag is off. */
    byte[] encode(char[] chars) {
        if (utf8Encoding) {
            return new String(chars).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            bytes[i] = (byte) chars[i];
        }
        return bytes;
    }
}
