// Stand-in for IAIK-JCE iaik.asn1.ASN1: holder of one ASN.1 object, created from an object, from
// DER bytes or from exactly one TLV read off a stream.
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;

public class ASN1 {

    private final ASN1Object obj;

    public ASN1(ASN1Object obj) throws CodingException {
        this.obj = obj;
    }

    public ASN1(byte[] encoding) throws CodingException {
        obj = DerCoder.decode(encoding);
    }

    public ASN1(InputStream is) throws CodingException, IOException {
        obj = DerCoder.read(is);
    }

    public ASN1Object toASN1Object() {
        return obj;
    }

    public byte[] toByteArray() {
        return obj.encode();
    }
}
