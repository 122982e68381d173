// Stand-in for IAIK-JCE iaik.asn1.structures.Name: X.501 distinguished name. getName() prints RFC 2253
// order (last RDN first) with "," and short names; a parsed Name keeps its original encoding.
package iaik.asn1.structures;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.util.encoders.Hex;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

public class Name implements Principal {

    private final List<RDN> rdns = new ArrayList<>();
    private byte[] original;

    public Name() {
    }

    public Name(byte[] encoding) throws CodingException {
        try {
            rdns.addAll(Arrays.asList(X500Name.getInstance(encoding).getRDNs()));
        } catch (RuntimeException e) {
            throw new CodingException("not a Name: " + e.getMessage());
        }
        original = encoding.clone();
    }

    /** Appends an RDN; the value is a PrintableString when printable, else a UTF8String. */
    public void addRDN(ObjectID type, String value) {
        ASN1Encodable v = DERPrintableString.isPrintableString(value)
                ? new DERPrintableString(value) : new DERUTF8String(value);
        rdns.add(new RDN(new ASN1ObjectIdentifier(type.getID()), v));
        original = null;
    }

    public byte[] getEncoded() {
        if (original != null) {
            return original.clone();
        }
        try {
            return new DERSequence(rdns.toArray(new RDN[0])).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getName() {
        StringBuilder sb = new StringBuilder();
        for (int i = rdns.size() - 1; i >= 0; i--) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            AttributeTypeAndValue[] atvs = rdns.get(i).getTypesAndValues();
            for (int j = 0; j < atvs.length; j++) {
                if (j > 0) {
                    sb.append('+');
                }
                sb.append(new ObjectID(atvs[j].getType().getId()).getShortName()).append('=');
                ASN1Encodable v = atvs[j].getValue();
                if (v instanceof ASN1String) {
                    sb.append(escape(((ASN1String) v).getString()));
                } else {
                    try {
                        sb.append('#').append(Hex.toHexString(v.toASN1Primitive().getEncoded(ASN1Encoding.DER)));
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return sb.toString();
    }

    /** RFC 2253 section 2.4 escaping */
    private static String escape(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (",+\"\\<>;".indexOf(c) >= 0 || (i == 0 && (c == '#' || c == ' '))
                    || (i == value.length() - 1 && c == ' ')) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Name && Arrays.equals(((Name) obj).getEncoded(), getEncoded());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getEncoded());
    }

    @Override
    public String toString() {
        return getName();
    }
}
