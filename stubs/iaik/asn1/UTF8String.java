// Stand-in for IAIK-JCE iaik.asn1.UTF8String: only the static UTF-8 conversion is used.
package iaik.asn1;

import java.nio.charset.StandardCharsets;

public class UTF8String {

    public static byte[] getUTF8EncodingFromString(String s) throws CodingException {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
