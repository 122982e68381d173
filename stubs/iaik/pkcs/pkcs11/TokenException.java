// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.TokenException, the checked
// exception of every call into the module.
package iaik.pkcs.pkcs11;

public class TokenException extends Exception {

    public TokenException(String message) {
        super(message);
    }
}
