// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.objects.PrivateKey (CKO_PRIVATE_KEY).
package iaik.pkcs.pkcs11.objects;

public class PrivateKey extends Key {

    protected final ByteArrayAttribute subject = new ByteArrayAttribute(Attribute.SUBJECT);
    protected final BooleanAttribute sensitive = new BooleanAttribute(Attribute.SENSITIVE);
    protected final BooleanAttribute decrypt = new BooleanAttribute(Attribute.DECRYPT);
    protected final BooleanAttribute sign = new BooleanAttribute(Attribute.SIGN);
    protected final BooleanAttribute signRecover = new BooleanAttribute(Attribute.SIGN_RECOVER);
    protected final BooleanAttribute unwrap = new BooleanAttribute(Attribute.UNWRAP);
    protected final BooleanAttribute extractable = new BooleanAttribute(Attribute.EXTRACTABLE);
    protected final BooleanAttribute neverExtractable = new BooleanAttribute(Attribute.NEVER_EXTRACTABLE);

    protected PrivateKey() {
        objectClass.setLongValue(3L); // CKO_PRIVATE_KEY
        putAttribute(subject);
        putAttribute(sensitive);
        putAttribute(decrypt);
        putAttribute(sign);
        putAttribute(signRecover);
        putAttribute(unwrap);
        putAttribute(extractable);
        putAttribute(neverExtractable);
    }

    public ByteArrayAttribute getSubject() {
        return subject;
    }

    public BooleanAttribute getSensitive() {
        return sensitive;
    }

    public BooleanAttribute getDecrypt() {
        return decrypt;
    }

    public BooleanAttribute getSign() {
        return sign;
    }

    public BooleanAttribute getSignRecover() {
        return signRecover;
    }

    public BooleanAttribute getUnwrap() {
        return unwrap;
    }

    public BooleanAttribute getExtractable() {
        return extractable;
    }

    public BooleanAttribute getNeverExtractable() {
        return neverExtractable;
    }
}
