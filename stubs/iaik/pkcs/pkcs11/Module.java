// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.Module, a PKCS#11 module
// loaded through JNA.
package iaik.pkcs.pkcs11;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import iaik.pkcs.pkcs11.wrapper.PKCS11Library;
import iaik.pkcs.pkcs11.wrapper.PKCS11Library.CK_INFO;

import java.io.IOException;

public class Module {

    private final String path;
    private final PKCS11Library pkcs11;

    private Module(String path, PKCS11Library pkcs11) {
        this.path = path;
        this.pkcs11 = pkcs11;
    }

    /** Loads the module; does not call C_Initialize. */
    public static Module getInstance(String pkcs11ModulePath) throws IOException {
        try {
            return new Module(pkcs11ModulePath, Native.load(pkcs11ModulePath, PKCS11Library.class));
        } catch (UnsatisfiedLinkError e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    PKCS11Library getPKCS11Module() {
        return pkcs11;
    }

    public Info getInfo() throws TokenException {
        CK_INFO info = new CK_INFO();
        PKCS11Library.check(pkcs11.C_GetInfo(info));
        return new Info(info);
    }

    /**
     * initArgs is ignored in this stub, so C_Initialize always gets NULL; IAIK passes the given
     * arguments on to the module.
     */
    public void initialize(InitializeArgs initArgs) throws TokenException {
        PKCS11Library.check(pkcs11.C_Initialize(null));
    }

    public void finalize(Object reserved) throws TokenException {
        PKCS11Library.check(pkcs11.C_Finalize(null));
    }

    public Slot[] getSlotList(boolean tokenPresent) throws TokenException {
        byte present = (byte) (tokenPresent ? 1 : 0);
        NativeLongByReference count = new NativeLongByReference();
        PKCS11Library.check(pkcs11.C_GetSlotList(present, null, count));
        int n = count.getValue().intValue();
        if (n == 0) {
            return new Slot[0];
        }
        Memory ids = new Memory((long) n * NativeLong.SIZE);
        PKCS11Library.check(pkcs11.C_GetSlotList(present, ids, count));
        Slot[] slots = new Slot[count.getValue().intValue()];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new Slot(this, ids.getNativeLong((long) i * NativeLong.SIZE).longValue());
        }
        return slots;
    }

    public Slot waitForSlotEvent(boolean dontBlock, Object reserved) throws TokenException {
        NativeLongByReference slotID = new NativeLongByReference();
        PKCS11Library.check(pkcs11.C_WaitForSlotEvent(new NativeLong(dontBlock ? 1L : 0L), slotID, null)); // CKF_DONT_BLOCK
        return new Slot(this, slotID.getValue().longValue());
    }

    @Override
    public String toString() {
        return path;
    }
}
