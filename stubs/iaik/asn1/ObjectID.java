// Stand-in for IAIK-JCE iaik.asn1.ObjectID: ASN.1 OBJECT IDENTIFIER with a global OID -> name
// registry, so that parsed identifiers get their names too.
package iaik.asn1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class ObjectID extends ASN1Object {

    /** OID -> { name, short name } */
    private static final Map<String, String[]> REGISTRY = new ConcurrentHashMap<>();

    static {
        register("2.5.4.5", "serialNumber", "serialNumber");
        register("2.5.4.6", "countryName", "C");
        register("2.5.4.7", "localityName", "L");
        register("2.5.4.8", "stateOrProvinceName", "ST");
        register("2.5.4.10", "organizationName", "O");
        register("2.5.4.11", "organizationalUnitName", "OU");
        register("1.2.840.113549.1.9.1", "emailAddress", "EMAIL");
    }

    public static final ObjectID cms_data = new ObjectID("1.2.840.113549.1.7.1", "CMS data", null);
    public static final ObjectID pkcs7_data = new ObjectID("1.2.840.113549.1.7.1", "PKCS#7 data", null);
    public static final ObjectID pkcs7_signedData = new ObjectID("1.2.840.113549.1.7.2", "PKCS#7 signedData", null);
    public static final ObjectID cms_envelopedData = new ObjectID("1.2.840.113549.1.7.3", "CMS envelopedData", null);
    public static final ObjectID commonName = new ObjectID("2.5.4.3", "commonName", "CN");
    public static final ObjectID uniqueIdentifier = new ObjectID("2.5.4.45", "uniqueIdentifier", "UID");
    public static final ObjectID contentType = new ObjectID("1.2.840.113549.1.9.3", "contentType", null);
    public static final ObjectID signingTime = new ObjectID("1.2.840.113549.1.9.5", "signingTime", null);
    public static final ObjectID messageDigest = new ObjectID("1.2.840.113549.1.9.4", "messageDigest", null);

    private final String id;

    public ObjectID(String objectID) {
        super(ASN.ObjectID, false);
        contents = contentsOf(der(new ASN1ObjectIdentifier(objectID)));
        id = objectID;
    }

    /** Creates the identifier and registers its name (and short name, if not null). */
    public ObjectID(String objectID, String name, String shortName) {
        this(objectID);
        register(objectID, name, shortName);
    }

    private static void register(String oid, String name, String shortName) {
        REGISTRY.putIfAbsent(oid, new String[] { name, shortName == null ? name : shortName });
    }

    public String getID() {
        return id;
    }

    /** The registered name, or the dotted OID if none is registered. */
    public String getName() {
        String[] n = REGISTRY.get(id);
        return n == null ? id : n[0];
    }

    /** The registered short name (as used in distinguished names), or the dotted OID. */
    public String getShortName() {
        String[] n = REGISTRY.get(id);
        return n == null ? id : n[1];
    }

    @Override
    public Object getValue() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ObjectID && ((ObjectID) obj).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return getName().equals(id) ? id : getName() + " (" + id + ")";
    }
}
