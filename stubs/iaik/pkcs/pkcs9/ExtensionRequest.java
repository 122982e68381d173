// Stand-in for IAIK-JCE iaik.pkcs.pkcs9.ExtensionRequest: PKCS#9 extensionRequest attribute value
// (RFC 2985), a SEQUENCE of non-critical X.509 extensions.
package iaik.pkcs.pkcs9;

import java.util.ArrayList;
import java.util.List;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AttributeValue;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class ExtensionRequest extends AttributeValue {

    private static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.14", "extensionRequest", null);

    private final List<V3Extension> extensions = new ArrayList<>();

    public ExtensionRequest() {
    }

    public void addExtension(V3Extension extension) throws X509ExtensionException {
        extensions.add(extension);
    }

    @Override
    public ObjectID getAttributeType() {
        return oid;
    }

    @Override
    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE exts = new SEQUENCE();
        for (V3Extension e : extensions) {
            // Criticality is never written in this stub; IAIK's V3Extension carries a critical
            // flag.
            SEQUENCE ext = new SEQUENCE();
            ext.addComponent(e.getObjectID());
            try {
                ext.addComponent(new OCTET_STRING(DerCoder.encode(e.toASN1Object())));
            } catch (X509ExtensionException ex) {
                throw new CodingException("extension " + e.getObjectID().getID() + ": " + ex.getMessage());
            }
            exts.addComponent(ext);
        }
        return exts;
    }
}
