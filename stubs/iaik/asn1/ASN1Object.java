// Stand-in for IAIK-JCE iaik.asn1.ASN1Object: a node of a mutable ASN.1 tree. Primitive nodes hold
// their content octets, constructed nodes their components; a parsed node keeps its original encoding.
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ASN1Object {

    final ASN asnType;
    final boolean constructed;
    byte[] contents;
    final List<ASN1Object> components;
    /** the encoding this node was parsed from; dropped when the node changes */
    byte[] original;

    ASN1Object(ASN asnType, boolean constructed) {
        this.asnType = asnType;
        this.constructed = constructed;
        this.components = constructed ? new ArrayList<>() : null;
    }

    public ASN getAsnType() {
        return asnType;
    }

    public boolean isConstructed() {
        return constructed;
    }

    public int countComponents() throws CodingException {
        if (!constructed) {
            throw new CodingException(asnType.getName() + " has no components");
        }
        return components.size();
    }

    public ASN1Object getComponentAt(int index) throws CodingException {
        if (!constructed || index < 0 || index >= components.size()) {
            throw new CodingException("no component " + index + " in " + asnType.getName());
        }
        return components.get(index);
    }

    public Object getValue() {
        return constructed ? components.toArray(new ASN1Object[0]) : contents.clone();
    }

    /** DER encoding of this node (the original bytes for an unchanged parsed node). */
    byte[] encode() {
        if (original != null) {
            return original;
        }
        byte[] body;
        if (constructed) {
            List<byte[]> parts = new ArrayList<>();
            for (ASN1Object c : components) {
                parts.add(c.encode());
            }
            if (sortComponents()) {
                parts.sort(ASN.DER_ORDER);
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            for (byte[] p : parts) {
                bos.writeBytes(p);
            }
            body = bos.toByteArray();
        } else {
            body = contents;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(asnType.identifier(constructed));
        int len = body.length;
        if (len < 0x80) {
            out.write(len);
        } else {
            int n = (32 - Integer.numberOfLeadingZeros(len) + 7) / 8;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                out.write(len >>> (8 * i));
            }
        }
        out.writeBytes(body);
        return out.toByteArray();
    }

    boolean sortComponents() {
        return false;
    }

    /** Content octets of a BouncyCastle DER encoding (strips identifier and length). */
    static byte[] contentsOf(byte[] der) {
        int i = 1;
        int len = der[i++] & 0xFF;
        if (len > 0x80) {
            i += len & 0x7F;
        }
        byte[] c = new byte[der.length - i];
        System.arraycopy(der, i, c, 0, c.length);
        return c;
    }

    static byte[] der(org.bouncycastle.asn1.ASN1Encodable e) {
        try {
            return e.toASN1Primitive().getEncoded(org.bouncycastle.asn1.ASN1Encoding.DER);
        } catch (java.io.IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public String toString() {
        return asnType.getName();
    }
}
