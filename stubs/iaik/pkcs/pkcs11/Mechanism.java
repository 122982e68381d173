// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.Mechanism, a mechanism code
// with optional (mutable) parameters.
package iaik.pkcs.pkcs11;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Library.CK_MECHANISM;

import java.util.Map;

public class Mechanism {

    /** Names of the codes the project uses (PKCS#11); other codes are shown in hex. */
    private static final Map<Long, String> NAMES = Map.of(0x0L, "CKM_RSA_PKCS_KEY_PAIR_GEN", 0x1L, "CKM_RSA_PKCS",
            0x3L, "CKM_RSA_X_509", 0x9L, "CKM_RSA_PKCS_OAEP", 0x250L, "CKM_SHA256");

    // Mechanism kinds per the PKCS#11 mechanism table (logged only).
    private static final long[] DIGEST = {0x200, 0x210, 0x220, 0x240, 0x250, 0x255, 0x260, 0x270};
    private static final long[] FULL_SIGN_VERIFY = {0x4, 0x5, 0x6, 0x40, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47,
            0x1042, 0x1043, 0x1044, 0x1045, 0x1046, 0x221, 0x251, 0x256, 0x261, 0x271};
    private static final long[] SINGLE_SIGN_VERIFY = {0x1, 0x2, 0x3, 0xD, 0x1041};
    private static final long[] FULL_ENCRYPT_DECRYPT = {0x121, 0x122, 0x125, 0x132, 0x133, 0x136, 0x1081, 0x1082,
            0x1085, 0x1086, 0x1087};
    private static final long[] SINGLE_ENCRYPT_DECRYPT = {0x1, 0x3, 0x9};

    private final long code;
    private Parameters parameters;

    public Mechanism(long mechanismCode) {
        code = mechanismCode;
    }

    public static Mechanism get(long mechanismCode) {
        return new Mechanism(mechanismCode);
    }

    public long getMechanismCode() {
        return code;
    }

    /**
     * Only the five codes in NAMES get a name in this stub, whereas the IAIK wrapper names every
     * mechanism code it defines.
     */
    public String getName() {
        String name = NAMES.get(code);
        return name != null ? name : String.format("0x%08X", code);
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public boolean isDigestMechanism() {
        return contains(DIGEST);
    }

    public boolean isFullSignVerifyMechanism() {
        return contains(FULL_SIGN_VERIFY);
    }

    public boolean isSingleOperationSignVerifyMechanism() {
        return contains(SINGLE_SIGN_VERIFY);
    }

    public boolean isFullEncryptDecryptMechanism() {
        return contains(FULL_ENCRYPT_DECRYPT);
    }

    public boolean isSingleOperationEncryptDecryptMechanism() {
        return contains(SINGLE_ENCRYPT_DECRYPT);
    }

    private boolean contains(long[] codes) {
        for (long c : codes) {
            if (c == code) {
                return true;
            }
        }
        return false;
    }

    /** The CK_MECHANISM, with the parameters as they are set now. */
    CK_MECHANISM toCkMechanism() {
        CK_MECHANISM mechanism = new CK_MECHANISM();
        mechanism.mechanism = new NativeLong(code);
        if (parameters != null) {
            Structure params = parameters.getPKCS11ParamsObject();
            params.write();
            mechanism.pParameter = params.getPointer();
            mechanism.ulParameterLen = new NativeLong(params.size());
        }
        return mechanism;
    }
}
