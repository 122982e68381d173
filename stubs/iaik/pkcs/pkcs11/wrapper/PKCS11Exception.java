// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.wrapper.PKCS11Exception,
// a failed module call carrying the raw CK_RV.
package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.TokenException;

public class PKCS11Exception extends TokenException {

    private final long errorCode;

    /**
     * The message is only the hex code; IAIK's own message names the CKR constant.
     */
    public PKCS11Exception(long errorCode) {
        super(String.format("CKR 0x%08X", errorCode));
        this.errorCode = errorCode;
    }

    public long getErrorCode() {
        return errorCode;
    }
}
