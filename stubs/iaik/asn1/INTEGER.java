// Stand-in for IAIK-JCE iaik.asn1.INTEGER: ASN.1 INTEGER.
package iaik.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;

public class INTEGER extends ASN1Object {

    public INTEGER(int value) {
        this(BigInteger.valueOf(value));
    }

    public INTEGER(BigInteger value) {
        super(ASN.INTEGER, false);
        contents = contentsOf(der(new ASN1Integer(value)));
    }

    @Override
    public Object getValue() {
        return new BigInteger(contents);
    }
}
