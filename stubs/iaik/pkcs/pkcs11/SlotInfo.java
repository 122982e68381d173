// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.SlotInfo, a CK_SLOT_INFO.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Library.CK_SLOT_INFO;

import java.nio.charset.StandardCharsets;

public class SlotInfo {

    private final CK_SLOT_INFO info;

    SlotInfo(CK_SLOT_INFO info) {
        this.info = info;
    }

    public String getSlotDescription() {
        return new String(info.slotDescription, StandardCharsets.UTF_8);
    }

    public String getManufacturerID() {
        return new String(info.manufacturerID, StandardCharsets.UTF_8);
    }
}
