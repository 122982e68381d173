// Stand-in for IAIK-CMS iaik.cms.SecurityProvider: the hook through which the CMS classes get their
// ciphers, derived and wrapped keys and randomness (JCE engines; subclasses override single steps).
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs5.PBKDF2KeyAndParameterSpec;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class SecurityProvider {

    static final String RSAES_OAEP = "1.2.840.113549.1.1.7";

    /** JCE transformation per algorithm OID of the key transport and content ciphers in use. */
    static final Map<String, String> TRANSFORMATIONS = Map.of(
            "1.2.840.113549.1.1.1", "RSA/ECB/PKCS1Padding",
            RSAES_OAEP, "RSA/ECB/OAEPPadding",
            "2.16.840.1.101.3.4.1.2", "AES/CBC/PKCS5Padding",
            "2.16.840.1.101.3.4.1.22", "AES/CBC/PKCS5Padding",
            "2.16.840.1.101.3.4.1.42", "AES/CBC/PKCS5Padding",
            "1.2.840.113549.3.7", "DESede/CBC/PKCS5Padding");

    private static SecurityProvider securityProvider = new SecurityProvider();

    private static final SecureRandom RANDOM = new SecureRandom();

    /** JCE provider the engines come from; null: the first provider that has them. */
    String providerName;

    public static void setSecurityProvider(SecurityProvider provider) {
        securityProvider = provider;
    }

    static SecurityProvider getSecurityProvider() {
        return securityProvider;
    }

    public SecureRandom getSecureRandom() {
        return RANDOM;
    }

    /** PBKDF2 (RFC 8018) with the PRF and parameters of the PBKDF2KeyAndParameterSpec. */
    public Key deriveKey(char[] password, AlgorithmID keyDerivationAlgorithm, AlgorithmParameterSpec keyDerivationParamSpec)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        if (!(keyDerivationParamSpec instanceof PBKDF2KeyAndParameterSpec)) {
            throw new NoSuchAlgorithmException("No key derivation for " + keyDerivationAlgorithm);
        }
        PBKDF2KeyAndParameterSpec spec = (PBKDF2KeyAndParameterSpec) keyDerivationParamSpec;
        String prf = spec.getPrf() == null ? "HmacSHA1" : spec.getPrf().getMacInstance().getAlgorithm();
        try {
            SecretKeyFactory factory = providerName == null ? SecretKeyFactory.getInstance("PBKDF2With" + prf)
                    : SecretKeyFactory.getInstance("PBKDF2With" + prf, providerName);
            return factory.generateSecret(new PBEKeySpec(password, spec.getSalt(), spec.getIterationCount(),
                    spec.getDerivedKeyLength() * 8));
        } catch (NoSuchProviderException e) {
            throw new NoSuchAlgorithmException(e);
        } catch (InvalidKeySpecException e) {
            throw new InvalidAlgorithmParameterException(e);
        }
    }

    /** Wraps the key with the cipher of the key encryption algorithm. */
    public byte[] wrapKey(SecretKey key, AlgorithmID keyEncryptionAlgorithm, Key keyEncryptionKey, AlgorithmParameters params)
            throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        return getCipher(keyEncryptionAlgorithm, Cipher.WRAP_MODE, keyEncryptionKey, params).wrap(key);
    }

    /**
     * The JCE cipher of the algorithm, initialised; rsaesOAEP without params takes the OAEP
     * parameters of the AlgorithmID.
     */
    public Cipher getCipher(AlgorithmID algorithmID, int opmode, Key key, AlgorithmParameters params)
            throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        String oid = algorithmID.getAlgorithm().getID();
        String transformation = TRANSFORMATIONS.get(oid);
        if (transformation == null) {
            throw new NoSuchAlgorithmException("No cipher for " + algorithmID);
        }
        if (params == null && RSAES_OAEP.equals(oid) && algorithmID.hasParameters()) {
            try {
                params = algorithmID.getAlgorithmParameters("OAEP");
            } catch (GeneralSecurityException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
        }
        Cipher cipher;
        try {
            cipher = providerName == null ? Cipher.getInstance(transformation) : Cipher.getInstance(transformation, providerName);
        } catch (NoSuchPaddingException | NoSuchProviderException e) {
            throw new NoSuchAlgorithmException(e);
        }
        if (params == null) {
            cipher.init(opmode, key, getSecureRandom());
        } else {
            cipher.init(opmode, key, params, getSecureRandom());
        }
        return cipher;
    }
}
