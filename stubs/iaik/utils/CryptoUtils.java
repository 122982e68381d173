// Stand-in for IAIK-JCE iaik.utils.CryptoUtils: byte block helpers.
package iaik.utils;

import java.util.Arrays;

public class CryptoUtils {

    /** Copies src.length bytes of src to the start of dst. */
    public static void copyBlock(byte[] src, byte[] dst) {
        System.arraycopy(src, 0, dst, 0, src.length);
    }

    /** out[i] = a[i] ^ b[i] for i < a.length */
    public static void xorBlock(byte[] a, byte[] b, byte[] out) {
        xorBlock(a, 0, b, 0, out, 0, a.length);
    }

    public static void xorBlock(byte[] a, int aOff, byte[] b, int bOff, byte[] out, int outOff, int len) {
        for (int i = 0; i < len; i++) {
            out[outOff + i] = (byte) (a[aOff + i] ^ b[bOff + i]);
        }
    }

    public static void zeroBlock(byte[] block) {
        Arrays.fill(block, (byte) 0);
    }
}
