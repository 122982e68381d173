// Stand-in for IAIK-CMS iaik.cms.DigestInfo: PKCS#1 DigestInfo (RFC 8017 §9.2), the value a raw
// RSA PKCS#1 v1.5 signature covers.
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

public class DigestInfo {

    private final AlgorithmID digestAlgorithm;
    private final byte[] digest;

    public DigestInfo(AlgorithmID digestAlgorithm, byte[] digest) {
        this.digestAlgorithm = digestAlgorithm;
        this.digest = digest;
    }

    public byte[] toByteArray() {
        return Asn1Bridge.der(new org.bouncycastle.asn1.x509.DigestInfo(Asn1Bridge.toBC(digestAlgorithm), digest));
    }
}
