// Stand-in for IAIK-JCE iaik.x509.extensions.BasicConstraints (RFC 5280 4.2.1.9).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class BasicConstraints extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.19", "BasicConstraints", null);

    private boolean ca;

    public BasicConstraints() {
    }

    public BasicConstraints(boolean ca) {
        this.ca = ca;
    }

    public boolean ca() {
        return ca;
    }

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    /** Reads the extension from its value (the contents of extnValue). */
    public void init(ASN1Object obj) throws X509ExtensionException {
        try {
            ca = org.bouncycastle.asn1.x509.BasicConstraints.getInstance(DerCoder.encode(obj)).isCA();
        } catch (RuntimeException e) {
            throw new X509ExtensionException("BasicConstraints: " + e.getMessage());
        }
    }

    @Override
    public ASN1Object toASN1Object() throws X509ExtensionException {
        try {
            return DerCoder.decode(new org.bouncycastle.asn1.x509.BasicConstraints(ca).getEncoded());
        } catch (java.io.IOException | CodingException e) {
            throw new X509ExtensionException("BasicConstraints: " + e.getMessage());
        }
    }
}
