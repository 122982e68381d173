// Stand-in for IAIK-CMS iaik.cms.RecipientInfo: one recipient of a CMS EnvelopedData or
// AuthenticatedData (RFC 5652 §6.2); parsing handles key transport and password recipients.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

public abstract class RecipientInfo {

    /** RecipientInfo type codes of IAIK (getRecipientInfos(int)). */
    static final int KEY_TRANSPORT = 0;
    static final int PASSWORD = 3;

    final int type;
    /** The recipient's certificate identifier; null for a password recipient. */
    CertificateIdentifier rid;
    AlgorithmID keyEncryptionAlgorithm;
    byte[] encryptedKey;

    RecipientInfo(int type) {
        this.type = type;
    }

    public static RecipientInfo parseRecipientInfo(ASN1Object obj) throws CMSParsingException {
        try {
            return parse(org.bouncycastle.asn1.cms.RecipientInfo.getInstance(Asn1Bridge.toBC(obj)));
        } catch (IllegalArgumentException e) {
            throw new CMSParsingException(e.getMessage());
        }
    }

    static RecipientInfo parse(org.bouncycastle.asn1.cms.RecipientInfo recipientInfo) throws CMSParsingException {
        if (recipientInfo.getInfo() instanceof org.bouncycastle.asn1.cms.PasswordRecipientInfo) {
            return new PasswordRecipientInfo((org.bouncycastle.asn1.cms.PasswordRecipientInfo) recipientInfo.getInfo());
        }
        if (recipientInfo.isTagged()) {
            throw new CMSParsingException("Only key transport and password recipient infos are supported");
        }
        return new KeyTransRecipientInfo(org.bouncycastle.asn1.cms.KeyTransRecipientInfo.getInstance(recipientInfo.getInfo()));
    }

    /** Encrypts the key for this recipient and returns the encoding. */
    abstract org.bouncycastle.asn1.cms.RecipientInfo toBC(SecretKey key) throws GeneralSecurityException;

    public CertificateIdentifier isRecipientInfoFor(X509Certificate certificate) {
        return rid != null && rid.identifies(certificate) ? rid : null;
    }

    public byte[] getEncryptedKey(KeyIdentifier recipientIdentifier) throws CMSException {
        if (rid == null || !rid.equals(recipientIdentifier)) {
            throw new CMSException("No recipient with key identifier " + recipientIdentifier);
        }
        return encryptedKey;
    }

    public AlgorithmID getKeyEncryptionAlgorithm() {
        return keyEncryptionAlgorithm;
    }

    public KeyIdentifier[] getRecipientIdentifiers() {
        return rid == null ? new KeyIdentifier[0] : new KeyIdentifier[] { rid };
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + (rid == null ? "" : rid + ", ") + "keyEncryptionAlgorithm: "
                + keyEncryptionAlgorithm;
    }
}
