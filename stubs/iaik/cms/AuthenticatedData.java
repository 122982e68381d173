// Stand-in for IAIK-CMS iaik.cms.AuthenticatedData: CMS AuthenticatedData (RFC 5652 §9) with a fresh
// random MAC key that is handed to every recipient when encoded.
package iaik.cms;

import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSAttributes;

public class AuthenticatedData implements Content {

    private final ObjectID contentType;
    private final byte[] content;
    private final AlgorithmID macAlgorithm;
    private final AlgorithmID digestAlgorithm;
    private final SecretKey macKey;
    private RecipientInfo[] recipientInfos;
    private Attribute[] authenticatedAttributes;

    /**
     * macKeyLength in bits; macParams are not used (HMAC); digestAlgorithm may be null when there are
     * no authenticated attributes; mode: only 1 (content included) is in use.
     */
    public AuthenticatedData(ObjectID contentType, byte[] content, AlgorithmID macAlgorithm, int macKeyLength,
            AlgorithmParameterSpec macParams, AlgorithmID digestAlgorithm, int mode) throws NoSuchAlgorithmException {
        this.contentType = contentType;
        this.content = content;
        this.macAlgorithm = macAlgorithm;
        this.digestAlgorithm = digestAlgorithm;
        byte[] key = new byte[macKeyLength / 8];
        SecurityProvider.getSecurityProvider().getSecureRandom().nextBytes(key);
        macKey = new SecretKeySpec(key, macAlgorithm.getMacInstance().getAlgorithm());
    }

    public void setRecipientInfos(RecipientInfo[] recipientInfos) {
        this.recipientInfos = recipientInfos;
    }

    public void setAuthenticatedAttributes(Attribute[] authenticatedAttributes) {
        this.authenticatedAttributes = authenticatedAttributes;
    }

    /**
     * MAC over the content, or, with authenticated attributes, over their DER SET which then also
     * holds content-type and message-digest (RFC 5652 §9.2).
     */
    org.bouncycastle.asn1.cms.AuthenticatedData toBC() throws GeneralSecurityException, CMSException {
        ASN1EncodableVector recipients = new ASN1EncodableVector();
        for (RecipientInfo ri : recipientInfos) {
            recipients.add(ri.toBC(macKey));
        }
        ASN1ObjectIdentifier type = new ASN1ObjectIdentifier(contentType.getID());
        Mac mac = macAlgorithm.getMacInstance();
        mac.init(macKey);
        ASN1Set authAttrs = null;
        if (authenticatedAttributes != null) {
            ASN1EncodableVector attrs = new ASN1EncodableVector();
            attrs.add(new org.bouncycastle.asn1.cms.Attribute(CMSAttributes.contentType, new DERSet(type)));
            attrs.add(new org.bouncycastle.asn1.cms.Attribute(CMSAttributes.messageDigest,
                    new DERSet(new DEROctetString(digestAlgorithm.getMessageDigestInstance().digest(content)))));
            try {
                for (ASN1Type attribute : authenticatedAttributes) {
                    attrs.add(org.bouncycastle.asn1.cms.Attribute.getInstance(Asn1Bridge.toBC(attribute.toASN1Object())));
                }
            } catch (CodingException e) {
                throw new CMSException(e.getMessage());
            }
            authAttrs = new DERSet(attrs);
            mac.update(Asn1Bridge.der(authAttrs));
        } else {
            mac.update(content);
        }
        return new org.bouncycastle.asn1.cms.AuthenticatedData(null, new DERSet(recipients), Asn1Bridge.toBC(macAlgorithm),
                digestAlgorithm == null ? null : Asn1Bridge.toBC(digestAlgorithm),
                new org.bouncycastle.asn1.cms.ContentInfo(type, new DEROctetString(content)), authAttrs,
                new DEROctetString(mac.doFinal()), null);
    }
}
