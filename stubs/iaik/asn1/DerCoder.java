// Stand-in for IAIK-JCE iaik.asn1.DerCoder: DER encoding and decoding of ASN1Object trees. Decoding
// reads the TLVs itself, so every definite-length parsed node keeps its exact original bytes; BER
// indefinite-length constructed nodes (e.g. BouncyCastle's SignedData) are read too and re-encode as DER.
package iaik.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DerCoder {

    public static ASN1Object decode(byte[] encoding) throws CodingException {
        ByteArrayInputStream in = new ByteArrayInputStream(encoding);
        try {
            ASN1Object obj = read(in);
            if (in.available() > 0) {
                throw new CodingException(in.available() + " bytes after the ASN.1 object");
            }
            return obj;
        } catch (IOException e) {
            throw new CodingException("DER decoding: " + e.getMessage());
        }
    }

    public static byte[] encode(ASN1Object obj) {
        return obj.encode();
    }

    public static void encodeTo(ASN1Object obj, OutputStream os) throws IOException {
        os.write(obj.encode());
    }

    /** Reads exactly one TLV from {@code in} (no read-ahead). */
    static ASN1Object read(InputStream in) throws IOException, CodingException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        return read(in, readByte(in, header), header);
    }

    private static ASN1Object read(InputStream in, int b, ByteArrayOutputStream header) throws IOException, CodingException {
        int tagClass = b & 0xC0;
        boolean constructed = (b & 0x20) != 0;
        int tag = b & 0x1F;
        if (tag == 0x1F) {
            tag = 0;
            int t;
            do {
                t = readByte(in, header);
                if (tag > (Integer.MAX_VALUE >> 7)) {
                    throw new CodingException("tag number too large");
                }
                tag = (tag << 7) | (t & 0x7F);
            } while ((t & 0x80) != 0);
        }
        int len = readByte(in, header);
        if (len == 0x80) {
            if (!constructed) {
                throw new CodingException("indefinite length of a primitive value");
            }
            ASN1Object obj = create(tagClass, tag, true, new byte[0]);
            for (;;) {
                ByteArrayOutputStream next = new ByteArrayOutputStream();
                int t = readByte(in, next);
                if (t == 0) {
                    if (readByte(in, next) != 0) {
                        throw new CodingException("bad end-of-contents octets");
                    }
                    return obj;
                }
                obj.components.add(read(in, t, next));
            }
        }
        if (len > 0x80) {
            int n = len & 0x7F;
            if (n > 4) {
                throw new CodingException("length field too long");
            }
            len = 0;
            for (int i = 0; i < n; i++) {
                len = (len << 8) | readByte(in, header);
            }
            if (len < 0) {
                throw new CodingException("length too large");
            }
        }
        byte[] body = in.readNBytes(len);
        if (body.length < len) {
            throw new EOFException("ASN.1 object truncated");
        }
        ASN1Object obj = create(tagClass, tag, constructed, body);
        header.writeBytes(body);
        obj.original = header.toByteArray();
        return obj;
    }

    private static int readByte(InputStream in, ByteArrayOutputStream header) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("end of ASN.1 data");
        }
        header.write(b);
        return b;
    }

    private static ASN1Object create(int tagClass, int tag, boolean constructed, byte[] body)
            throws IOException, CodingException {
        ASN1Object obj;
        if (tagClass == ASN.CONTEXT_SPECIFIC) {
            obj = new CON_SPEC(tag, constructed);
        } else if (tagClass == ASN.UNIVERSAL && constructed && tag == 16) {
            obj = new SEQUENCE();
        } else if (tagClass == ASN.UNIVERSAL && constructed && tag == 17) {
            obj = new SET(false);
        } else if (tagClass == ASN.UNIVERSAL && !constructed && (tag >= 2 && tag <= 6 || tag == 19)) {
            try {
                obj = primitive(tag, body);
            } catch (RuntimeException e) {
                throw new CodingException("invalid " + ASN.forTag(tagClass, tag).getName() + ": " + e.getMessage());
            }
        } else {
            // This stub leaves other universal types, such as BOOLEAN or UTCTime, as plain
            // ASN1Objects, while IAIK decodes them to their own classes.
            obj = new ASN1Object(ASN.forTag(tagClass, tag), constructed);
        }
        if (constructed) {
            ByteArrayInputStream in = new ByteArrayInputStream(body);
            while (in.available() > 0) {
                obj.components.add(read(in));
            }
        } else {
            obj.contents = body;
        }
        return obj;
    }

    private static ASN1Object primitive(int tag, byte[] body) {
        switch (tag) {
        case 2:
            return new INTEGER(new java.math.BigInteger(body));
        case 3:
            if (body.length == 0 || body[0] < 0 || body[0] > 7) {
                throw new IllegalArgumentException("bad unused bits");
            }
            return new BIT_STRING();
        case 4:
            return new OCTET_STRING(body);
        case 5:
            if (body.length != 0) {
                throw new IllegalArgumentException("NULL with content");
            }
            return new NULL();
        case 6:
            byte[] enc = new byte[body.length + 2];
            enc[0] = 6;
            enc[1] = (byte) body.length;
            System.arraycopy(body, 0, enc, 2, body.length);
            // This stub refuses OIDs with more than 127 content bytes, while a full DER decoder
            // such as IAIK's accepts the long length form.
            if (body.length > 127) {
                throw new IllegalArgumentException("OID too long");
            }
            return new ObjectID(org.bouncycastle.asn1.ASN1ObjectIdentifier.getInstance(enc).getId());
        default:
            return new PrintableString(new String(body, java.nio.charset.StandardCharsets.US_ASCII));
        }
    }
}
