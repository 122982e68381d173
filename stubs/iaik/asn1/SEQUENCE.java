// Stand-in for IAIK-JCE iaik.asn1.SEQUENCE: constructed ASN.1 SEQUENCE with components in order.
package iaik.asn1;

public class SEQUENCE extends ASN1Object {

    public SEQUENCE() {
        super(ASN.SEQUENCE, true);
    }

    public void addComponent(ASN1Object component) {
        components.add(component);
        original = null;
    }

    public void addComponent(ASN1Object component, int index) {
        components.add(index, component);
        original = null;
    }
}
