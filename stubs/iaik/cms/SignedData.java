// Stand-in for IAIK-CMS iaik.cms.SignedData: CMS SignedData (RFC 5652 §5) with encapsulated id-data
// content, certificates and signer infos whose signatures are preset; parsed for its certificates.
package iaik.cms;

import iaik.x509.X509Certificate;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;

public class SignedData implements Content {

    /** Mode: the content is carried in the SignedData. */
    public static final int IMPLICIT = 1;

    private byte[] content;
    private Certificate[] certificates;
    private final List<SignerInfo> signerInfos = new ArrayList<>();

    /** mode: only IMPLICIT is in use, the content is always encapsulated. */
    public SignedData(byte[] content, int mode) {
        this.content = content;
    }

    SignedData(org.bouncycastle.asn1.cms.SignedData signedData) throws CMSParsingException {
        List<Certificate> certs = new ArrayList<>();
        if (signedData.getCertificates() != null) {
            for (ASN1Encodable cert : signedData.getCertificates()) {
                if (cert instanceof ASN1Sequence) {
                    try {
                        certs.add(new X509Certificate(Asn1Bridge.der(cert)));
                    } catch (CertificateException e) {
                        throw new CMSParsingException(e.getMessage());
                    }
                }
            }
        }
        certificates = certs.toArray(new Certificate[0]);
    }

    public void setCertificates(Certificate[] certificates) {
        this.certificates = certificates;
    }

    public Certificate[] getCertificates() {
        return certificates;
    }

    /**
     * Only stores the signer info; nothing is digested or signed here, unlike IAIK-CMS, which
     * computes the signature when the SignedData is encoded.
     */
    public void addSignerInfo(SignerInfo signerInfo) throws NoSuchAlgorithmException {
        signerInfos.add(signerInfo);
    }

    ASN1Encodable toBC() throws CMSException {
        ASN1EncodableVector digestAlgorithms = new ASN1EncodableVector();
        ASN1EncodableVector infos = new ASN1EncodableVector();
        for (SignerInfo signerInfo : signerInfos) {
            digestAlgorithms.add(Asn1Bridge.toBC(signerInfo.getDigestAlgorithm()));
            infos.add(signerInfo.toBC());
        }
        ASN1EncodableVector certs = new ASN1EncodableVector();
        try {
            for (Certificate cert : certificates) {
                certs.add(org.bouncycastle.asn1.x509.Certificate.getInstance(cert.getEncoded()));
            }
        } catch (CertificateException e) {
            throw new CMSException(e.getMessage());
        }
        return new org.bouncycastle.asn1.cms.SignedData(new DERSet(digestAlgorithms),
                new org.bouncycastle.asn1.cms.ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(content)),
                new DERSet(certs), null, new DERSet(infos));
    }
}
