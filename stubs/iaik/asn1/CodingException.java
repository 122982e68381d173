// Stand-in for IAIK-JCE iaik.asn1.CodingException: checked error of ASN.1 encoding and decoding.
package iaik.asn1;

public class CodingException extends Exception {

    public CodingException(String message) {
        super(message);
    }
}
