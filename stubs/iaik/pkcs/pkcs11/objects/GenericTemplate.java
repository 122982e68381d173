// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.objects.GenericTemplate, a
// template that starts without any attribute.
package iaik.pkcs.pkcs11.objects;

public class GenericTemplate extends Object {

    public GenericTemplate() {
        attributeTable.clear();
    }

    public void addAttribute(Attribute attribute) {
        putAttribute(attribute);
    }
}
