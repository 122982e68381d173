// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate
// (CKC_X_509).
package iaik.pkcs.pkcs11.objects;

public class X509PublicKeyCertificate extends Certificate {

    protected final ByteArrayAttribute subject = new ByteArrayAttribute(Attribute.SUBJECT);
    protected final ByteArrayAttribute id = new ByteArrayAttribute(Attribute.ID);
    protected final ByteArrayAttribute issuer = new ByteArrayAttribute(Attribute.ISSUER);
    protected final ByteArrayAttribute serialNumber = new ByteArrayAttribute(Attribute.SERIAL_NUMBER);
    protected final ByteArrayAttribute value = new ByteArrayAttribute(Attribute.VALUE);

    public X509PublicKeyCertificate() {
        certificateType.setLongValue(0L); // CKC_X_509
        putAttribute(subject);
        putAttribute(id);
        putAttribute(issuer);
        putAttribute(serialNumber);
        putAttribute(value);
    }

    public ByteArrayAttribute getSubject() {
        return subject;
    }

    public ByteArrayAttribute getId() {
        return id;
    }

    public ByteArrayAttribute getIssuer() {
        return issuer;
    }

    public ByteArrayAttribute getSerialNumber() {
        return serialNumber;
    }

    public ByteArrayAttribute getValue() {
        return value;
    }
}
