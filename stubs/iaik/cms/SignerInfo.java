// Stand-in for IAIK-CMS iaik.cms.SignerInfo: CMS SignerInfo (RFC 5652 §5.3) with signed attributes
// and a signature value computed outside (no signing here).
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;

import java.security.PrivateKey;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.SignerIdentifier;

public class SignerInfo {

    private final CertificateIdentifier signerIdentifier;
    private final AlgorithmID digestAlgorithm;
    private final AlgorithmID signatureAlgorithm;
    private Attribute[] signedAttributes;
    private byte[] signatureValue;

    /** The key is not used: the signature value is set with setSignatureValue. */
    public SignerInfo(CertificateIdentifier signerIdentifier, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
            PrivateKey privateKey) {
        this.signerIdentifier = signerIdentifier;
        this.digestAlgorithm = digestAlgorithm;
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public void setSignedAttributes(Attribute[] signedAttributes) {
        this.signedAttributes = signedAttributes;
    }

    public void setSignatureValue(byte[] signatureValue) {
        this.signatureValue = signatureValue;
    }

    AlgorithmID getDigestAlgorithm() {
        return digestAlgorithm;
    }

    /** Signed attributes encoded as ASN.createSetOf(attributes, true), the bytes that were signed. */
    org.bouncycastle.asn1.cms.SignerInfo toBC() throws CMSException {
        ASN1Set attributes = null;
        if (signedAttributes != null) {
            try {
                attributes = ASN1Set.getInstance(Asn1Bridge.toBC(ASN.createSetOf(signedAttributes, true)));
            } catch (CodingException e) {
                throw new CMSException(e.getMessage());
            }
        }
        SignerIdentifier sid = signerIdentifier instanceof SubjectKeyID ? new SignerIdentifier((ASN1OctetString) signerIdentifier.toBC())
                : new SignerIdentifier((org.bouncycastle.asn1.cms.IssuerAndSerialNumber) signerIdentifier.toBC());
        return new org.bouncycastle.asn1.cms.SignerInfo(sid, Asn1Bridge.toBC(digestAlgorithm), attributes,
                Asn1Bridge.toBC(signatureAlgorithm), new DEROctetString(signatureValue), (ASN1Set) null);
    }
}
