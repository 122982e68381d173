// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.MechanismInfo, a CK_MECHANISM_INFO.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Library.CK_MECHANISM_INFO;

public class MechanismInfo {

    /**
     * Only the maximum key size is kept in this stub; IAIK's MechanismInfo also offers
     * getMinKeySize.
     */
    private final long maxKeySize;
    private final long flags;

    MechanismInfo(CK_MECHANISM_INFO info) {
        maxKeySize = info.ulMaxKeySize.longValue();
        flags = info.flags.longValue();
    }

    public long getMaxKeySize() {
        return maxKeySize;
    }

    public boolean isEncrypt() {
        return (flags & 0x100L) != 0; // CKF_ENCRYPT
    }

    public boolean isDecrypt() {
        return (flags & 0x200L) != 0; // CKF_DECRYPT
    }

    public boolean isSign() {
        return (flags & 0x800L) != 0; // CKF_SIGN
    }

    public boolean isSignRecover() {
        return (flags & 0x1000L) != 0; // CKF_SIGN_RECOVER
    }

    public boolean isVerify() {
        return (flags & 0x2000L) != 0; // CKF_VERIFY
    }

    public boolean isVerifyRecover() {
        return (flags & 0x4000L) != 0; // CKF_VERIFY_RECOVER
    }

    public boolean isWrap() {
        return (flags & 0x20000L) != 0; // CKF_WRAP
    }

    public boolean isUnwrap() {
        return (flags & 0x40000L) != 0; // CKF_UNWRAP
    }

    public boolean isDerive() {
        return (flags & 0x80000L) != 0; // CKF_DERIVE
    }
}
