// Stand-in for IAIK-JCE iaik.pkcs.PKCSException: checked error of a PKCS structure.
package iaik.pkcs;

public class PKCSException extends Exception {

    public PKCSException(String message) {
        super(message);
    }
}
