// Stand-in for IAIK-CMS iaik.cms.SubjectKeyID: the subject key identifier of a certificate as
// recipient identifier (RFC 5652 §6.2.1, RFC 5280 §4.2.1.2).
package iaik.cms;

import iaik.x509.X509Certificate;

import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.util.encoders.Hex;

public class SubjectKeyID extends CertificateIdentifier {

    private final byte[] keyIdentifier;

    SubjectKeyID(byte[] keyIdentifier) {
        this.keyIdentifier = keyIdentifier;
    }

    /** The key identifier of the certificate's SubjectKeyIdentifier extension, null if it has none. */
    static byte[] of(X509Certificate certificate) {
        byte[] extension = certificate.getExtensionValue("2.5.29.14");
        return extension == null ? null
                : ASN1OctetString.getInstance(ASN1OctetString.getInstance(extension).getOctets()).getOctets();
    }

    public byte[] getKeyIdentifier() {
        return keyIdentifier;
    }

    @Override
    ASN1Encodable toBC() {
        return new DEROctetString(keyIdentifier);
    }

    @Override
    boolean identifies(X509Certificate certificate) {
        return Arrays.equals(keyIdentifier, of(certificate));
    }

    @Override
    public String toString() {
        return "SubjectKeyID: " + Hex.toHexString(keyIdentifier);
    }
}
