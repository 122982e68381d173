// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.objects.Storage, the attributes
// common to storage objects.
package iaik.pkcs.pkcs11.objects;

public class Storage extends Object {

    protected final BooleanAttribute token = new BooleanAttribute(Attribute.TOKEN);
    protected final BooleanAttribute private_ = new BooleanAttribute(Attribute.PRIVATE);
    protected final CharArrayAttribute label = new CharArrayAttribute(Attribute.LABEL);

    protected Storage() {
        putAttribute(token);
        putAttribute(private_);
        putAttribute(label);
    }

    public BooleanAttribute getToken() {
        return token;
    }

    public BooleanAttribute getPrivate() {
        return private_;
    }

    public CharArrayAttribute getLabel() {
        return label;
    }
}
