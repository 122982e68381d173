// Stand-in for IAIK-JCE iaik.x509.X509Certificate: an X.509 certificate that is either parsed from
// DER or built field by field (v3, UTCTime validity) and completed with an externally computed
// signature. The java.security API is answered by the JDK's own certificate parsed from the DER;
// issuer and subject are Names holding the exact bytes of the certificate.
package iaik.x509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.SubjectKeyIdentifier;

public class X509Certificate extends java.security.cert.X509Certificate {

    private Date notBefore;
    private Date notAfter;
    private Name issuer;
    private Name subject;
    private BigInteger serialNumber;
    private final List<V3Extension> extensions = new ArrayList<>();
    private PublicKey publicKey;
    private AlgorithmID signatureAlgorithm;
    /** the complete certificate, once parsed or signed */
    private java.security.cert.X509Certificate cert;

    public X509Certificate() {
    }

    public X509Certificate(byte[] encoding) throws CertificateException {
        parse(encoding);
    }

    private void parse(byte[] encoding) throws CertificateException {
        cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoding));
        try {
            ASN1Object tbs = DerCoder.decode(cert.getTBSCertificate());
            int i = tbs.getComponentAt(0) instanceof CON_SPEC ? 1 : 0;
            issuer = new Name(DerCoder.encode(tbs.getComponentAt(i + 2)));
            subject = new Name(DerCoder.encode(tbs.getComponentAt(i + 4)));
        } catch (CodingException e) {
            throw new CertificateException("certificate names: " + e.getMessage(), e);
        }
    }

    public void setValidNotBefore(Date date) {
        notBefore = date;
    }

    public void setValidNotAfter(Date date) {
        notAfter = date;
    }

    public void setIssuerDN(Principal issuer) {
        this.issuer = (Name) issuer;
    }

    public void setSubjectDN(Principal subject) {
        this.subject = (Name) subject;
    }

    public void setSerialNumber(BigInteger serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void addExtension(V3Extension extension) throws X509ExtensionException {
        extensions.removeIf(e -> e.getObjectID().equals(extension.getObjectID()));
        extensions.add(extension);
    }

    public void setPublicKey(PublicKey publicKey) throws InvalidKeyException {
        if (publicKey.getEncoded() == null) {
            throw new InvalidKeyException("public key has no encoding");
        }
        this.publicKey = publicKey;
    }

    public void setSignatureAlgorithm(AlgorithmID signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    /** The DER TBSCertificate: of the parsed/signed certificate, else built from the fields set. */
    @Override
    public byte[] getTBSCertificate() throws CertificateEncodingException {
        if (cert != null) {
            return cert.getTBSCertificate();
        }
        try {
            V3TBSCertificateGenerator gen = new V3TBSCertificateGenerator();
            gen.setSerialNumber(new ASN1Integer(serialNumber));
            gen.setSignature(AlgorithmIdentifier.getInstance(DerCoder.encode(signatureAlgorithm.toASN1Object())));
            gen.setIssuer(X500Name.getInstance(issuer.getEncoded()));
            gen.setStartDate(new Time(notBefore));
            gen.setEndDate(new Time(notAfter));
            gen.setSubject(X500Name.getInstance(subject.getEncoded()));
            gen.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));
            if (!extensions.isEmpty()) {
                Extension[] exts = new Extension[extensions.size()];
                for (int i = 0; i < exts.length; i++) {
                    V3Extension e = extensions.get(i);
                    // Every extension is written non-critical in this stub, while IAIK-JCE writes
                    // each extension's own critical flag.
                    exts[i] = new Extension(new ASN1ObjectIdentifier(e.getObjectID().getID()), false,
                            DerCoder.encode(e.toASN1Object()));
                }
                gen.setExtensions(new Extensions(exts));
            }
            return gen.generateTBSCertificate().getEncoded(ASN1Encoding.DER);
        } catch (IOException | RuntimeException | X509ExtensionException e) {
            throw new CertificateEncodingException("TBSCertificate: " + e.getMessage(), e);
        }
    }

    /** Completes the built certificate with a signature computed over getTBSCertificate(). */
    public void setSignature(byte[] signature) throws CertificateException {
        SEQUENCE c = new SEQUENCE();
        try {
            c.addComponent(DerCoder.decode(getTBSCertificate()));
        } catch (CodingException e) {
            throw new CertificateException(e.getMessage(), e);
        }
        c.addComponent(signatureAlgorithm.toASN1Object());
        c.addComponent(new BIT_STRING(signature));
        parse(DerCoder.encode(c));
    }

    /** The typed extension (BasicConstraints, SubjectKeyIdentifier) or null. */
    public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
        byte[] value = cert.getExtensionValue(oid.getID());
        if (value == null) {
            return null;
        }
        try {
            ASN1Object extnValue = DerCoder.decode(((OCTET_STRING) DerCoder.decode(value)).getWholeValue());
            if (oid.equals(BasicConstraints.oid)) {
                BasicConstraints bc = new BasicConstraints();
                bc.init(extnValue);
                return bc;
            }
            if (oid.equals(SubjectKeyIdentifier.oid)) {
                SubjectKeyIdentifier ski = new SubjectKeyIdentifier();
                ski.init(extnValue);
                return ski;
            }
            // Any other extension present gives null in this stub, while IAIK-JCE returns a typed
            // or unknown-extension object for it.
            return null;
        } catch (IOException | CodingException | X509ExtensionException | ClassCastException e) {
            throw new X509ExtensionInitException("extension " + oid.getID() + ": " + e.getMessage());
        }
    }

    /** MD5 over the DER encoding. */
    public byte[] getFingerprint() {
        try {
            return MessageDigest.getInstance("MD5").digest(getEncoded());
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Principal getIssuerDN() {
        return issuer;
    }

    @Override
    public Principal getSubjectDN() {
        return subject;
    }

    @Override
    public X500Principal getIssuerX500Principal() {
        return cert.getIssuerX500Principal();
    }

    @Override
    public X500Principal getSubjectX500Principal() {
        return cert.getSubjectX500Principal();
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        return cert.getEncoded();
    }

    @Override
    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }

    @Override
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity();
    }

    @Override
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity(date);
    }

    @Override
    public int getVersion() {
        return cert.getVersion();
    }

    @Override
    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    @Override
    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    @Override
    public byte[] getSignature() {
        return cert.getSignature();
    }

    @Override
    public String getSigAlgName() {
        return cert.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return cert.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return cert.getSigAlgParams();
    }

    @Override
    public boolean[] getIssuerUniqueID() {
        return cert.getIssuerUniqueID();
    }

    @Override
    public boolean[] getSubjectUniqueID() {
        return cert.getSubjectUniqueID();
    }

    @Override
    public boolean[] getKeyUsage() {
        return cert.getKeyUsage();
    }

    @Override
    public int getBasicConstraints() {
        return cert.getBasicConstraints();
    }

    @Override
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        cert.verify(key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        cert.verify(key, sigProvider);
    }

    @Override
    public PublicKey getPublicKey() {
        return cert.getPublicKey();
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return cert.hasUnsupportedCriticalExtension();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        return cert.getCriticalExtensionOIDs();
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        return cert.getNonCriticalExtensionOIDs();
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        return cert.getExtensionValue(oid);
    }

    @Override
    public String toString() {
        return cert != null ? cert.toString() : "unsigned certificate for " + subject;
    }
}
