// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.objects.CharArrayAttribute
// (UTF-8, or one byte per char when the slot's UTF-8 flag is off).
package iaik.pkcs.pkcs11.objects;

import java.nio.charset.StandardCharsets;

public class CharArrayAttribute extends Attribute {

    private char[] value;

    CharArrayAttribute(long type) {
        super(type);
    }

    public void setCharArrayValue(char[] value) {
        this.value = value;
        setPresent(true);
    }

    public char[] getCharArrayValue() {
        return value;
    }

    @Override
    byte[] getEncoded(boolean utf8) {
        char[] chars = value == null ? new char[0] : value;
        if (utf8) {
            return new String(chars).getBytes(StandardCharsets.UTF_8);
        }
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            bytes[i] = (byte) chars[i];
        }
        return bytes;
    }

    @Override
    void setEncoded(byte[] value, boolean utf8) {
        if (utf8) {
            setCharArrayValue(new String(value, StandardCharsets.UTF_8).toCharArray());
        } else {
            char[] chars = new char[value.length];
            for (int i = 0; i < value.length; i++) {
                chars[i] = (char) (value[i] & 0xFF);
            }
            setCharArrayValue(chars);
        }
    }

    @Override
    String getValueString() {
        return value == null ? "null" : new String(value);
    }
}
