// Stand-in for IAIK-JCE iaik.x509.extensions.SubjectKeyIdentifier (RFC 5280 4.2.1.2).
package iaik.x509.extensions;

import java.io.IOException;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.utils.Util;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class SubjectKeyIdentifier extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.14", "SubjectKeyIdentifier", null);

    private byte[] keyIdentifier;

    public SubjectKeyIdentifier() {
    }

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    /** Reads the extension from its value (the contents of extnValue). */
    public void init(ASN1Object obj) throws X509ExtensionException {
        if (!(obj instanceof OCTET_STRING)) {
            throw new X509ExtensionException("SubjectKeyIdentifier is not an OCTET STRING");
        }
        try {
            keyIdentifier = ((OCTET_STRING) obj).getWholeValue();
        } catch (IOException e) {
            throw new X509ExtensionException(e.getMessage());
        }
    }

    @Override
    public ASN1Object toASN1Object() {
        return new OCTET_STRING(keyIdentifier);
    }

    @Override
    public String toString() {
        return "SubjectKeyIdentifier: " + Util.toString(keyIdentifier);
    }
}
