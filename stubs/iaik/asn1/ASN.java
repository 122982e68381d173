// Stand-in for IAIK-JCE iaik.asn1.ASN: the ASN.1 type (tag class, tag number) of an ASN1Object.
package iaik.asn1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ASN {

    static final int UNIVERSAL = 0x00;
    static final int CONTEXT_SPECIFIC = 0x80;

    /**
     * These constants are package-private in this stub, while IAIK's ASN declares them public.
     */
    static final ASN INTEGER = new ASN(UNIVERSAL, 2, "INTEGER");
    static final ASN BIT_STRING = new ASN(UNIVERSAL, 3, "BIT STRING");
    static final ASN OCTET_STRING = new ASN(UNIVERSAL, 4, "OCTET STRING");
    static final ASN NULL = new ASN(UNIVERSAL, 5, "NULL");
    static final ASN ObjectID = new ASN(UNIVERSAL, 6, "OBJECT IDENTIFIER");
    static final ASN SEQUENCE = new ASN(UNIVERSAL, 16, "SEQUENCE");
    static final ASN SET = new ASN(UNIVERSAL, 17, "SET");
    static final ASN PrintableString = new ASN(UNIVERSAL, 19, "PrintableString");

    final int tagClass;
    final int tag;
    private final String name;

    ASN(int tagClass, int tag, String name) {
        this.tagClass = tagClass;
        this.tag = tag;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** DER SET OF the encodings of the given objects, sorted by their encodings when {@code sort} is set. */
    public static ASN1Object createSetOf(ASN1Type[] array, boolean sort) throws CodingException {
        SET set = new SET(sort);
        for (ASN1Type t : array) {
            set.addComponent(t.toASN1Object());
        }
        return set;
    }

    /** Identifier octets (X.690 8.1.2). */
    byte[] identifier(boolean constructed) {
        int first = tagClass | (constructed ? 0x20 : 0);
        if (tag < 31) {
            return new byte[] { (byte) (first | tag) };
        }
        List<Byte> rest = new ArrayList<>();
        for (int t = tag; t > 0; t >>>= 7) {
            rest.add((byte) ((t & 0x7F) | (rest.isEmpty() ? 0 : 0x80)));
        }
        Collections.reverse(rest);
        byte[] id = new byte[rest.size() + 1];
        id[0] = (byte) (first | 0x1F);
        for (int i = 0; i < rest.size(); i++) {
            id[i + 1] = rest.get(i);
        }
        return id;
    }

    /** DER order of SET OF elements (X.690 11.6). */
    static final Comparator<byte[]> DER_ORDER = (a, b) -> {
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            int d = (a[i] & 0xFF) - (b[i] & 0xFF);
            if (d != 0) {
                return d;
            }
        }
        return a.length - b.length;
    };

    static ASN forTag(int tagClass, int tag) {
        if (tagClass == CONTEXT_SPECIFIC) {
            return new ASN(tagClass, tag, "CON_SPEC [" + tag + "]");
        }
        if (tagClass != UNIVERSAL) {
            return new ASN(tagClass, tag, (tagClass == 0x40 ? "APPLICATION [" : "PRIVATE [") + tag + "]");
        }
        switch (tag) {
        case 1: return new ASN(UNIVERSAL, tag, "BOOLEAN");
        case 12: return new ASN(UNIVERSAL, tag, "UTF8String");
        case 22: return new ASN(UNIVERSAL, tag, "IA5String");
        case 23: return new ASN(UNIVERSAL, tag, "UTCTime");
        case 24: return new ASN(UNIVERSAL, tag, "GeneralizedTime");
        default: return new ASN(UNIVERSAL, tag, "UNIVERSAL " + tag);
        }
    }
}
