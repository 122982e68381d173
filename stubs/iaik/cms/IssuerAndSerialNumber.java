// Stand-in for IAIK-CMS iaik.cms.IssuerAndSerialNumber: issuer name and serial number of a
// certificate (RFC 5652 §10.2.4).
package iaik.cms;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x500.X500Name;

public class IssuerAndSerialNumber extends CertificateIdentifier {

    private final Name issuer;
    private final BigInteger serialNumber;

    public IssuerAndSerialNumber(X509Certificate certificate) {
        issuer = (Name) certificate.getIssuerDN();
        serialNumber = certificate.getSerialNumber();
    }

    IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber value) throws CMSParsingException {
        try {
            issuer = new Name(Asn1Bridge.der(value.getName()));
        } catch (CodingException e) {
            throw new CMSParsingException(e.getMessage());
        }
        serialNumber = value.getSerialNumber().getValue();
    }

    public Name getIssuer() {
        return issuer;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public boolean isIssuerOf(X509Certificate certificate) {
        return serialNumber.equals(certificate.getSerialNumber())
                && Arrays.equals(issuer.getEncoded(), ((Name) certificate.getIssuerDN()).getEncoded());
    }

    @Override
    ASN1Encodable toBC() {
        return new org.bouncycastle.asn1.cms.IssuerAndSerialNumber(X500Name.getInstance(issuer.getEncoded()), serialNumber);
    }

    @Override
    boolean identifies(X509Certificate certificate) {
        return isIssuerOf(certificate);
    }

    @Override
    public String toString() {
        return "IssuerAndSerialNumber: " + issuer.getName() + ", " + serialNumber;
    }
}
