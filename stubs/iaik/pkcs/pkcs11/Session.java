// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.Session, a session with a token.
package iaik.pkcs.pkcs11;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Library;
import iaik.pkcs.pkcs11.wrapper.PKCS11Library.CK_ATTRIBUTE;

import java.util.Arrays;

public class Session {

    /** IAIK's values: SO is false, USER is true (CKU_SO 0, CKU_USER 1). */
    public interface UserType {
        boolean SO = false;
        boolean USER = true;
    }

    private final Token token;
    private final NativeLong handle;

    Session(Token token, NativeLong handle) {
        this.token = token;
        this.handle = handle;
    }

    private PKCS11Library pkcs11() {
        return token.getSlot().getModule().getPKCS11Module();
    }

    private boolean utf8() {
        return token.getSlot().isUtf8Encoding();
    }

    private static NativeLong count(CK_ATTRIBUTE[] template) {
        return new NativeLong(template == null ? 0 : template.length);
    }

    private static NativeLong handleOf(iaik.pkcs.pkcs11.objects.Object object) {
        return new NativeLong(object.getObjectHandle());
    }

    private iaik.pkcs.pkcs11.objects.Object read(NativeLong object) throws TokenException {
        return iaik.pkcs.pkcs11.objects.Object.getInstance(pkcs11(), handle, object.longValue(), utf8());
    }

    /** A null PIN is sent as NULL_PTR with length 0 (protected authentication path). */
    public void login(boolean userType, char[] pin) throws TokenException {
        byte[] pinBytes = pin == null ? null : token.getSlot().encode(pin);
        PKCS11Library.check(pkcs11().C_Login(handle, new NativeLong(userType ? 1L : 0L), pinBytes,
                new NativeLong(pinBytes == null ? 0 : pinBytes.length)));
    }

    public void logout() throws TokenException {
        PKCS11Library.check(pkcs11().C_Logout(handle));
    }

    public void closeSession() throws TokenException {
        PKCS11Library.check(pkcs11().C_CloseSession(handle));
    }

    public void initPIN(char[] pin) throws TokenException {
        byte[] pinBytes = token.getSlot().encode(pin);
        PKCS11Library.check(pkcs11().C_InitPIN(handle, pinBytes, new NativeLong(pinBytes.length)));
    }

    public void setPIN(char[] oldPin, char[] newPin) throws TokenException {
        byte[] oldBytes = token.getSlot().encode(oldPin);
        byte[] newBytes = token.getSlot().encode(newPin);
        PKCS11Library.check(pkcs11().C_SetPIN(handle, oldBytes, new NativeLong(oldBytes.length), newBytes,
                new NativeLong(newBytes.length)));
    }

    public void findObjectsInit(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
        CK_ATTRIBUTE[] attributes = template.toCkAttributes(utf8());
        PKCS11Library.check(pkcs11().C_FindObjectsInit(handle, attributes, count(attributes)));
    }

    /** Never null: an empty array when nothing more is found. */
    public iaik.pkcs.pkcs11.objects.Object[] findObjects(int maxObjectCount) throws TokenException {
        Memory handles = new Memory((long) maxObjectCount * NativeLong.SIZE);
        NativeLongByReference found = new NativeLongByReference();
        PKCS11Library.check(pkcs11().C_FindObjects(handle, handles, new NativeLong(maxObjectCount), found));
        iaik.pkcs.pkcs11.objects.Object[] objects = new iaik.pkcs.pkcs11.objects.Object[found.getValue().intValue()];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = read(handles.getNativeLong((long) i * NativeLong.SIZE));
        }
        return objects;
    }

    public void findObjectsFinal() throws TokenException {
        PKCS11Library.check(pkcs11().C_FindObjectsFinal(handle));
    }

    public void destroyObject(iaik.pkcs.pkcs11.objects.Object object) throws TokenException {
        PKCS11Library.check(pkcs11().C_DestroyObject(handle, handleOf(object)));
    }

    public iaik.pkcs.pkcs11.objects.Object createObject(iaik.pkcs.pkcs11.objects.Object template)
            throws TokenException {
        CK_ATTRIBUTE[] attributes = template.toCkAttributes(utf8());
        NativeLongByReference object = new NativeLongByReference();
        PKCS11Library.check(pkcs11().C_CreateObject(handle, attributes, count(attributes), object));
        return read(object.getValue());
    }

    public void setAttributeValues(iaik.pkcs.pkcs11.objects.Object object,
            iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
        CK_ATTRIBUTE[] attributes = template.toCkAttributes(utf8());
        PKCS11Library.check(pkcs11().C_SetAttributeValue(handle, handleOf(object), attributes, count(attributes)));
    }

    public KeyPair generateKeyPair(Mechanism mechanism, iaik.pkcs.pkcs11.objects.Object publicKeyTemplate,
            iaik.pkcs.pkcs11.objects.Object privateKeyTemplate) throws TokenException {
        CK_ATTRIBUTE[] publicAttributes = publicKeyTemplate.toCkAttributes(utf8());
        CK_ATTRIBUTE[] privateAttributes = privateKeyTemplate.toCkAttributes(utf8());
        NativeLongByReference publicKey = new NativeLongByReference();
        NativeLongByReference privateKey = new NativeLongByReference();
        PKCS11Library.check(pkcs11().C_GenerateKeyPair(handle, mechanism.toCkMechanism(), publicAttributes,
                count(publicAttributes), privateAttributes, count(privateAttributes), publicKey, privateKey));
        return new KeyPair((PublicKey) read(publicKey.getValue()), (PrivateKey) read(privateKey.getValue()));
    }

    public void decryptInit(Mechanism mechanism, Key key) throws TokenException {
        PKCS11Library.check(pkcs11().C_DecryptInit(handle, mechanism.toCkMechanism(), handleOf(key)));
    }

    /** Single-part C_Decrypt: a length query, then the call; the result is cut to the returned length. */
    public byte[] decrypt(byte[] data) throws TokenException {
        NativeLongByReference length = new NativeLongByReference();
        PKCS11Library.check(pkcs11().C_Decrypt(handle, data, new NativeLong(data.length), null, length));
        byte[] out = new byte[length.getValue().intValue()];
        PKCS11Library.check(pkcs11().C_Decrypt(handle, data, new NativeLong(data.length), out, length));
        return Arrays.copyOf(out, length.getValue().intValue());
    }

    public void signInit(Mechanism mechanism, Key key) throws TokenException {
        PKCS11Library.check(pkcs11().C_SignInit(handle, mechanism.toCkMechanism(), handleOf(key)));
    }

    /** Single-part C_Sign: a length query, then the call; the result is cut to the returned length. */
    public byte[] sign(byte[] data) throws TokenException {
        NativeLongByReference length = new NativeLongByReference();
        PKCS11Library.check(pkcs11().C_Sign(handle, data, new NativeLong(data.length), null, length));
        byte[] out = new byte[length.getValue().intValue()];
        PKCS11Library.check(pkcs11().C_Sign(handle, data, new NativeLong(data.length), out, length));
        return Arrays.copyOf(out, length.getValue().intValue());
    }
}
