// Stand-in for IAIK-JCE iaik.asn1.NULL: ASN.1 NULL.
package iaik.asn1;

public class NULL extends ASN1Object {

    public NULL() {
        super(ASN.NULL, false);
        contents = new byte[0];
    }

    @Override
    public Object getValue() {
        return null;
    }
}
