// Stand-in for the IAIK PKCS#11 Wrapper (not served): the PKCS#11 module's C functions, bound through JNA.
// The wrapper's own native layer; the project never names this type.
package iaik.pkcs.pkcs11.wrapper;

import com.sun.jna.Library;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.NativeLongByReference;

public interface PKCS11Library extends Library {

    /** Throws a PKCS11Exception carrying the raw CK_RV unless it is CKR_OK. */
    static void check(NativeLong rv) throws PKCS11Exception {
        if (rv.longValue() != 0L) {
            throw new PKCS11Exception(rv.longValue());
        }
    }

    @Structure.FieldOrder({"major", "minor"})
    class CK_VERSION extends Structure {
        public byte major;
        public byte minor;
    }

    @Structure.FieldOrder({"cryptokiVersion", "manufacturerID", "flags", "libraryDescription", "libraryVersion"})
    class CK_INFO extends Structure {
        public CK_VERSION cryptokiVersion;
        public byte[] manufacturerID = new byte[32];
        public NativeLong flags = new NativeLong();
        public byte[] libraryDescription = new byte[32];
        public CK_VERSION libraryVersion;
    }

    @Structure.FieldOrder({"slotDescription", "manufacturerID", "flags", "hardwareVersion", "firmwareVersion"})
    class CK_SLOT_INFO extends Structure {
        public byte[] slotDescription = new byte[64];
        public byte[] manufacturerID = new byte[32];
        public NativeLong flags = new NativeLong();
        public CK_VERSION hardwareVersion;
        public CK_VERSION firmwareVersion;
    }

    @Structure.FieldOrder({"label", "manufacturerID", "model", "serialNumber", "flags", "ulMaxSessionCount",
            "ulSessionCount", "ulMaxRwSessionCount", "ulRwSessionCount", "ulMaxPinLen", "ulMinPinLen",
            "ulTotalPublicMemory", "ulFreePublicMemory", "ulTotalPrivateMemory", "ulFreePrivateMemory",
            "hardwareVersion", "firmwareVersion", "utcTime"})
    class CK_TOKEN_INFO extends Structure {
        public byte[] label = new byte[32];
        public byte[] manufacturerID = new byte[32];
        public byte[] model = new byte[16];
        public byte[] serialNumber = new byte[16];
        public NativeLong flags = new NativeLong();
        public NativeLong ulMaxSessionCount = new NativeLong();
        public NativeLong ulSessionCount = new NativeLong();
        public NativeLong ulMaxRwSessionCount = new NativeLong();
        public NativeLong ulRwSessionCount = new NativeLong();
        public NativeLong ulMaxPinLen = new NativeLong();
        public NativeLong ulMinPinLen = new NativeLong();
        public NativeLong ulTotalPublicMemory = new NativeLong();
        public NativeLong ulFreePublicMemory = new NativeLong();
        public NativeLong ulTotalPrivateMemory = new NativeLong();
        public NativeLong ulFreePrivateMemory = new NativeLong();
        public CK_VERSION hardwareVersion;
        public CK_VERSION firmwareVersion;
        public byte[] utcTime = new byte[16];
    }

    @Structure.FieldOrder({"ulMinKeySize", "ulMaxKeySize", "flags"})
    class CK_MECHANISM_INFO extends Structure {
        public NativeLong ulMinKeySize = new NativeLong();
        public NativeLong ulMaxKeySize = new NativeLong();
        public NativeLong flags = new NativeLong();
    }

    @Structure.FieldOrder({"type", "pValue", "ulValueLen"})
    class CK_ATTRIBUTE extends Structure {
        public NativeLong type = new NativeLong();
        public Pointer pValue;
        public NativeLong ulValueLen = new NativeLong();
    }

    @Structure.FieldOrder({"mechanism", "pParameter", "ulParameterLen"})
    class CK_MECHANISM extends Structure {
        public NativeLong mechanism = new NativeLong();
        public Pointer pParameter;
        public NativeLong ulParameterLen = new NativeLong();
    }

