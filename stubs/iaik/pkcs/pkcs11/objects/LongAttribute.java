// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.objects.LongAttribute (CK_ULONG).
package iaik.pkcs.pkcs11.objects;

import com.sun.jna.NativeLong;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LongAttribute extends Attribute {

    private Long value;

    LongAttribute(long type) {
        super(type);
    }

    public void setLongValue(Long value) {
        this.value = value;
        setPresent(true);
    }

    /**
     * Package-private in this stub; IAIK's getLongValue is public.
     */
    Long getLongValue() {
        return value;
    }

    @Override
    byte[] getEncoded(boolean utf8) {
        ByteBuffer buffer = ByteBuffer.allocate(NativeLong.SIZE).order(ByteOrder.nativeOrder());
        long v = value == null ? 0L : value;
        if (NativeLong.SIZE == 8) {
            buffer.putLong(v);
        } else {
            buffer.putInt((int) v);
        }
        return buffer.array();
    }

    @Override
    void setEncoded(byte[] value, boolean utf8) {
        ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder());
        setLongValue(value.length == 8 ? buffer.getLong() : buffer.getInt() & 0xFFFFFFFFL);
    }

    @Override
    String getValueString() {
        return String.valueOf(value);
    }
}
