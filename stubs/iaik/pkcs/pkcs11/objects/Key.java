// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.objects.Key, the attributes
// common to keys.
package iaik.pkcs.pkcs11.objects;

public class Key extends Storage {

    protected final LongAttribute keyType = new LongAttribute(Attribute.KEY_TYPE);
    protected final ByteArrayAttribute id = new ByteArrayAttribute(Attribute.ID);
    protected final BooleanAttribute derive = new BooleanAttribute(Attribute.DERIVE);

    protected Key() {
        putAttribute(keyType);
        putAttribute(id);
        putAttribute(derive);
    }

    public LongAttribute getKeyType() {
        return keyType;
    }

    public ByteArrayAttribute getId() {
        return id;
    }

    public BooleanAttribute getDerive() {
        return derive;
    }
}
