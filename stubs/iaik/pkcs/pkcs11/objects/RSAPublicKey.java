// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.objects.RSAPublicKey (CKK_RSA).
package iaik.pkcs.pkcs11.objects;

public class RSAPublicKey extends PublicKey {

    protected final ByteArrayAttribute modulus = new ByteArrayAttribute(Attribute.MODULUS);
    protected final ByteArrayAttribute publicExponent = new ByteArrayAttribute(Attribute.PUBLIC_EXPONENT);
    protected final LongAttribute modulusBits = new LongAttribute(Attribute.MODULUS_BITS);

    public RSAPublicKey() {
        keyType.setLongValue(0L); // CKK_RSA
        putAttribute(modulus);
        putAttribute(publicExponent);
        putAttribute(modulusBits);
    }

    public ByteArrayAttribute getModulus() {
        return modulus;
    }

    public ByteArrayAttribute getPublicExponent() {
        return publicExponent;
    }

    public LongAttribute getModulusBits() {
        return modulusBits;
    }
}
