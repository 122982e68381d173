// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.Version, a CK_VERSION.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Library.CK_VERSION;

public class Version {

    private final byte major;
    private final byte minor;

    Version(CK_VERSION version) {
        major = version.major;
        minor = version.minor;
    }

    public byte getMajor() {
        return major;
    }

    public byte getMinor() {
        return minor;
    }

    @Override
    public String toString() {
        return String.format("%d.%02d", major & 0xFF, minor & 0xFF);
    }
}
