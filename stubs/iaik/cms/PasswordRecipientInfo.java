// Stand-in for IAIK-CMS iaik.cms.PasswordRecipientInfo: password recipient (RFC 5652 §6.2.4,
// RFC 3211); the KEK is derived by the given SecurityProvider when constructed, the key wrapped by
// it when encoded.
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

import org.bouncycastle.asn1.DEROctetString;

public class PasswordRecipientInfo extends RecipientInfo {

    private final AlgorithmID keyDerivationAlgorithm;
    private final AlgorithmParameters keyEncryptionParams;
    private final SecurityProvider provider;
    private final Key keyEncryptionKey;

    public PasswordRecipientInfo(char[] password, AlgorithmID keyDerivationAlgorithm,
            AlgorithmParameterSpec keyDerivationParamSpec, AlgorithmID keyEncryptionAlgorithm,
            AlgorithmParameters keyEncryptionParams, SecurityProvider provider)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        super(PASSWORD);
        this.keyDerivationAlgorithm = keyDerivationAlgorithm;
        this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
        this.keyEncryptionParams = keyEncryptionParams;
        this.provider = provider;
        keyEncryptionKey = provider.deriveKey(password, keyDerivationAlgorithm, keyDerivationParamSpec);
    }

    /** A parsed password recipient: key encryption algorithm and encrypted key only. */
    PasswordRecipientInfo(org.bouncycastle.asn1.cms.PasswordRecipientInfo info) throws CMSParsingException {
        super(PASSWORD);
        keyDerivationAlgorithm = null;
        keyEncryptionAlgorithm = Asn1Bridge.toAlgorithmID(info.getKeyEncryptionAlgorithm());
        encryptedKey = info.getEncryptedKey().getOctets();
        keyEncryptionParams = null;
        provider = null;
        keyEncryptionKey = null;
    }

    /** Wraps the key; the wrap may set parameters (IV) on keyEncryptionAlgorithm, so it is encoded after. */
    @Override
    org.bouncycastle.asn1.cms.RecipientInfo toBC(SecretKey key) throws GeneralSecurityException {
        encryptedKey = provider.wrapKey(key, keyEncryptionAlgorithm, keyEncryptionKey, keyEncryptionParams);
        return new org.bouncycastle.asn1.cms.RecipientInfo(new org.bouncycastle.asn1.cms.PasswordRecipientInfo(
                Asn1Bridge.toBC(keyDerivationAlgorithm), Asn1Bridge.toBC(keyEncryptionAlgorithm),
                new DEROctetString(encryptedKey)));
    }
}
