// Stand-in for IAIK-JCE iaik.pkcs.PKCSParsingException: a PKCS structure could not be parsed.
package iaik.pkcs;

public class PKCSParsingException extends PKCSException {

    public PKCSParsingException(String message) {
        super(message);
    }
}
