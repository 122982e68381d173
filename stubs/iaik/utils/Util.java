// Stand-in for IAIK-JCE iaik.utils.Util: Base64 (64-character CRLF lines) and hex helpers.
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

public class Util {

    /** Base64 with padding, CRLF after every 64 characters, no trailing CRLF. */
    public static String toBase64String(byte[] data) {
        return Base64.getMimeEncoder(64, new byte[] { '\r', '\n' }).encodeToString(data);
    }

    /** Decodes Base64, ignoring line breaks and other characters outside the alphabet. */
    public static byte[] fromBase64String(String base64) throws Base64Exception {
        try {
            return Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new Base64Exception(e.getMessage());
        }
    }

    /** Upper-case hex pairs joined with ":". */
    public static String toString(byte[] b) {
        return toString(b, ":");
    }

    /** Upper-case hex pairs joined with {@code separator}. */
    public static String toString(byte[] b, String separator) {
        StringBuilder sb = new StringBuilder(b.length * 3);
        for (int i = 0; i < b.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Reads hex digit pairs, skipping any other characters. */
    public static byte[] toByteArray(String hex) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int high = -1;
        for (int i = 0; i < hex.length(); i++) {
            int d = Character.digit(hex.charAt(i), 16);
            if (d < 0) {
                continue;
            }
            if (high < 0) {
                high = d;
            } else {
                out.write((high << 4) | d);
                high = -1;
            }
        }
        return out.toByteArray();
    }
}
