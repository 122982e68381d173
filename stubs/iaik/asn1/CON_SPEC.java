// Stand-in for IAIK-JCE iaik.asn1.CON_SPEC: context-specific tagged object. A parsed primitive one
// gives its raw content octets as value; a constructed one gives its (first) inner object.
package iaik.asn1;

public class CON_SPEC extends ASN1Object {

    private boolean sort;

    CON_SPEC(int tag, boolean constructed) {
        super(ASN.forTag(ASN.CONTEXT_SPECIFIC, tag), constructed);
    }

    /** [tag] around {@code obj}: EXPLICIT wraps it, IMPLICIT replaces its tag. */
    public CON_SPEC(int tag, ASN1Object obj, boolean implicit) {
        this(tag, !implicit || obj.constructed);
        if (!implicit) {
            components.add(obj);
        } else if (obj.constructed) {
            components.addAll(obj.components);
            sort = obj.sortComponents();
        } else {
            contents = obj.contents;
        }
    }

    @Override
    boolean sortComponents() {
        return sort;
    }

    @Override
    public Object getValue() {
        if (constructed) {
            return components.isEmpty() ? null : components.get(0);
        }
        return contents.clone();
    }
}
