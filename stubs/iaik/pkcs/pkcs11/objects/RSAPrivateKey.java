// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.objects.RSAPrivateKey (CKK_RSA).
package iaik.pkcs.pkcs11.objects;

public class RSAPrivateKey extends PrivateKey {

    protected final ByteArrayAttribute modulus = new ByteArrayAttribute(Attribute.MODULUS);

    /**
     * Holds only CKA_MODULUS; IAIK's RSAPrivateKey also carries the exponents and primes.
     */
    public RSAPrivateKey() {
        keyType.setLongValue(0L); // CKK_RSA
        putAttribute(modulus);
    }

    public ByteArrayAttribute getModulus() {
        return modulus;
    }
}
