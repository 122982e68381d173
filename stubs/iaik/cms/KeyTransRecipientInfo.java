// Stand-in for IAIK-CMS iaik.cms.KeyTransRecipientInfo: key transport recipient (RFC 5652 §6.2.1);
// the key is encrypted through the global SecurityProvider's getCipher when encoded.
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.security.GeneralSecurityException;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.RecipientIdentifier;

public class KeyTransRecipientInfo extends RecipientInfo {

    private PublicKey publicKey;

    public KeyTransRecipientInfo(X509Certificate certificate, AlgorithmID keyEncryptionAlgorithm) {
        this(certificate, 0, keyEncryptionAlgorithm);
    }

    /** ridType 0: IssuerAndSerialNumber, 1: SubjectKeyID. */
    public KeyTransRecipientInfo(X509Certificate certificate, int ridType, AlgorithmID keyEncryptionAlgorithm) {
        super(KEY_TRANSPORT);
        rid = ridType == 1 ? new SubjectKeyID(SubjectKeyID.of(certificate)) : new IssuerAndSerialNumber(certificate);
        this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
        publicKey = certificate.getPublicKey();
    }

    KeyTransRecipientInfo(org.bouncycastle.asn1.cms.KeyTransRecipientInfo info) throws CMSParsingException {
        super(KEY_TRANSPORT);
        RecipientIdentifier id = info.getRecipientIdentifier();
        rid = id.isTagged() ? new SubjectKeyID(((ASN1OctetString) id.getId()).getOctets())
                : new IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(id.getId()));
        keyEncryptionAlgorithm = Asn1Bridge.toAlgorithmID(info.getKeyEncryptionAlgorithm());
        encryptedKey = info.getEncryptedKey().getOctets();
    }

    public byte[] getEncryptedKey() {
        return encryptedKey;
    }

    @Override
    org.bouncycastle.asn1.cms.RecipientInfo toBC(SecretKey key) throws GeneralSecurityException {
        Cipher cipher = SecurityProvider.getSecurityProvider().getCipher(keyEncryptionAlgorithm, Cipher.ENCRYPT_MODE,
                publicKey, null);
        encryptedKey = cipher.doFinal(key.getEncoded());
        RecipientIdentifier id = rid instanceof SubjectKeyID ? new RecipientIdentifier((ASN1OctetString) rid.toBC())
                : new RecipientIdentifier((org.bouncycastle.asn1.cms.IssuerAndSerialNumber) rid.toBC());
        return new org.bouncycastle.asn1.cms.RecipientInfo(new org.bouncycastle.asn1.cms.KeyTransRecipientInfo(id,
                Asn1Bridge.toBC(keyEncryptionAlgorithm), new DEROctetString(encryptedKey)));
    }
}
