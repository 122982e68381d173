// Stand-in for IAIK-JCE iaik.pkcs.pkcs5.PBKDF2ParameterSpec: PBKDF2-params of RFC 8018 (salt,
// iteration count, derived key length in bytes, PRF; the PRF defaults to hmacWithSHA1).
package iaik.pkcs.pkcs5;

import java.security.spec.AlgorithmParameterSpec;

import iaik.asn1.structures.AlgorithmID;

public class PBKDF2ParameterSpec implements AlgorithmParameterSpec {

    private final byte[] salt;
    private final int iterationCount;
    private final int derivedKeyLength;
    private AlgorithmID prf = AlgorithmID.hMAC_SHA1_;

    public PBKDF2ParameterSpec(byte[] salt, int iterationCount, int derivedKeyLength) {
        this.salt = salt.clone();
        this.iterationCount = iterationCount;
        this.derivedKeyLength = derivedKeyLength;
    }

    public void setPrf(AlgorithmID prf) {
        this.prf = prf;
    }

    public byte[] getSalt() {
        return salt.clone();
    }

    public int getIterationCount() {
        return iterationCount;
    }

    /** in bytes */
    public int getDerivedKeyLength() {
        return derivedKeyLength;
    }

    public AlgorithmID getPrf() {
        return prf;
    }
}
