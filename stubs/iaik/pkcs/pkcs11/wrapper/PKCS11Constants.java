// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.wrapper.PKCS11Constants,
// the constants the project names (values from the PKCS#11 standard).
package iaik.pkcs.pkcs11.wrapper;

public interface PKCS11Constants {

    long CKM_RSA_PKCS = 0x00000001L;

    long CKM_RSA_X_509 = 0x00000003L;

    long CKM_RSA_PKCS_OAEP = 0x00000009L;

    long CKM_SHA256 = 0x00000250L;

    long CKR_NO_EVENT = 0x00000008L;

    long CKR_USER_ALREADY_LOGGED_IN = 0x00000100L;

    long CKR_CRYPTOKI_NOT_INITIALIZED = 0x00000190L;

    long CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x00000191L;
}
