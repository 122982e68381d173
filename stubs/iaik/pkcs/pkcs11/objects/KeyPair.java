// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.objects.KeyPair, the result of
// Session.generateKeyPair (the project ignores it, so it only holds the two generated key objects).
package iaik.pkcs.pkcs11.objects;

/**
 * Unlike IAIK's KeyPair, this stub has no getPublicKey or getPrivateKey.
 */
public class KeyPair {

    final PublicKey publicKey;
    final PrivateKey privateKey;

    public KeyPair(PublicKey publicKey, PrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }
}
