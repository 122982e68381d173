// Stand-in for IAIK-CMS iaik.cms.CertificateIdentifier: a reference to a certificate
// (IssuerAndSerialNumber or SubjectKeyID, RFC 5652 §10.2.4, §6.2.1).
package iaik.cms;

import iaik.x509.X509Certificate;

import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;

public abstract class CertificateIdentifier implements KeyIdentifier {

    /** The BouncyCastle value: an IssuerAndSerialNumber or the key identifier OCTET STRING. */
    abstract ASN1Encodable toBC();

    /** Whether this identifies the certificate. */
    abstract boolean identifies(X509Certificate certificate);

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CertificateIdentifier
                && Arrays.equals(Asn1Bridge.der(toBC()), Asn1Bridge.der(((CertificateIdentifier) obj).toBC()));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(Asn1Bridge.der(toBC()));
    }
}
