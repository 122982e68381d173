// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.objects.PublicKey (CKO_PUBLIC_KEY).
package iaik.pkcs.pkcs11.objects;

public class PublicKey extends Key {

    protected final ByteArrayAttribute subject = new ByteArrayAttribute(Attribute.SUBJECT);
    protected final BooleanAttribute encrypt = new BooleanAttribute(Attribute.ENCRYPT);
    protected final BooleanAttribute verify = new BooleanAttribute(Attribute.VERIFY);
    protected final BooleanAttribute verifyRecover = new BooleanAttribute(Attribute.VERIFY_RECOVER);
    protected final BooleanAttribute wrap = new BooleanAttribute(Attribute.WRAP);

    protected PublicKey() {
        objectClass.setLongValue(2L); // CKO_PUBLIC_KEY
        putAttribute(subject);
        putAttribute(encrypt);
        putAttribute(verify);
        putAttribute(verifyRecover);
        putAttribute(wrap);
    }

    public ByteArrayAttribute getSubject() {
        return subject;
    }

    public BooleanAttribute getEncrypt() {
        return encrypt;
    }

    public BooleanAttribute getVerify() {
        return verify;
    }

    public BooleanAttribute getVerifyRecover() {
        return verifyRecover;
    }

    public BooleanAttribute getWrap() {
        return wrap;
    }
}
