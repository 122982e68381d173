// Stand-in for IAIK-JCE iaik.asn1.BIT_STRING: ASN.1 BIT STRING, from bytes (all bits used) or from
// a string of binary digits '0'/'1'.
package iaik.asn1;

import org.bouncycastle.asn1.DERBitString;

public class BIT_STRING extends ASN1Object {

    BIT_STRING() {
        super(ASN.BIT_STRING, false);
    }

    public BIT_STRING(byte[] value) {
        this();
        contents = contentsOf(der(new DERBitString(value)));
    }

    public BIT_STRING(String binaryDigits) {
        this();
        int n = binaryDigits.length();
        byte[] bits = new byte[(n + 7) / 8];
        for (int i = 0; i < n; i++) {
            char c = binaryDigits.charAt(i);
            if (c == '1') {
                bits[i / 8] |= (byte) (0x80 >>> (i % 8));
            } else if (c != '0') {
                throw new IllegalArgumentException("not a binary digit: " + c);
            }
        }
        contents = contentsOf(der(new DERBitString(bits, bits.length * 8 - n)));
    }

    @Override
    public Object getValue() {
        byte[] bits = new byte[contents.length - 1];
        System.arraycopy(contents, 1, bits, 0, bits.length);
        return bits;
    }
}
