// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.objects.BooleanAttribute (CK_BBOOL).
package iaik.pkcs.pkcs11.objects;

public class BooleanAttribute extends Attribute {

    private Boolean value;

    BooleanAttribute(long type) {
        super(type);
    }

    public void setBooleanValue(Boolean value) {
        this.value = value;
        setPresent(true);
    }

    public Boolean getBooleanValue() {
        return value;
    }

    @Override
    byte[] getEncoded(boolean utf8) {
        return new byte[] {(byte) (Boolean.TRUE.equals(value) ? 1 : 0)};
    }

    @Override
    void setEncoded(byte[] value, boolean utf8) {
        setBooleanValue(value.length > 0 && value[0] != 0);
    }

    @Override
    String getValueString() {
        return String.valueOf(value);
    }
}
