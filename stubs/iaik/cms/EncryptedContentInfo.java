// Stand-in for IAIK-CMS iaik.cms.EncryptedContentInfo: the encrypted content of an EnvelopedData
// (RFC 5652 §6.1); decrypted in CBC mode with the IV of the algorithm parameters.
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.asn1.ASN1OctetString;

public class EncryptedContentInfo {

    private final AlgorithmID contentEncryptionAlgorithm;
    private final byte[] iv;
    private final byte[] encryptedContent;
    private Cipher cipher;

    EncryptedContentInfo(org.bouncycastle.asn1.cms.EncryptedContentInfo info) throws CMSParsingException {
        contentEncryptionAlgorithm = Asn1Bridge.toAlgorithmID(info.getContentEncryptionAlgorithm());
        iv = ASN1OctetString.getInstance(info.getContentEncryptionAlgorithm().getParameters()).getOctets();
        encryptedContent = info.getEncryptedContent().getOctets();
    }

    public AlgorithmID getContentEncryptionAlgorithm() {
        return contentEncryptionAlgorithm;
    }

    public void setupCipher(Key key) throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        String transformation = SecurityProvider.TRANSFORMATIONS.get(contentEncryptionAlgorithm.getAlgorithm().getID());
        if (transformation == null) {
            throw new NoSuchAlgorithmException("No cipher for " + contentEncryptionAlgorithm);
        }
        AlgorithmParameters params = AlgorithmParameters.getInstance(transformation.substring(0, transformation.indexOf('/')));
        try {
            params.init(new IvParameterSpec(iv));
        } catch (GeneralSecurityException e) {
            throw new InvalidAlgorithmParameterException(e);
        }
        cipher = SecurityProvider.getSecurityProvider().getCipher(contentEncryptionAlgorithm, Cipher.DECRYPT_MODE, key, params);
    }

    public byte[] getContent() throws CMSException {
        try {
            return cipher.doFinal(encryptedContent);
        } catch (GeneralSecurityException e) {
            throw new CMSException("Content decryption failed: " + e.getMessage());
        }
    }
}
