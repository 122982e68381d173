// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.objects.Certificate
// (CKO_CERTIFICATE of any certificate type).
package iaik.pkcs.pkcs11.objects;

public class Certificate extends Storage {

    protected final LongAttribute certificateType = new LongAttribute(Attribute.CERTIFICATE_TYPE);

    public Certificate() {
        objectClass.setLongValue(1L); // CKO_CERTIFICATE
        putAttribute(certificateType);
    }
}
