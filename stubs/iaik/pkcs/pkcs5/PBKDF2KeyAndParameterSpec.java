// Stand-in for IAIK-JCE iaik.pkcs.pkcs5.PBKDF2KeyAndParameterSpec: PBKDF2 parameters together with
// the password bytes.
package iaik.pkcs.pkcs5;

public class PBKDF2KeyAndParameterSpec extends PBKDF2ParameterSpec {

    private final byte[] password;

    /** Takes salt, iteration count, key length and PRF from {@code params}. */
    public PBKDF2KeyAndParameterSpec(byte[] password, PBKDF2ParameterSpec params) {
        super(params.getSalt(), params.getIterationCount(), params.getDerivedKeyLength());
        setPrf(params.getPrf());
        this.password = password.clone();
    }

    public byte[] getPassword() {
        return password.clone();
    }
}
