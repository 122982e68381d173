// Stand-in for IAIK-JCE iaik.pkcs.pkcs10.CertificateRequest: PKCS#10 request (RFC 2986) built from
// a public key, a subject Name and attributes, signed externally over getCertificateRequestInfo();
// or parsed from DER, keeping the original bytes.
package iaik.pkcs.pkcs10;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.pkcs.CertificationRequest;

import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;

public class CertificateRequest {

    private PublicKey publicKey;
    private Name subject;
    private final List<Attribute> attributes = new ArrayList<>();
    private AlgorithmID signatureAlgorithm;
    private byte[] signature;
    /** the request as parsed */
    private byte[] original;

    public CertificateRequest(PublicKey publicKey, Name subject) throws InvalidKeyException {
        if (publicKey.getEncoded() == null) {
            throw new InvalidKeyException("public key has no encoding");
        }
        this.publicKey = publicKey;
        this.subject = subject;
    }

    public CertificateRequest(byte[] encoding) throws PKCSParsingException {
        try {
            CertificationRequest.getInstance(DerCoder.encode(DerCoder.decode(encoding)));
        } catch (CodingException | RuntimeException e) {
            throw new PKCSParsingException("not a PKCS#10 request: " + e.getMessage());
        }
        original = encoding.clone();
    }

    /** Attributes are encoded in the order they were added. */
    public void addAttribute(Attribute attribute) {
        attributes.add(attribute);
    }

    /** DER CertificationRequestInfo: version 0, subject, key, [0] IMPLICIT attributes. */
    public byte[] getCertificateRequestInfo() throws PKCSException {
        try {
            SEQUENCE info = new SEQUENCE();
            info.addComponent(new INTEGER(0));
            info.addComponent(DerCoder.decode(subject.getEncoded()));
            info.addComponent(DerCoder.decode(publicKey.getEncoded()));
            SET attrs = new SET(false);
            for (Attribute a : attributes) {
                attrs.addComponent(a.toASN1Object());
            }
            info.addComponent(new CON_SPEC(0, attrs, true));
            return DerCoder.encode(info);
        } catch (CodingException e) {
            throw new PKCSException("CertificationRequestInfo: " + e.getMessage());
        }
    }

    public void setSignature(AlgorithmID signatureAlgorithm, byte[] signature) throws SignatureException {
        this.signatureAlgorithm = signatureAlgorithm;
        this.signature = signature.clone();
    }

    public byte[] toByteArray() {
        if (original != null) {
            return original.clone();
        }
        try {
            SEQUENCE req = new SEQUENCE();
            req.addComponent(DerCoder.decode(getCertificateRequestInfo()));
            req.addComponent(signatureAlgorithm.toASN1Object());
            req.addComponent(new BIT_STRING(signature));
            return DerCoder.encode(req);
        } catch (PKCSException | CodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** MD5 over the DER encoding. */
    public byte[] getFingerprint() {
        try {
            return MessageDigest.getInstance("MD5").digest(toByteArray());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