    @Structure.FieldOrder({"hashAlg", "mgf", "source", "pSourceData", "ulSourceDataLen"})
    class CK_RSA_PKCS_OAEP_PARAMS extends Structure {
        public NativeLong hashAlg = new NativeLong();
        public NativeLong mgf = new NativeLong();
        public NativeLong source = new NativeLong();
        public Pointer pSourceData;
        public NativeLong ulSourceDataLen = new NativeLong();
    }

    NativeLong C_Initialize(Pointer pInitArgs);

    NativeLong C_Finalize(Pointer pReserved);

    NativeLong C_GetInfo(CK_INFO pInfo);

    NativeLong C_GetSlotList(byte tokenPresent, Pointer pSlotList, NativeLongByReference pulCount);

    NativeLong C_GetSlotInfo(NativeLong slotID, CK_SLOT_INFO pInfo);

    NativeLong C_GetTokenInfo(NativeLong slotID, CK_TOKEN_INFO pInfo);

    NativeLong C_WaitForSlotEvent(NativeLong flags, NativeLongByReference pSlot, Pointer pReserved);

    NativeLong C_GetMechanismList(NativeLong slotID, Pointer pMechanismList, NativeLongByReference pulCount);

    NativeLong C_GetMechanismInfo(NativeLong slotID, NativeLong type, CK_MECHANISM_INFO pInfo);

    NativeLong C_InitToken(NativeLong slotID, byte[] pPin, NativeLong ulPinLen, byte[] pLabel);

    NativeLong C_InitPIN(NativeLong hSession, byte[] pPin, NativeLong ulPinLen);

    NativeLong C_SetPIN(NativeLong hSession, byte[] pOldPin, NativeLong ulOldLen, byte[] pNewPin, NativeLong ulNewLen);

    NativeLong C_OpenSession(NativeLong slotID, NativeLong flags, Pointer pApplication, Pointer notify,
            NativeLongByReference phSession);

    NativeLong C_CloseSession(NativeLong hSession);

    NativeLong C_CloseAllSessions(NativeLong slotID);

    NativeLong C_Login(NativeLong hSession, NativeLong userType, byte[] pPin, NativeLong ulPinLen);

    NativeLong C_Logout(NativeLong hSession);

    NativeLong C_CreateObject(NativeLong hSession, CK_ATTRIBUTE[] pTemplate, NativeLong ulCount,
            NativeLongByReference phObject);

    NativeLong C_DestroyObject(NativeLong hSession, NativeLong hObject);

    NativeLong C_GetAttributeValue(NativeLong hSession, NativeLong hObject, CK_ATTRIBUTE[] pTemplate,
            NativeLong ulCount);

    NativeLong C_SetAttributeValue(NativeLong hSession, NativeLong hObject, CK_ATTRIBUTE[] pTemplate,
            NativeLong ulCount);

    NativeLong C_FindObjectsInit(NativeLong hSession, CK_ATTRIBUTE[] pTemplate, NativeLong ulCount);

    NativeLong C_FindObjects(NativeLong hSession, Pointer phObject, NativeLong ulMaxObjectCount,
            NativeLongByReference pulObjectCount);

    NativeLong C_FindObjectsFinal(NativeLong hSession);

    NativeLong C_DecryptInit(NativeLong hSession, CK_MECHANISM pMechanism, NativeLong hKey);

    NativeLong C_Decrypt(NativeLong hSession, byte[] pEncryptedData, NativeLong ulEncryptedDataLen, byte[] pData,
            NativeLongByReference pulDataLen);

    NativeLong C_SignInit(NativeLong hSession, CK_MECHANISM pMechanism, NativeLong hKey);

    NativeLong C_Sign(NativeLong hSession, byte[] pData, NativeLong ulDataLen, byte[] pSignature,
            NativeLongByReference pulSignatureLen);

    NativeLong C_GenerateKeyPair(NativeLong hSession, CK_MECHANISM pMechanism, CK_ATTRIBUTE[] pPublicKeyTemplate,
            NativeLong ulPublicKeyAttributeCount, CK_ATTRIBUTE[] pPrivateKeyTemplate,
            NativeLong ulPrivateKeyAttributeCount, NativeLongByReference phPublicKey,
            NativeLongByReference phPrivateKey);
}
