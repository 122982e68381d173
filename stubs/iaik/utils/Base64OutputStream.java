// Stand-in for IAIK-JCE iaik.utils.Base64OutputStream: writes Base64 of the written bytes in
// 64-character CRLF lines; flush() writes the final partial group with padding.
package iaik.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

public class Base64OutputStream extends FilterOutputStream {

    private final byte[] group = new byte[3];
    private int groupLength;
    private int lineLength;

    public Base64OutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        group[groupLength++] = (byte) b;
        if (groupLength == 3) {
            writeGroup();
        }
    }

    @Override
    public void flush() throws IOException {
        if (groupLength > 0) {
            writeGroup();
        }
        out.flush();
    }

    private void writeGroup() throws IOException {
        if (lineLength == 64) {
            out.write('\r');
            out.write('\n');
            lineLength = 0;
        }
        out.write(Base64.getEncoder().encode(java.util.Arrays.copyOf(group, groupLength)));
        lineLength += 4;
        groupLength = 0;
    }
}
