// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.objects.Attribute, one PKCS#11
// attribute of an object or template. Only present attributes go into a template.
package iaik.pkcs.pkcs11.objects;

public abstract class Attribute {

    public static final Long SUBJECT = 0x101L;

    // CKA_* codes of the attributes the object classes carry (PKCS#11)
    static final long CLASS = 0x0L;
    static final long TOKEN = 0x1L;
    static final long PRIVATE = 0x2L;
    static final long LABEL = 0x3L;
    static final long VALUE = 0x11L;
    static final long CERTIFICATE_TYPE = 0x80L;
    static final long ISSUER = 0x81L;
    static final long SERIAL_NUMBER = 0x82L;
    static final long KEY_TYPE = 0x100L;
    static final long ID = 0x102L;
    static final long SENSITIVE = 0x103L;
    static final long ENCRYPT = 0x104L;
    static final long DECRYPT = 0x105L;
    static final long WRAP = 0x106L;
    static final long UNWRAP = 0x107L;
    static final long SIGN = 0x108L;
    static final long SIGN_RECOVER = 0x109L;
    static final long VERIFY = 0x10AL;
    static final long VERIFY_RECOVER = 0x10BL;
    static final long DERIVE = 0x10CL;
    static final long MODULUS = 0x120L;
    static final long MODULUS_BITS = 0x121L;
    static final long PUBLIC_EXPONENT = 0x122L;
    static final long EXTRACTABLE = 0x162L;
    static final long NEVER_EXTRACTABLE = 0x164L;

    private final Long type;
    private boolean present;
    private boolean sensitive;

    Attribute(Long type) {
        this.type = type;
    }

    Long getType() {
        return type;
    }

    public boolean isPresent() {
        return present;
    }

    public void setPresent(boolean present) {
        this.present = present;
    }

    void setSensitive(boolean sensitive) {
        this.sensitive = sensitive;
    }

    /** The value as the module expects it in CK_ATTRIBUTE.pValue. */
    abstract byte[] getEncoded(boolean utf8);

    /** Takes a value read from the module; the attribute is then present. */
    abstract void setEncoded(byte[] value, boolean utf8);

    abstract String getValueString();

    public String toString(boolean withName) {
        String value = !present ? "<Attribute not present>" : sensitive ? "<Value is sensitive>" : getValueString();
        return withName ? String.format("0x%08X: %s", type, value) : value;
    }

    @Override
    public String toString() {
        return toString(false);
    }
}
