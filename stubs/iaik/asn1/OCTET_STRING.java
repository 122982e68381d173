// Stand-in for IAIK-JCE iaik.asn1.OCTET_STRING: primitive ASN.1 OCTET STRING.
package iaik.asn1;

import java.io.IOException;

public class OCTET_STRING extends ASN1Object {

    public OCTET_STRING(byte[] value) {
        super(ASN.OCTET_STRING, false);
        contents = value.clone();
    }

    public byte[] getWholeValue() throws IOException {
        return contents.clone();
    }
}
