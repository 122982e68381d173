// Stand-in for IAIK-JCE iaik.x509.extensions.KeyUsage (RFC 5280 4.2.1.3): bit i of the int is the
// named bit i (1 = digitalSignature, 4 = keyEncipherment), encoded by BouncyCastle's KeyUsage.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class KeyUsage extends V3Extension {

    private static final ObjectID oid = new ObjectID("2.5.29.15", "KeyUsage", null);

    private int usage;

    public KeyUsage(int usage) {
        this.usage = usage;
    }

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    @Override
    public ASN1Object toASN1Object() throws X509ExtensionException {
        // BouncyCastle numbers named bit 0 as 0x80 of the first byte, bit 8 as 0x8000
        int bc = 0;
        for (int i = 0; i < 9; i++) {
            if ((usage & (1 << i)) != 0) {
                bc |= i < 8 ? 0x80 >>> i : 0x8000;
            }
        }
        try {
            return DerCoder.decode(new org.bouncycastle.asn1.x509.KeyUsage(bc).getEncoded());
        } catch (java.io.IOException | CodingException e) {
            throw new X509ExtensionException("KeyUsage: " + e.getMessage());
        }
    }
}
