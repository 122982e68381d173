// Stand-in for IAIK-JCE iaik.x509.V3Extension: an X.509 v3 extension, its value as ASN1Object.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

public abstract class V3Extension {

    public abstract ObjectID getObjectID();

    /** The extension value (what goes into extnValue). */
    public abstract ASN1Object toASN1Object() throws X509ExtensionException;
}
