// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.objects.ByteArrayAttribute.
package iaik.pkcs.pkcs11.objects;

public class ByteArrayAttribute extends Attribute {

    private byte[] value;

    public ByteArrayAttribute(Long type) {
        super(type);
    }

    public void setByteArrayValue(byte[] value) {
        this.value = value;
        setPresent(true);
    }

    public byte[] getByteArrayValue() {
        return value;
    }

    @Override
    byte[] getEncoded(boolean utf8) {
        return value == null ? new byte[0] : value;
    }

    @Override
    void setEncoded(byte[] value, boolean utf8) {
        setByteArrayValue(value);
    }

    @Override
    String getValueString() {
        if (value == null) {
            return "null";
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
