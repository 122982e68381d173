// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.TokenInfo, a CK_TOKEN_INFO
// (strings are the raw, blank-padded fields).
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Library.CK_TOKEN_INFO;

import java.nio.charset.StandardCharsets;

public class TokenInfo {

    private final CK_TOKEN_INFO info;
    private final long flags;

    TokenInfo(CK_TOKEN_INFO info) {
        this.info = info;
        flags = info.flags.longValue();
    }

    public String getLabel() {
        return new String(info.label, StandardCharsets.UTF_8);
    }

    public String getManufacturerID() {
        return new String(info.manufacturerID, StandardCharsets.UTF_8);
    }

    public String getModel() {
        return new String(info.model, StandardCharsets.UTF_8);
    }

    public String getSerialNumber() {
        return new String(info.serialNumber, StandardCharsets.UTF_8);
    }

    public long getMinPinLen() {
        return info.ulMinPinLen.longValue();
    }

    public long getMaxPinLen() {
        return info.ulMaxPinLen.longValue();
    }

    public boolean isLoginRequired() {
        return (flags & 0x4L) != 0; // CKF_LOGIN_REQUIRED
    }

    public boolean isUserPinInitialized() {
        return (flags & 0x8L) != 0; // CKF_USER_PIN_INITIALIZED
    }

    public boolean isProtectedAuthenticationPath() {
        return (flags & 0x100L) != 0; // CKF_PROTECTED_AUTHENTICATION_PATH
    }

    public boolean isTokenInitialized() {
        return (flags & 0x400L) != 0; // CKF_TOKEN_INITIALIZED
    }

    public boolean isUserPinCountLow() {
        return (flags & 0x10000L) != 0; // CKF_USER_PIN_COUNT_LOW
    }

    public boolean isUserPinFinalTry() {
        return (flags & 0x20000L) != 0; // CKF_USER_PIN_FINAL_TRY
    }

    public boolean isUserPinLocked() {
        return (flags & 0x40000L) != 0; // CKF_USER_PIN_LOCKED
    }

    public boolean isUserPinToBeChanged() {
        return (flags & 0x80000L) != 0; // CKF_USER_PIN_TO_BE_CHANGED
    }

    public boolean isSoPinCountLow() {
        return (flags & 0x100000L) != 0; // CKF_SO_PIN_COUNT_LOW
    }

    public boolean isSoPinFinalTry() {
        return (flags & 0x200000L) != 0; // CKF_SO_PIN_FINAL_TRY
    }

    public boolean isSoPinLocked() {
        return (flags & 0x400000L) != 0; // CKF_SO_PIN_LOCKED
    }

    public boolean isSoPinToBeChanged() {
        return (flags & 0x800000L) != 0; // CKF_SO_PIN_TO_BE_CHANGED
    }
}
