// Stand-in for IAIK-CMS iaik.cms.EnvelopedData: CMS EnvelopedData (RFC 5652 §6), created with a
// random content-encryption key (CBC, random IV) or parsed for decryption.
package iaik.cms;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class EnvelopedData implements Content {

    /** Key length in bytes per content-encryption algorithm OID. */
    private static final Map<String, Integer> KEY_LENGTHS = Map.of(
            "2.16.840.1.101.3.4.1.2", 16,
            "2.16.840.1.101.3.4.1.22", 24,
            "2.16.840.1.101.3.4.1.42", 32,
            "1.2.840.113549.3.7", 24);

    private RecipientInfo[] recipientInfos;
    private ObjectID contentType;
    private byte[] content;
    private AlgorithmID contentEncryptionAlgorithm;
    private SecurityProvider provider;
    private SecretKey contentEncryptionKey;
    private EncryptedContentInfo encryptedContentInfo;

    /** keyLength: only the fixed-length AES and DESede ciphers are in use, so it is not consulted. */
    public EnvelopedData(ObjectID contentType, byte[] content, AlgorithmID contentEncryptionAlgorithm, int keyLength,
            SecurityProvider provider) throws NoSuchAlgorithmException {
        Integer length = KEY_LENGTHS.get(contentEncryptionAlgorithm.getAlgorithm().getID());
        if (length == null) {
            throw new NoSuchAlgorithmException("No content encryption with " + contentEncryptionAlgorithm);
        }
        byte[] key = new byte[length];
        provider.getSecureRandom().nextBytes(key);
        String transformation = SecurityProvider.TRANSFORMATIONS.get(contentEncryptionAlgorithm.getAlgorithm().getID());
        this.contentEncryptionKey = new SecretKeySpec(key, transformation.substring(0, transformation.indexOf('/')));
        this.contentType = contentType;
        this.content = content;
        this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
        this.provider = provider;
    }

    EnvelopedData(org.bouncycastle.asn1.cms.EnvelopedData envelopedData) throws CMSParsingException {
        recipientInfos = new RecipientInfo[envelopedData.getRecipientInfos().size()];
        for (int i = 0; i < recipientInfos.length; i++) {
            recipientInfos[i] = RecipientInfo.parse(
                    org.bouncycastle.asn1.cms.RecipientInfo.getInstance(envelopedData.getRecipientInfos().getObjectAt(i)));
        }
        encryptedContentInfo = new EncryptedContentInfo(envelopedData.getEncryptedContentInfo());
    }

    public void setRecipientInfos(RecipientInfo[] recipientInfos) {
        this.recipientInfos = recipientInfos;
    }

    /** The recipient infos of the type (0: key transport). */
    public RecipientInfo[] getRecipientInfos(int type) {
        List<RecipientInfo> result = new ArrayList<>();
        for (RecipientInfo ri : recipientInfos) {
            if (ri.type == type) {
                result.add(ri);
            }
        }
        return result.toArray(new RecipientInfo[0]);
    }

    public RecipientInfo[] getRecipientInfos() {
        return recipientInfos;
    }

    public RecipientInfo getRecipientInfo(X509Certificate certificate) {
        for (RecipientInfo ri : recipientInfos) {
            if (ri.isRecipientInfoFor(certificate) != null) {
                return ri;
            }
        }
        return null;
    }

    public EncryptedContentInfo getEncryptedContentInfo() {
        return encryptedContentInfo;
    }

    /** Encrypts the content with the content-encryption key and that key for every recipient. */
    ASN1Encodable toBC() throws GeneralSecurityException {
        Cipher cipher = provider.getCipher(contentEncryptionAlgorithm, Cipher.ENCRYPT_MODE, contentEncryptionKey, null);
        byte[] encrypted = cipher.doFinal(content);
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(
                new ASN1ObjectIdentifier(contentEncryptionAlgorithm.getAlgorithm().getID()), new DEROctetString(cipher.getIV()));
        ASN1EncodableVector recipients = new ASN1EncodableVector();
        for (RecipientInfo ri : recipientInfos) {
            recipients.add(ri.toBC(contentEncryptionKey));
        }
        return new org.bouncycastle.asn1.cms.EnvelopedData(null, new DERSet(recipients),
                new org.bouncycastle.asn1.cms.EncryptedContentInfo(new ASN1ObjectIdentifier(contentType.getID()), algorithm,
                        new DEROctetString(encrypted)), (org.bouncycastle.asn1.ASN1Set) null);
    }

    @Override
    public String toString() {
        return "EnvelopedData: " + recipientInfos.length + " recipient(s), content encryption: "
                + (encryptedContentInfo != null ? encryptedContentInfo.getContentEncryptionAlgorithm() : contentEncryptionAlgorithm)
                + "\n";
    }
}
