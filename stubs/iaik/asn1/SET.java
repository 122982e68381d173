// Stand-in for IAIK-JCE iaik.asn1.SET: constructed ASN.1 SET; with sorting on, its components are
// encoded in DER SET OF order, else in the order they were added.
package iaik.asn1;

public class SET extends ASN1Object {

    private final boolean sort;

    public SET(boolean sortSETOF) {
        super(ASN.SET, true);
        this.sort = sortSETOF;
    }

    public void addComponent(ASN1Object component) {
        components.add(component);
        original = null;
    }

    @Override
    boolean sortComponents() {
        return sort;
    }
}
