// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.Info, a CK_INFO.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Library.CK_INFO;

import java.nio.charset.StandardCharsets;

public class Info {

    private final CK_INFO info;

    Info(CK_INFO info) {
        this.info = info;
    }

    public String getLibraryDescription() {
        return new String(info.libraryDescription, StandardCharsets.UTF_8);
    }

    public String getManufacturerID() {
        return new String(info.manufacturerID, StandardCharsets.UTF_8);
    }

    public Version getLibraryVersion() {
        return new Version(info.libraryVersion);
    }

    public Version getCryptokiVersion() {
        return new Version(info.cryptokiVersion);
    }
}
