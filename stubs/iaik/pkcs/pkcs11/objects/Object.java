// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.objects.Object, a PKCS#11 object
// (a template, or an object on the token with its handle and attributes read by C_GetAttributeValue).
package iaik.pkcs.pkcs11.objects;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Library;
import iaik.pkcs.pkcs11.wrapper.PKCS11Library.CK_ATTRIBUTE;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class Object {

    protected final Hashtable<Long, Attribute> attributeTable = new Hashtable<>();
    protected final LongAttribute objectClass = new LongAttribute(Attribute.CLASS);
    private long objectHandle = -1;

    protected Object() {
        putAttribute(objectClass);
    }

    void putAttribute(Attribute attribute) {
        attributeTable.put(attribute.getType(), attribute);
    }

    public LongAttribute getObjectClass() {
        return objectClass;
    }

    /** A copy of the table of all attributes of this object, keyed by CKA code. */
    public Hashtable<Long, Attribute> getAttributeTable() {
        return new Hashtable<>(attributeTable);
    }

    public long getObjectHandle() {
        return objectHandle;
    }

    /** The present attributes as a CK_ATTRIBUTE array, or null when there are none. */
    public CK_ATTRIBUTE[] toCkAttributes(boolean utf8) {
        List<Attribute> present = new ArrayList<>();
        for (Attribute attribute : attributeTable.values()) {
            if (attribute.isPresent()) {
                present.add(attribute);
            }
        }
        if (present.isEmpty()) {
            return null;
        }
        CK_ATTRIBUTE[] template = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(present.size());
        for (int i = 0; i < template.length; i++) {
            byte[] value = present.get(i).getEncoded(utf8);
            template[i].type = new NativeLong(present.get(i).getType());
            if (value.length > 0) {
                Memory memory = new Memory(value.length);
                memory.write(0, value, 0, value.length);
                template[i].pValue = memory;
            }
            template[i].ulValueLen = new NativeLong(value.length);
        }
        return template;
    }

    /**
     * The object on the token as the class its CKA_CLASS (and key or certificate type) names, with
     * all attributes of that class read.
     */
    public static Object getInstance(PKCS11Library pkcs11, NativeLong session, long handle, boolean utf8)
            throws TokenException {
        NativeLong object = new NativeLong(handle);
        long objectClass = readLong(pkcs11, session, object, Attribute.CLASS);
        Object result;
        // Only RSA keys and certificates get a specific class here; any other class or key type
        // becomes a plain Object with only CKA_CLASS read, whereas the IAIK wrapper builds its own
        // class for each.
        if (objectClass == 3L && readLong(pkcs11, session, object, Attribute.KEY_TYPE) == 0L) { // CKO_PRIVATE_KEY, CKK_RSA
            result = new RSAPrivateKey();
        } else if (objectClass == 2L && readLong(pkcs11, session, object, Attribute.KEY_TYPE) == 0L) { // CKO_PUBLIC_KEY
            result = new RSAPublicKey();
        } else if (objectClass == 1L) { // CKO_CERTIFICATE
            result = readLong(pkcs11, session, object, Attribute.CERTIFICATE_TYPE) == 0L // CKC_X_509
                    ? new X509PublicKeyCertificate() : new Certificate();
        } else {
            result = new Object();
        }
        result.objectHandle = handle;
        for (Attribute attribute : result.attributeTable.values()) {
            read(pkcs11, session, object, attribute, utf8);
        }
        return result;
    }

    private static long readLong(PKCS11Library pkcs11, NativeLong session, NativeLong object, long type)
            throws TokenException {
        LongAttribute attribute = new LongAttribute(type);
        read(pkcs11, session, object, attribute, false);
        return attribute.isPresent() && attribute.getLongValue() != null ? attribute.getLongValue() : -1L;
    }

    /**
     * Reads one attribute: CKR_ATTRIBUTE_TYPE_INVALID marks it not present, CKR_ATTRIBUTE_SENSITIVE
     * present and sensitive; any other error becomes a plain TokenException.
     */
    private static void read(PKCS11Library pkcs11, NativeLong session, NativeLong object, Attribute attribute,
            boolean utf8) throws TokenException {
        CK_ATTRIBUTE[] template = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(1);
        template[0].type = new NativeLong(attribute.getType());
        long rv = pkcs11.C_GetAttributeValue(session, object, template, new NativeLong(1)).longValue();
        if (rv == 0x11L || rv == 0x12L) {
            attribute.setPresent(rv == 0x11L);
            attribute.setSensitive(rv == 0x11L);
            return;
        }
        long length = template[0].ulValueLen.longValue();
        if (rv == 0L && length == -1L) { // CK_UNAVAILABLE_INFORMATION
            attribute.setPresent(false);
            return;
        }
        if (rv == 0L && length > 0) {
            Memory value = new Memory(length);
            template[0].pValue = value;
            rv = pkcs11.C_GetAttributeValue(session, object, template, new NativeLong(1)).longValue();
            if (rv == 0L) {
                attribute.setEncoded(value.getByteArray(0, template[0].ulValueLen.intValue()), utf8);
            }
        } else if (rv == 0L) {
            attribute.setEncoded(new byte[0], utf8);
        }
        if (rv != 0L) {
            throw new TokenException(String.format("reading attribute 0x%08X failed: CKR 0x%08X",
                    attribute.getType(), rv));
        }
    }
}
