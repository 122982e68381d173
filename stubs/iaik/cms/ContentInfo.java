// Stand-in for IAIK-CMS iaik.cms.ContentInfo: CMS ContentInfo (RFC 5652 §3) around a SignedData,
// EnvelopedData or AuthenticatedData.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

import java.security.GeneralSecurityException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;

public class ContentInfo {

    private final ObjectID contentType;
    private final Content content;

    public ContentInfo(ASN1Object obj) throws CMSParsingException {
        try {
            org.bouncycastle.asn1.cms.ContentInfo info = org.bouncycastle.asn1.cms.ContentInfo.getInstance(Asn1Bridge.toBC(obj));
            contentType = new ObjectID(info.getContentType().getId());
            if (CMSObjectIdentifiers.signedData.equals(info.getContentType())) {
                content = new SignedData(org.bouncycastle.asn1.cms.SignedData.getInstance(info.getContent()));
            } else if (CMSObjectIdentifiers.envelopedData.equals(info.getContentType())) {
                content = new EnvelopedData(org.bouncycastle.asn1.cms.EnvelopedData.getInstance(info.getContent()));
            } else {
                // Other types, id-data included, get null here; IAIK also parses Data and
                // AuthenticatedData.
                content = null;
            }
        } catch (IllegalArgumentException | ClassCastException e) {
            throw new CMSParsingException("Invalid ContentInfo: " + e.getMessage());
        }
    }

    public ContentInfo(Content content) {
        this.content = content;
        // Any other Content becomes authenticatedData here; IAIK asks the content for its type.
        contentType = new ObjectID((content instanceof SignedData ? CMSObjectIdentifiers.signedData
                : content instanceof EnvelopedData ? CMSObjectIdentifiers.envelopedData
                        : CMSObjectIdentifiers.authenticatedData).getId());
    }

    public ObjectID getContentType() {
        return contentType;
    }

    public Content getContent() {
        return content;
    }

    /** DER encoding; creates the signature structure, encrypts or MACs the content now. */
    public byte[] toByteArray() throws CMSException {
        ASN1Encodable value;
        try {
            if (content instanceof SignedData) {
                value = ((SignedData) content).toBC();
            } else if (content instanceof EnvelopedData) {
                value = ((EnvelopedData) content).toBC();
            } else {
                value = ((AuthenticatedData) content).toBC();
            }
        } catch (GeneralSecurityException e) {
            throw new CMSException(e.toString());
        }
        return Asn1Bridge.der(new org.bouncycastle.asn1.cms.ContentInfo(new ASN1ObjectIdentifier(contentType.getID()), value));
    }
}
