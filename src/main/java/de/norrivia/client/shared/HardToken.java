package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.InitializationErrorException;
import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.cms.CMSParsingException;
import iaik.cms.ContentInfo;
import iaik.cms.DigestInfo;
import iaik.cms.SignedData;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.SlotInfo;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.Storage;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import iaik.utils.Base64OutputStream;
import iaik.x509.V3Extension;
import iaik.x509.extensions.BasicConstraints;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.BadPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sammelstelle fuer gemeisame Funkltionen und Konstanten fuer Security Devices auf der Basis von PKCS#11 HSM's
 */
public abstract class HardToken extends NorriviaToken implements ConstantsPkcs11 {
   public final static String VERSION = "$Id$";
   /**
    * Stays true except while checkNorriviaObjects re-runs init(device). It is set back to true
    * only when that init returns normally, so if init throws there the flag remains false.
    */
   protected boolean beVerbose = true;
   /**
    * Copied from the token info of each slot examined by findNorriviaToken, so it ends up
    * describing the token where the scan stopped. When it is true, sign logs in with a null PIN,
    * which lets the device collect the PIN itself, and the strPin argument is not used.
    */
   private boolean isProtectedAuthenticationPath = false;
   static final private Logger log = LoggerFactory.getLogger(HardToken.class);

   /**
    * pkcs#11 device info
    */
   public TokenParamSpec device;

   /**
    * pkcs#11 token
    */
   public Token m_token = null;
   /**
    * Loaded PKCS#11 module; release finalizes it and sets this field to null, so a second release
    * does nothing. The constructor leaves it null, and init is expected to load it.
    */
   public iaik.pkcs.pkcs11.Module m_pkcs11Module = null;

   /**
    * Starts without module or token, so the operations that check m_token fail with
    * InitializationErrorException until init has run. mNeedsPinDialog is seeded from iDlg4All and
    * is what needsPinDialog later returns.
    */
   protected HardToken(boolean create) {
      super();
      m_pkcs11Module = null;
      this.mNeedsPinDialog = iDlg4All;
      m_token = null;
      mCreate = create;
   }

   /**
    * Hardware tokens need no keystore: the PIN is ignored and the result is always true, because
    * each token operation opens its own session and logs in when it needs to.
    */
   @Override
   public boolean loadKeystore(String pin) {
      return true;
   }

   /**
    * Liefert die Id der Schluessel und Zertifikate zum Typ.
    *
    * @param iType 0 = Signatur, 1 = Verschluesselung
    * @return id
    */
   protected byte[] getId(int iType) {
      // Reducing modulo 2 maps any non-negative type onto the two ids. For example, 2 becomes 0
      // and gives the signing id, and 3 becomes 1 and gives the encryption id. A negative odd type
      // leaves -1 here and falls through to the label bytes, and a negative even type gives 0.
      iType %= 2;
      return iType == 0 ? STR_NORRIVIA_KEY_ID_SIGN.getBytes()
            : iType == 1 ? STR_NORRIVIA_KEY_ID_ENCR.getBytes() : STR_NORRIVIA_LABEL.getBytes();
   }
   /**
    * @see NorriviaToken#init(TokenParamSpec)
    */
   @Override
   public abstract int init(TokenParamSpec param) throws SecurityDeviceException, IOException;

   /**
    * Set PIN
    *
    * @param password set/change pin
    * @param inNewPin
    */
   private synchronized void setPin(String password, String inNewPin, boolean bSOPin)
         throws SecurityDeviceException {
      // Both PIN paths use one read-write session. A failed open or login becomes an exception
      // through TokenUtil.newException, except CKR_USER_ALREADY_LOGGED_IN, which counts as success
      // so that the session already opened is used for the PIN change.
      if (m_token == null)
         throw new InitializationErrorException("m_token ist NULL, init() wurde nicht aufgerufen oder mit Fehler beendet.");
      SecurityDeviceException sex = null;
      String msg = null;
      Session session = null;
      log.info("setPin()");
      log.debug("Thread: " + Thread.currentThread());
      try {
         session = m_token.openSession(Token.SessionType.SERIAL_SESSION, true, null, null);
         // With bSOPin the password is the security-officer PIN. Otherwise it is the current user
         // PIN, which is passed to setPIN again below as the old PIN.
         if (bSOPin)
            session.login(Session.UserType.SO, password.toCharArray());
         else
            session.login(Session.UserType.USER, password.toCharArray());
      } catch (TokenException e) {
         // Only the PKCS11Exception error code is inspected. If the session was opened and only
         // login failed, the session is closed and dropped here, so the cleanup block below never
         // sees it, and the message records which of the two steps failed.
         if (((PKCS11Exception) e).getErrorCode() != PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN) {
            if (session != null) {
               try {
                  session.closeSession();
               } catch (TokenException te) {
               }
               session = null;
               msg = "setPin : login failed: " + e.getMessage();
            } else
               msg = "setPin : open session failed: " + e.getMessage();

            // The thrown exception carries only this generic text; the detailed msg goes to the
            // error log just before the throw at the end.
            sex = TokenUtil.newException(e, "setPin failed");
         }
      }

      if (sex == null) {
         try {
            // As security officer, initPIN sets a new user PIN without needing the old one. As
            // user, setPIN needs the current PIN and replaces it with inNewPin.
            if (bSOPin) {// SO-PIN
               session.initPIN(inNewPin.toCharArray());
            } else
               session.setPIN(password.toCharArray(), inNewPin.toCharArray());
         } catch (TokenException e) {
            msg = "setPin failed " + e.getMessage();
            sex = TokenUtil.newException(e, "setPin failed");
         } finally {
            // Logout is tried before close, and failures of either step are ignored, so a cleanup
            // error does not replace the PIN error collected in sex. The session reference is
            // cleared in every case.
            if (session != null) {
               try {
                  try {
                     session.logout();
                  } catch (TokenException te) {
                  }
                  session.closeSession();
               } catch (TokenException te) {
               } finally {
                  session = null;
               }
            }
         }
      }
      if (sex != null) {
         log.error(msg);
         throw sex;
      }
   }

   /**
    * @see HardToken#setPin(String, String, boolean)
    */
   @Override
   public void changePin(String inPin, String inNewPin) throws SecurityDeviceException, IOException {
      // Logs in as the user with inPin and replaces that PIN with inNewPin through the non-SO
      // branch of setPin; a wrong inPin fails at login.
      setPin(inPin, inNewPin, false);
   }

   /**
    * @see HardToken#setPin(String, String, boolean)
    */
   @Override
   public void resetPin(String inSOPin, String inNewPin) throws SecurityDeviceException, IOException {
      // Logs in as security officer with inSOPin and installs inNewPin as the user PIN through
      // initPIN, so the old user PIN is not needed.
      setPin(inSOPin, inNewPin, true);
   }

   /**
    * Ueberpruefe, ob fur die Benutzung der Schluessel verkehrsmerkmale eine PIN-Eingabe notwendig
    * ist.
    */
   @Override
   public int needsPinDialog() {
      // Makes no token access; it returns the value the constructor took from iDlg4All unless
      // mNeedsPinDialog has been changed since.
      log.info("needsPinDialog()");
      log.debug("Thread: " + Thread.currentThread());
      return this.mNeedsPinDialog;
   }

   @Override
   public int getSecurityDeviceInfo(Map<String, String> devInfos) throws SecurityDeviceException {
      // Without a token the map is left as passed in, and its current size is returned, so the
      // result also counts entries the caller had already put there. With a token, two entries are
      // added or overwritten. The lengths are printed unsigned, so a long of -1 would appear as
      // 18446744073709551615 rather than -1.
      if (m_token == null) {
         ;
      } else {
         try {
            TokenInfo ti = m_token.getTokenInfo();
            devInfos.put(SecurityDevice.SecurityDeviceInfos.MinPinLength.name(),
                  Long.toUnsignedString(ti.getMinPinLen()));
            devInfos.put(SecurityDevice.SecurityDeviceInfos.MaxPinLength.name(),
                  Long.toUnsignedString(ti.getMaxPinLen()));
         } catch (TokenException tex) {
            throw TokenUtil.newException(tex, tex.getMessage());
         }
      }
      return devInfos.size();
   }

   /**
    * Ueberpruefe, ob die User PIN gesperrt ist oder der naechsten Fehlversuch darauf hinausliefe.
    */
   @Override
   public int getPinStatus() throws SecurityDeviceException {
      // Reads only the token info and does not log in, so calling it uses no PIN attempt. The
      // flags are checked from most to least severe: a token reporting both final try and count
      // low yields statusLockedIfPinError, and with no flag set the result stays statusNone.
      if (m_token == null)
         throw new InitializationErrorException("m_token ist NULL, init() wurde nicht aufgerufen oder mit Fehler beendet.");
      SecurityDeviceException sex = null;
      String msg = null;
      log.info("getPinStatus()");
      log.debug("Thread: " + Thread.currentThread());
      Constants.PinState tmpStatus = Constants.PinState.statusNone;
      try {
         TokenInfo ti = m_token.getTokenInfo();
         if (ti.isUserPinLocked())
            tmpStatus = Constants.PinState.statusLocked;
         else {
            if (ti.isUserPinFinalTry())
               tmpStatus = Constants.PinState.statusLockedIfPinError;
            else {
               if (ti.isUserPinCountLow())
                  tmpStatus = Constants.PinState.statusPreviousPinError;
            }
         }
      } catch (TokenException tex) {
         msg = "getPinStatus failed: " + tex.getMessage();
         sex = TokenUtil.newException(tex, "getPinStatus failed");
      }

      if (sex != null) {
         log.error(msg);
         throw sex;
      }
      return tmpStatus.getValue();
   }

   /**
    * Ueberpruefe, ob die Transport PIN gesperrt ist oder der naechsten Fehlversuch darauf
    * hinausliefe.
    */
   @Override
   public int getSoPinStatus() throws SecurityDeviceException {
      // Same precedence as getPinStatus, applied to the security-officer PIN flags: locked first,
      // then final try, then count low.
      if (m_token == null)
         throw new InitializationErrorException("m_token ist NULL, init() wurde nicht aufgerufen oder mit Fehler beendet.");

      SecurityDeviceException sex = null;
      String msg = null;
      log.info("getSoPinStatus()");
      log.debug("Thread: " + Thread.currentThread());
      Constants.PinState tmpStatus = Constants.PinState.statusNone;
      try {
         TokenInfo ti = m_token.getTokenInfo();
         if (ti.isSoPinLocked())
            tmpStatus = Constants.PinState.statusLocked;
         else {
            if (ti.isSoPinFinalTry())
               tmpStatus = Constants.PinState.statusLockedIfPinError;
            else {
               if (ti.isSoPinCountLow())
                  tmpStatus = Constants.PinState.statusPreviousPinError;
            }
         }
      } catch (TokenException tex) {
         msg = "getSoPinStatus failed: " + tex.getMessage();
         sex = TokenUtil.newException(tex, "getSoPinStatus failed");
      }
      if (sex != null) {
         log.error(msg);
         throw sex;
      }

      return tmpStatus.getValue();
   }

   /**
    * Gibt das PKCS#11-Modul frei.
    */
   @Override
   public void release() {
      // Errors from finalize are only logged and the field is cleared anyway, so release never
      // throws. m_token is not reset here; checkNorriviaObjects follows release with init(device)
      // to set the token up again.
      log.info("release()");
      log.debug("Thread: " + Thread.currentThread());
      if (m_pkcs11Module != null) {
         try {
            m_pkcs11Module.finalize(null);
         } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
         }
         m_pkcs11Module = null;
      }
   }

   @Override
   protected byte[] rsaDecrypt(byte[] crypted, AlgorithmID algId, String pin) throws SecurityDeviceException {
      // Decrypts a wrapped session key with the private key carrying the encryption id from
      // getId(1). A read-only session logged in as user is enough, because no object is created.
      log.info("rsaDecrypt()");
      if (m_token == null)
         throw new InitializationErrorException("m_token ist NULL, init() wurde nicht aufgerufen oder mit Fehler beendet.");
      SecurityDeviceException sex = null;
      String msg = null;
      byte[] sessionKey = null;
      byte[] theID = getId(1);
      Session session = null;

      try {
         session = m_token.openSession(Token.SessionType.SERIAL_SESSION, false, null, null);
         session.login(Session.UserType.USER, pin.toCharArray());
      } catch (TokenException e) {
         // Same login handling as in setPin: an already logged-in user is accepted and the open
         // session is kept; any other failure is recorded and the decryption block is skipped.
         if (((PKCS11Exception) e).getErrorCode() != PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN) {
            if (session != null) {
               try {
                  session.closeSession();
               } catch (TokenException te) {
               }
               session = null;
               msg = "rsaDecrypt : login failed: " + e.getMessage();
            } else
               msg = "rsaDecrypt : open session failed: " + e.getMessage();
            sex = TokenUtil.newException(e, msg);
         }
      }

      if (sex == null) {
         try {
            // setup the private decryption key we will work with
            RSAPrivateKey privateEncryptionKeyTemplate = new RSAPrivateKey();
            // The search asks for a private key with the decrypt flag and the encryption id. Only
            // the first match is used, so a second key with the same id is never tried here;
            // checkNorriviaObjects is where duplicates show up.
            privateEncryptionKeyTemplate.getDecrypt().setBooleanValue(Boolean.TRUE);
            privateEncryptionKeyTemplate.getId().setByteArrayValue(theID);
            RSAPrivateKey decryptionKey = null;
            session.findObjectsInit(privateEncryptionKeyTemplate);
            iaik.pkcs.pkcs11.objects.Object[] foundPrivateKeyObjects = session.findObjects(1);
            session.findObjectsFinal();
            if (foundPrivateKeyObjects.length > 0) {
               decryptionKey = (RSAPrivateKey) foundPrivateKeyObjects[0];
               // NeverExtractable is false for a key that has at some time been extractable. Such
               // a key is refused with UnsupportedOperationException, which leaves through the
               // finally block after logout and close.
               if (!decryptionKey.getNeverExtractable().getBooleanValue())
                  throw new de.norrivia.client.shared.exceptions.UnsupportedOperationException(
                        "Entschl\u00fcsselungsschl\u00fcssel wurde nicht auf Token generiert !");

               log.debug("algorithm for key encryption: " + algId.toString());
               // The algorithm name picks the unpadding. rsaEncryption decrypts with
               // MECHANISM_RSA_PKCS_NOHASH and uses the result directly. RSAES-OAEP decrypts raw
               // and removes the padding in software with GenericSecurityDevice.unpadOAEP, using
               // the parameters in algId. Any other name yields CryptoProviderException after
               // cleanup.
               if (algId.getName().equalsIgnoreCase("rsaEncryption")) {
                  session.decryptInit(MECHANISM_RSA_PKCS_NOHASH, decryptionKey);
                  sessionKey = session.decrypt(crypted);
               } else {
                  if (algId.getName().equalsIgnoreCase("RSAES-OAEP")) {
                     session.decryptInit(MECHANISM_RSA_PKCS_RAW, decryptionKey);
                     byte[] code = session.decrypt(crypted);
                     sessionKey = GenericSecurityDevice.unpadOAEP(code, algId);
                  } else {
                     msg = "Unsupported algorithm";
                     sex = new CryptoProviderException(msg);
                  }
               }
            } else {
               msg = "Decryption of session key failed: no decryption key";
               sex = new CryptoProviderException(msg);
            }
         } catch (TokenException e) {
            // Token errors are thrown at once as CryptoProviderException instead of being kept in
            // sex. The finally block still runs first, so the session is logged out and closed
            // before the caller sees the error.
            msg = "Decryption of session key failed. " + e.getMessage();
            log.error(msg, e);
            throw new CryptoProviderException(msg);
         } finally {
            if (session != null) {
               try {
                  try {
                     session.logout();
                  } catch (TokenException te) {
                  }
                  session.closeSession();
               } catch (TokenException te) {
               } finally {
                  session = null;
               }
            }
         }
      }
      if (sex != null) {
         log.error(msg);
         throw sex;
      }
      return sessionKey;
   }

   /**
    * Fills both templates for one key pair. The size is 1024 bits unless the mechanism reports a
    * maximum of at least 2048, and it is capped at 2048 even when the token supports more. For
    * example, a maximum of 4096 gives 2048, 1536 gives 1024, and a null mi keeps the assumed
    * maximum of 1024 and therefore also gives 1024.
    */
   protected void setTemplate(int iType, MechanismInfo mi, RSAPrivateKey privateKeyTemplate,
                              RSAPublicKey publicKeyTemplate) throws TokenException {

      // The public exponent is handed to the token as a big-endian byte array.
      byte[] publicExponent = new byte[] {1, 0, 1};
      long lTokenMaxKeySize = 1024;

      if (mi != null) {
         lTokenMaxKeySize = mi.getMaxKeySize();
      }

      long lUseKeySize = (lTokenMaxKeySize < 2048L) ? 1024L : 2048L;
      // Unlike getId there is no modulo here: 0 selects the signing id, 1 the encryption id and
      // any other value the label. The chosen string also serves as CKA_LABEL on both keys.
      String strKeyID = (iType == 0) ? STR_NORRIVIA_KEY_ID_SIGN : (iType == 1) ? STR_NORRIVIA_KEY_ID_ENCR : STR_NORRIVIA_LABEL;
      log.info("generateKeypair(): Generating " + lUseKeySize + "-Bit key.");

      // Both keys get a subject with a single common-name RDN built from STR_NORRIVIA_SUBJECT;
      // setCertificate later overwrites it with the subject of the issued certificate.
      Name n = new Name();
      n.addRDN(ObjectID.commonName, STR_NORRIVIA_SUBJECT);

      // set attributes for public key
      publicKeyTemplate.getModulusBits().setLongValue(lUseKeySize);
      publicKeyTemplate.getPublicExponent().setByteArrayValue(publicExponent);
      publicKeyTemplate.getToken().setBooleanValue(Boolean.TRUE);
      publicKeyTemplate.getId().setByteArrayValue(strKeyID.getBytes());
      publicKeyTemplate.getSubject().setByteArrayValue(n.getEncoded());
      publicKeyTemplate.getLabel().setCharArrayValue(strKeyID.toCharArray());

      // set attributes for private key
      privateKeyTemplate.getSensitive().setBooleanValue(Boolean.TRUE);
      // The private key is sensitive, non-extractable, private and stored on the token. A key
      // generated with extractable false has NeverExtractable set, which is the flag that sign and
      // rsaDecrypt demand before using the key.
      privateKeyTemplate.getExtractable().setBooleanValue(Boolean.FALSE);
      privateKeyTemplate.getPrivate().setBooleanValue(Boolean.TRUE);
      privateKeyTemplate.getToken().setBooleanValue(Boolean.TRUE);
      privateKeyTemplate.getId().setByteArrayValue(strKeyID.getBytes());
      privateKeyTemplate.getSubject().setByteArrayValue(n.getEncoded());
      privateKeyTemplate.getLabel().setCharArrayValue(strKeyID.toCharArray());

      // With mechanism info, each usage flag mirrors what the token reports for the RSA mechanism;
      // for example, a mechanism that cannot wrap gives a public key without the wrap flag.
      // Without it, only sign and decrypt on the private key and verify and encrypt on the public
      // key are enabled.
      if (mi != null) {
         publicKeyTemplate.getVerify().setBooleanValue(mi.isVerify());
         publicKeyTemplate.getVerifyRecover().setBooleanValue(mi.isVerifyRecover());
         publicKeyTemplate.getEncrypt().setBooleanValue(mi.isEncrypt());
         publicKeyTemplate.getDerive().setBooleanValue(mi.isDerive());
         publicKeyTemplate.getWrap().setBooleanValue(mi.isWrap());

         privateKeyTemplate.getSign().setBooleanValue(mi.isSign());
         privateKeyTemplate.getSignRecover().setBooleanValue(mi.isSignRecover());
         privateKeyTemplate.getDecrypt().setBooleanValue(mi.isDecrypt());
         privateKeyTemplate.getDerive().setBooleanValue(mi.isDerive());
         privateKeyTemplate.getUnwrap().setBooleanValue(mi.isUnwrap());
      } else {
         privateKeyTemplate.getSign().setBooleanValue(Boolean.TRUE);
         privateKeyTemplate.getDecrypt().setBooleanValue(Boolean.TRUE);

         publicKeyTemplate.getVerify().setBooleanValue(Boolean.TRUE);
         publicKeyTemplate.getEncrypt().setBooleanValue(Boolean.TRUE);
      }

      // Key type and object class are removed from both templates, so they are not sent with the
      // generation request.
      publicKeyTemplate.getKeyType().setPresent(false);
      publicKeyTemplate.getObjectClass().setPresent(false);
      privateKeyTemplate.getKeyType().setPresent(false);
      privateKeyTemplate.getObjectClass().setPresent(false);

      // Runs last, so token-specific code can add to or override any attribute set above.
      setTemplateTokenSpecific(privateKeyTemplate, publicKeyTemplate);
   }

   /**
    * Per-token hook that setTemplate calls with both finished templates, right before key
    * generation.
    */
   abstract public void setTemplateTokenSpecific(RSAPrivateKey privateKeyTemplate,
                                                 RSAPublicKey publicKeyTemplate) throws TokenException;

   /**
    * initToken runs before the try, so its failure propagates without any session cleanup and
    * before any key exists. On success its returned PUK code becomes the result. After that, one
    * read-write session logs in with inPin and generates two pairs in order: signing (iKey 0),
    * then encryption (iKey 1). Each step is reported to the optional listener before it starts.
    */
   @Override
   protected synchronized String generateKeypair(String inPin, String activationCode, RegistrationStepListener registrationStepListener) throws SecurityDeviceException {
      SecurityDeviceException sex = null;
      String msg = null;
      Session session = null;
      log.info("generateKeypair()");
      log.debug("Thread: " + Thread.currentThread());
      if (m_token == null) {
         throw new InitializationErrorException("m_token ist NULL, init() wurde nicht aufgerufen oder mit Fehler beendet.");
      }

      String pukCode = initToken(STR_NORRIVIA_LABEL, inPin);
      try {
         // check for needed mechanisms
         MechanismInfo mechInfoRsaPkcs = null;
         mechInfoRsaPkcs = m_token.getMechanismInfo(MECHANISM_RSA_PKCS_NOHASH);

         // If the RSA mechanism is missing, no session is opened and no key is generated, but the
         // token has already been initialised by initToken.
         if (mechInfoRsaPkcs == null) {
            msg = "No mechanism RSA_PKCS";
            sex = new CryptoProviderException(msg);
         } else {
            session = m_token.openSession(Token.SessionType.SERIAL_SESSION, true, null, null);
            session.login(Session.UserType.USER, inPin.toCharArray());

            for (int iKey = 0; iKey < 2; iKey++) {
               // Once a capability check fails, sex ends the loop. A mechanism that can sign but
               // not encrypt therefore leaves the signing pair already generated on the token when
               // the error is thrown.
               if (sex != null) break;
               MechanismInfo mi = null;
               switch (iKey) {
                  case 0:
                     if (registrationStepListener != null) {
                        registrationStepListener.onStep(RegistrationStepListener.RegistrationStepEvent.GENKEYPAIR_DIGITAL_SIGNATURE);
                     }
                     if (mechInfoRsaPkcs != null && mechInfoRsaPkcs.isSign())
                        mi = mechInfoRsaPkcs;
                     else {
                        msg = "No signing mechanism RSA_PKCS";
                        sex = new CryptoProviderException(msg);
                     }
                     break; // signing keys
                  case 1:
                     if (registrationStepListener != null) {
                        registrationStepListener.onStep(RegistrationStepListener.RegistrationStepEvent.GENKEYPAIR_KEY_ENCRYPTION);
                     }
                     if (mechInfoRsaPkcs != null && mechInfoRsaPkcs.isEncrypt())
                        mi = mechInfoRsaPkcs;
                     else {
                        msg = "No encryption mechanism RSA_PKCS";
                        sex = new CryptoProviderException(msg);
                     }
                     break; // encryption keys
               }
               if (sex == null) {
                  RSAPublicKey publicKeyTemplate = new RSAPublicKey();
                  RSAPrivateKey privateKeyTemplate = new RSAPrivateKey();
                  // Each pair gets fresh templates, so attributes of the first pair do not carry
                  // over. Both keys are written to the token because setTemplate sets the token
                  // flag on each.
                  setTemplate(iKey, mi, privateKeyTemplate, publicKeyTemplate);
                  session
                        .generateKeyPair(new Mechanism(0), publicKeyTemplate, privateKeyTemplate);
               }
            }
         }
      } catch (TokenException e) {
         // Token errors from any step, including a login with a wrong inPin, are converted here
         // and thrown only after the session has been logged out and closed.
         msg = "generateKeypair: " + e.getMessage();
         sex = TokenUtil.newException(e, msg);
      } finally {
         if (session != null) {
            try {
               try {
                  session.logout();
               } catch (TokenException te) {
               }
               session.closeSession();
            } catch (TokenException te) {
            } finally {
               session = null;
            }
         }
      }
      if (sex != null) {
         log.error(msg);
         throw sex;
      }
      return pukCode;
   }

   /**
    * The token must pass isTokenInitialized. The reply is parsed first, then every certificate on
    * the token is removed before any ContentInfo is checked. A reply rejected inside the loop
    * therefore leaves the token without certificates.
    */
   @Override
   public void importReply(byte[] inCertificates, String inUserPin) throws SecurityDeviceException, IOException {
      log.debug("++importReply()");
      log.debug("Thread: " + Thread.currentThread());
      if (m_token == null) {
         throw new InitializationErrorException("m_token ist NULL, init() wurde nicht aufgerufen oder mit Fehler beendet.");
      }

      try {
         if (!isTokenInitialized(m_token)) {
            throw new InitializationErrorException(
                  "Der Token ist noch nicht oder nicht mehr für Norrivia initialisiert, führen Sie die Registrierung (erneut) aus");
         }
      } catch (TokenException e) {
         throw TokenUtil.newException(e, "TokenInfo nicht abrufbar.");
      }


      Util.dumpPkcs7Reply(inCertificates);

      ContentInfo content = null;
      // parseASN1 may yield several top-level objects. Each must be a PKCS#7 signedData
      // ContentInfo, and because of the breaks below each one contributes at most one stored key
      // certificate.
      ASN1[] a = parseASN1(inCertificates);

      Certificate[] certChain;
      int iKeys = 0;

      // remove certificates of a previous registration
      removeAllCertificates(inUserPin);

      for (int iObjNr = 0; iObjNr < a.length; iObjNr++) {
         ASN1Object asn1Obj = a[iObjNr].toASN1Object();

         try {
            content = new ContentInfo(asn1Obj); // this is a PKCS#7 package
         } catch (CMSParsingException e) {
            log.error(e.getMessage());
            throw new InvalidDeviceException("importReply: invalid PKCS7 reply: ", e);
         }

         if (!content.getContentType().equals(ObjectID.pkcs7_signedData)) // no PKCS#7 reply!?
            throw new InvalidDeviceException("importReply: invalid PKCS7 reply.");

         SignedData sd = (SignedData) content.getContent();

         certChain = sd.getCertificates();
         String keyName = "";

         // The token's own public keys are the reference: a certificate is matched to a key pair
         // by comparing encoded public-key bytes, so the order of certificates in the reply does
         // not matter. Both keys are fetched again for every ContentInfo.
         byte[] signatureKeyData = getPublicKey(0).getEncoded();
         byte[] encryptionKeyData = getPublicKey(1).getEncoded();

         // OK, look to each of the certificates
         for (int iCertNr = 0; iCertNr < certChain.length; iCertNr++) {
            Certificate effectiveCert = certChain[iCertNr];
            byte[] ubDerKey = effectiveCert.getPublicKey().getEncoded();

            // A match with the signing key stores the whole certificate array as type 0, and
            // setCertificate treats index 0 as the user certificate. A match with the encryption
            // key stores only the first certificate of the array, as type 1.
            if (Arrays.equals(ubDerKey, signatureKeyData)) { // signature certificate with complete chain
               setCertificate(certChain, keyName, 0, inUserPin);
               iKeys++;
               break;
            } else {
               if (Arrays.equals(ubDerKey, encryptionKeyData)) {// encryption certificate without
                  // chain
                  setCertificate(new Certificate[] {certChain[0]}, keyName, 1, inUserPin);
                  iKeys++;
                  break;
               }
            }
         }
      }
      // At least two matches are needed across all objects. For example, one signedData with the
      // signing chain plus a second with the encryption certificate gives iKeys 2. A reply with a
      // single signedData can give at most 1 and is rejected here.
      if (iKeys < 2)
         throw new InvalidDeviceException("importReply: Fehler im PKCS7 reply (unvollständig oder falsche Zertifikate)");
      // After storing, checkNorriviaObjects re-initialises the module and checks that each key and
      // certificate object exists exactly once.
      checkNorriviaObjects(inUserPin, inCertificates);
      log.debug("--importReply()");
   }

   @Override
   public byte[] sign(byte[] dataToSign, String strPin, int keyCertType) throws SecurityDeviceException {
      // Signs with the private key whose id comes from getId(keyCertType), reduced modulo 2, so 0
      // uses the signing key and 1 the encryption key. The token must pass isTokenInitialized, and
      // the read-only session logs in with strPin, or with a null PIN on a protected
      // authentication path.
      log.info("+++sign()");
      log.debug("Thread: " + Thread.currentThread());
      if (m_token == null) {
         throw new InitializationErrorException("m_token ist NULL, init() wurde nicht aufgerufen oder mit Fehler beendet.");
      }

      byte[] signature = null;
      byte[] tbs = null;
      SecurityDeviceException sex = null;
      String msg = null;
      byte[] theID = getId(keyCertType);
      Session session = null;
      try {
         if (!isTokenInitialized(m_token)) {
            throw new InitializationErrorException(
                  "Der Token ist noch nicht oder nicht mehr für Norrivia initialisiert, führen Sie die Registrierung (erneut) aus");
         }
         session = m_token.openSession(Token.SessionType.SERIAL_SESSION, false, null, null);
         if (isProtectedAuthenticationPath) {
            session.login(Session.UserType.USER, null);
         } else {
            session.login(Session.UserType.USER, strPin.toCharArray());
         }
      } catch (TokenException e) {
         if (((PKCS11Exception) e).getErrorCode() != PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN) {
            if (session != null) {
               try {
                  session.closeSession();
               } catch (TokenException te) {
               }
               session = null;
               msg = "sign : login failed: " + e.getMessage();
            } else
               msg = "sign : open session failed: " + e.getMessage();
            sex = TokenUtil.newException(e, msg);
         }
      }
      if (log.isDebugEnabled()) {
         log.debug("dataToSign:");
         log.debug(Util.toString(dataToSign));
      }

      if (sex == null) {
         try {
            // setup the private signing key
            RSAPrivateKey privSignTemplate = new RSAPrivateKey();
            // The template asks for the sign flag and the id, and only the first matching key is
            // used.
            privSignTemplate.getSign().setBooleanValue(Boolean.TRUE);
            privSignTemplate.getId().setByteArrayValue(theID);

            iaik.pkcs.pkcs11.objects.Object[] foundPrivateKeyObjects = null;
            // search
            session.findObjectsInit(privSignTemplate);

            foundPrivateKeyObjects = session.findObjects(1);

            session.findObjectsFinal();

            // A missing key gives InvalidDeviceException, and no signing mechanism is started.
            if (foundPrivateKeyObjects == null || foundPrivateKeyObjects.length == 0) {
               msg = "sign : Signature key not found";
               sex = new InvalidDeviceException(msg);
            } else {

               RSAPrivateKey privSignKey = (RSAPrivateKey) foundPrivateKeyObjects[0];
               // The modulus is needed by padPSS below to size the encoded block.
               byte[] bModulus = privSignKey.getModulus().getByteArrayValue();

               if (!privSignKey.getNeverExtractable().getBooleanValue())
                  throw new de.norrivia.client.shared.exceptions.UnsupportedOperationException(
                        "Signaturschlüssel wurde nicht auf Token generiert !");

               // check available mechanisms
               if (bFoundRsaRaw) {
                  // build the PSS padding
                  log.debug("Using RSA-PSS: " + MECHANISM_RSA_PKCS_RAW.getName());
                  // In PSS mode the SHA-256 encoding is built in software by padPSS against the
                  // modulus, which is read as an unsigned BigInteger, and the token only applies
                  // the raw RSA operation. HASH_ALGORITHM is not used on this path.
                  MessageDigest md = MessageDigest.getInstance("SHA-256");
                  tbs = GenericSecurityDevice.padPSS(dataToSign, md, new BigInteger(1,
                        bModulus));
                  session.signInit(MECHANISM_RSA_PKCS_RAW, privSignKey);
               } else {
                  log.debug("Using RSA-V1.5: " + MECHANISM_RSA_PKCS_NOHASH.getName());
                  // Otherwise the data is hashed with HASH_ALGORITHM and wrapped in a DigestInfo,
                  // so the hash algorithm identifier is part of the block that
                  // MECHANISM_RSA_PKCS_NOHASH signs.
                  MessageDigest md = MessageDigest.getInstance(HASH_ALGORITHM.getImplementationName());
                  byte[] digest = md.digest(dataToSign);

                  // need to prepend the hash value with the digest info
                  DigestInfo digestInfo = new DigestInfo(HASH_ALGORITHM, digest);
                  tbs = digestInfo.toByteArray();

                  // sign the data using the private signing key and the CKM_RSA_PKCS
                  // mechanism
                  session.signInit(MECHANISM_RSA_PKCS_NOHASH, privSignKey);
               }
               if (log.isDebugEnabled()) {

                  log.debug("tbsData:");
                  log.debug(Util.toString(tbs));
               }
               // Both paths pass the prepared block tbs to the token in a single sign call;
               // dataToSign itself is never sent.
               signature = session.sign(tbs);
            }
         } catch (NoSuchAlgorithmException e) {
            // A missing hash algorithm and a padding error from padPSS both become
            // CryptoProviderException, while token errors go through TokenUtil. All of them are
            // thrown only after the finally block has logged out and closed the session.
            msg = "sign : Signature failed: " + e.getMessage();
            sex = new CryptoProviderException(msg, e);
         } catch (TokenException e) {
            msg = "sign : Signature failed: " + e.getMessage();
            log.error(msg);
            sex = TokenUtil.newException(e, msg);
         } catch (BadPaddingException e) {
            msg = "sign : Signature failed: " + e.getMessage();
            sex = new CryptoProviderException(msg, e);
         } finally {
            if (session != null) {
               try {
                  try {
                     session.logout();
                  } catch (TokenException te) {
                  }
                  session.closeSession();
               } catch (TokenException te) {
               } finally {
                  session = null;
               }
            }
         }
      }
      if (sex != null) {
         log.error(msg);
         throw sex;
      }
      log.info("---sign()");
      return signature;
   }

   /**
    * Get public key for certtype keyCertType
    *
    * @param keyCertType 0 = signature, 1 = encryption
    * @return PublicKey public part of key pair
    */
   @Override
   protected PublicKey getPublicKey(int keyCertType) throws SecurityDeviceException {
      // Reads the first public-key object with the id from getId without logging in, so the search
      // sees only objects readable in a public session. The key is rebuilt as a JCA RSA key from
      // its modulus and public exponent. If no object is found, InvalidDeviceException is thrown.
      log.info("getPublicKey()");
      log.debug("Thread: " + Thread.currentThread());
      if (m_token == null)
         throw new InitializationErrorException("m_token ist NULL, init() wurde nicht aufgerufen oder mit Fehler beendet.");
      PublicKey cryPublic = null;
      SecurityDeviceException sex = null;
      String msg = null;
      Session session = null;
      try {
         byte[] keyID = getId(keyCertType);
         RSAPublicKey pkey = new RSAPublicKey();
         pkey.getId().setByteArrayValue(keyID);
         session = m_token.openSession(Token.SessionType.SERIAL_SESSION, false, null, null);
         iaik.pkcs.pkcs11.objects.Object[] publicKeys = null;
         session.findObjectsInit(pkey);
         publicKeys = session.findObjects(1);
         session.findObjectsFinal();

         if (publicKeys.length == 0) {
            msg = "public key not found";
            sex = new InvalidDeviceException(msg);
         } else {
            // get public key of already existing key pair
            pkey = (RSAPublicKey) publicKeys[0];
            // Both values are read with signum 1, so a leading byte at or above 0x80 is not taken
            // as a sign. For example, a modulus starting with 0xC3 stays positive instead of
            // becoming negative.
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(new BigInteger(1,
                  pkey.getModulus().getByteArrayValue()), new BigInteger(1, pkey
                  .getPublicExponent().getByteArrayValue()));
            KeyFactory kf = KeyFactory.getInstance("RSA");
            cryPublic = kf.generatePublic(keySpec);
         }
      } catch (TokenException e) {
         msg = e.getMessage();
         sex = TokenUtil.newException(e, "find public key failed");
      } catch (NoSuchAlgorithmException e) {
         msg = e.getMessage();
         sex = new CryptoProviderException("find public key failed", e);
      } catch (InvalidKeySpecException e) {
         msg = e.getMessage();
         sex = new CryptoProviderException("find public key failed", e);
      } finally {
         if (session != null) {
            try {
               session.closeSession();
            } catch (TokenException te) {
            }
         }
         session = null;
      }
      if (sex != null) {
         log.error(msg);
         throw sex;
      }

      return cryPublic;
   }

   /**
    * Get certificate referred by iType.
    *
    * @param iType 0 = signature, 1 = encryption
    * @return X509Certificate certificate which holds the specified public key as subject
    */
   @Override
   protected X509Certificate getCertificate(int iType) throws SecurityDeviceException {
      // After the isTokenInitialized check, reads the first certificate object with the matching
      // id without logging in and parses its CKA_VALUE as an X.509 certificate. A parse failure
      // becomes CryptoProviderException without the parser's message, which is only logged.
      log.debug("+++getCertificate()");
      log.debug("Thread: " + Thread.currentThread());
      if (m_token == null) {
         throw new InitializationErrorException("m_token ist NULL, init() wurde nicht aufgerufen oder mit Fehler beendet.");
      }
      iaik.x509.X509Certificate cert = null;
      SecurityDeviceException sex = null;
      String msg = null;
      Session session = null;
      byte[] keyID = getId(iType);

      X509PublicKeyCertificate cargo = new X509PublicKeyCertificate();
      cargo.getId().setByteArrayValue(keyID);
      try {
         if (!isTokenInitialized(m_token)) {
            throw new InitializationErrorException(
                  "Der Token ist noch nicht oder nicht mehr für Norrivia initialisiert, führen Sie die Registrierung (erneut) aus");
         }
         session = m_token.openSession(Token.SessionType.SERIAL_SESSION, false, null, null);
         iaik.pkcs.pkcs11.objects.Object[] certificate = null;
         session.findObjectsInit(cargo);
         certificate = session.findObjects(1);
         session.findObjectsFinal();
         if (certificate.length == 0) {
            msg = "find certificate failed";
            sex = new InvalidDeviceException("find certificate failed");
         } else {
            cert = new iaik.x509.X509Certificate(((X509PublicKeyCertificate) certificate[0])
                  .getValue().getByteArrayValue());
         }
      } catch (TokenException e) {
         msg = e.getMessage();
         sex = TokenUtil.newException(e, "find certificate failed");
      } catch (CertificateException e) {
         msg = e.getMessage();
         sex = new CryptoProviderException("find certificate failed");
      } finally {
         if (session != null) {
            try {
               session.closeSession();
            } catch (TokenException te) {
            }
            session = null;
         }
      }
      if (sex != null) {
         log.error(msg);
         throw sex;
      }
      log.debug("---getCertificate()");
      return cert;
   }

   /**
    * Fragt die Funktionalitaet des Token ab und liefert die maximale Schluessellaenge.
    *
    * @return maximale Schluessellaenge in Bit
    */
   @Override
   public long getMaxKeySize() {
      // Returns the maximum RSA key size in bits only if the RSA mechanism can sign, and 0
      // otherwise. Any exception from the query, including a NullPointerException when m_token is
      // still null, is logged at debug and also gives 0.
      log.debug("++getMaxKeySize()");
      long maxKeySize = 0;

      MechanismInfo miRsaPkcs = null;
      try {
         miRsaPkcs = m_token.getMechanismInfo(MECHANISM_RSA_PKCS_NOHASH);
      } catch (Exception e) {
         log.debug("getMaxKeySize: Cannot get MechanismInfo for " + MECHANISM_RSA_PKCS_NOHASH
               .getName() + ": " + e.getMessage());
      }
      if (miRsaPkcs != null && miRsaPkcs.isSign()) {
         maxKeySize = miRsaPkcs.getMaxKeySize();
      } else {
         log.info("Mechanism " + MECHANISM_RSA_PKCS_NOHASH.getName() + " not supported.");
         maxKeySize = 0;
      }
      log.debug("--getMaxKeySize()");
      return maxKeySize;
   }

   /**
    * Delete appropriate public and private key objects as well as certificate from the Norrivia
    * partition of the token.
    */
   protected synchronized void deleteNorriviaObjects(String inUserPin) throws SecurityDeviceException {
      // Destroys every match, not only the first, for both ids (signing, then encryption), in this
      // order: certificates, private keys, public keys. A token that isTokenInitialized rejects is
      // left untouched and the method returns quietly. closeAllSessions ends every session this
      // application holds on the token, so no other operation may be using a session at the same
      // time.
      log.debug("+deleteNorriviaObjects()");
      String msg = null;
      if (m_token == null) {
         throw new InitializationErrorException("m_token ist NULL, init() wurde nicht aufgerufen oder mit Fehler beendet.");
      }
      Session mySession = null;
      try {
         if (!isTokenInitialized(m_token)) {
            return;
         }
         m_token.closeAllSessions();
         mySession = m_token.openSession(Token.SessionType.SERIAL_SESSION, true, null, null);
         mySession.login(Session.UserType.USER, inUserPin.toCharArray());
         X509PublicKeyCertificate zertSuchMuster = null;
         iaik.pkcs.pkcs11.objects.Object zertObject[] = null;
         RSAPublicKey publicKeyTemplate = null;
         RSAPrivateKey privateKeyTemplate = null;

         zertSuchMuster = new X509PublicKeyCertificate();
         byte[] bId = getId(0);
         zertSuchMuster.getId().setByteArrayValue(bId);
         mySession.findObjectsInit(zertSuchMuster);
         zertObject = mySession.findObjects(1);

         // Each loop destroys the object just found and asks the same active search for the next
         // one, until a call returns nothing; findObjectsFinal then frees the session for the next
         // search.
         while (zertObject.length > 0) {
            mySession.destroyObject(zertObject[0]);
            zertObject = mySession.findObjects(1);
         }
         mySession.findObjectsFinal();

         zertSuchMuster = new X509PublicKeyCertificate();
         bId = getId(1);
         zertSuchMuster.getId().setByteArrayValue(bId);
         mySession.findObjectsInit(zertSuchMuster);
         zertObject = mySession.findObjects(1);

         while (zertObject.length > 0) {
            mySession.destroyObject(zertObject[0]);
            zertObject = mySession.findObjects(1);
         }
         mySession.findObjectsFinal();

         privateKeyTemplate = new RSAPrivateKey();
         bId = getId(0);
         privateKeyTemplate.getId().setByteArrayValue(bId);
         mySession.findObjectsInit(privateKeyTemplate);
         zertObject = mySession.findObjects(1);

         while (zertObject.length > 0) {
            mySession.destroyObject(zertObject[0]);
            zertObject = mySession.findObjects(1);
         }
         mySession.findObjectsFinal();

         privateKeyTemplate = new RSAPrivateKey();
         bId = getId(1);
         privateKeyTemplate.getId().setByteArrayValue(bId);
         mySession.findObjectsInit(privateKeyTemplate);
         zertObject = mySession.findObjects(1);

         while (zertObject.length > 0) {
            mySession.destroyObject(zertObject[0]);
            zertObject = mySession.findObjects(1);
         }
         mySession.findObjectsFinal();

         publicKeyTemplate = new RSAPublicKey();
         bId = getId(0);
         publicKeyTemplate.getId().setByteArrayValue(bId);
         mySession.findObjectsInit(publicKeyTemplate);
         zertObject = mySession.findObjects(1);

         while (zertObject.length > 0) {
            mySession.destroyObject(zertObject[0]);
            zertObject = mySession.findObjects(1);
         }
         mySession.findObjectsFinal();

         publicKeyTemplate = new RSAPublicKey();
         bId = getId(1);
         publicKeyTemplate.getId().setByteArrayValue(bId);
         mySession.findObjectsInit(publicKeyTemplate);
         zertObject = mySession.findObjects(1);

         while (zertObject.length > 0) {
            mySession.destroyObject(zertObject[0]);
            zertObject = mySession.findObjects(1);
         }
         mySession.findObjectsFinal();
      } catch (TokenException te) {
         msg = "NORRIVIA-Objekte konnten nicht bereinigt werden: " + te.getMessage();
         throw TokenUtil.newException(te, msg);
      } finally {
         if (mySession != null) {
            // Cleanup errors are ignored, so they never replace a TokenException that is already
            // being thrown.
            try {
               mySession.logout();
               mySession.closeSession();
            } catch (TokenException te) {
            }
            mySession = null;
         }
      }

      log.debug("-deleteNorriviaObjects()");
   }

   /**
    * Delegates to the subclass's registerNorriviaMemberIdNr with the same PIN and listener.
    */
   @Override
   public RegistrationInfo registerNorriviaMemberNpaDelegate(String pin, RegistrationStepListener registrationStepListener) throws SecurityDeviceException {
      return registerNorriviaMemberIdNr(pin, registrationStepListener);
   }

   /**
    * Set Zertifikat-Kette keyNameExt beginnend mit Nutzerzertifikat in Zertifikat
    * Speicherbereich.<br>
    *
    * @param cert Zertifikat(en)
    * @param KeyNameExt Zusatzinformation zur Subject des Nutzer Zertifikats
    * @param iType 0 = Signatur, 1 = Verschluesselung
    */
   @Override
   protected synchronized void setCertificate(Certificate[] cert, String KeyNameExt, int iType,
                                              String inUserPin)
         throws SecurityDeviceException {
      // Stores a certificate array as public certificate objects in a read-write session logged in
      // as user. Index 0 gets the id and label of its key type and also copies its subject onto
      // every RSA key with that id. Later entries become ISSUER-n objects. Objects are only
      // created, never replaced, so old certificates have to be removed beforehand, as importReply
      // does with removeAllCertificates.
      SecurityDeviceException sex = null;
      String msg = null;
      Session session = null;
      log.info("+++setCertificate()");
      log.debug("Thread: " + Thread.currentThread());
      if (m_token == null) {
         throw new InitializationErrorException("m_token ist NULL, init() wurde nicht aufgerufen oder mit Fehler beendet.");
      }

      try {
         session = m_token.openSession(Token.SessionType.SERIAL_SESSION, true, null, null);
         session.login(Session.UserType.USER, inUserPin.toCharArray());
      } catch (TokenException e) {
         if (((PKCS11Exception) e).getErrorCode() != PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN) {
            if (session != null) {
               try {
                  session.closeSession();
               } catch (TokenException te) {
               }
               session = null;
               msg = "setCertificate : login failed: " + e.getMessage();
            } else
               msg = "setCertificate : open session failed: " + e.getMessage();

            sex = TokenUtil.newException(e, msg);
         }
      }
      // Open or login failures are thrown before the loop, so a wrong PIN writes nothing.
      if (sex != null) {
         log.error(msg);
         throw sex;
      }

      try {
         for (int iCertChainIdx = 0; iCertChainIdx < cert.length; iCertChainIdx++) {
            char[] label;
            byte[] id;

            // Adding 100 for every chain element after the first sends those elements to the
            // default case. For example, iType 0 with index 2 gives 102, which is stored as
            // "ISSUER-2". Only index 0 gets the NORRIVIA_SIGN or NORRIVIA_ENCR id.
            switch (iType + (iCertChainIdx == 0 ? 0 : 100)) {
               case 0: // user signature key
                  label = STR_NORRIVIA_KEY_ID_SIGN.toCharArray();
                  id = STR_NORRIVIA_KEY_ID_SIGN.getBytes();
                  break;
               case 1: // user encryption key
                  label = STR_NORRIVIA_KEY_ID_ENCR.toCharArray();
                  id = STR_NORRIVIA_KEY_ID_ENCR.getBytes();
                  break;
               default: // certificates for authorities
                  String name = "ISSUER-" + iCertChainIdx;
                  id = name.getBytes();
                  label = name.toCharArray();
            }
            // Each entry is re-parsed from its encoding into the IAIK certificate class, which
            // supplies the DER subject, issuer and serial number.
            iaik.x509.X509Certificate c = new iaik.x509.X509Certificate(cert[iCertChainIdx]
                  .getEncoded());

            // The serial-number attribute holds the full DER INTEGER, tag and length included, not
            // just the value bytes. For example, serial 5 is stored as 02 01 05.
            INTEGER i = new INTEGER(c.getSerialNumber());

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DerCoder.encodeTo(i, baos); // get ASN.1 DER-encoding
            byte[] serialNumber = baos.toByteArray();

            // build attributes of the certificate
            X509PublicKeyCertificate certificateTemplate = new X509PublicKeyCertificate();

            // Certificates are token objects but not private, so they can be read later without
            // login, which is how getCertificate and getPublicKey-style lookups reach them.
            certificateTemplate.getToken().setBooleanValue(Boolean.TRUE);
            certificateTemplate.getPrivate().setBooleanValue(Boolean.FALSE);
            certificateTemplate.getLabel().setCharArrayValue(label);
            certificateTemplate.getId().setByteArrayValue(id);

            certificateTemplate.getSubject().setByteArrayValue(((Name) c.getSubjectDN())
                  .getEncoded());
            certificateTemplate.getIssuer().setByteArrayValue(((Name) c.getIssuerDN()).getEncoded());
            certificateTemplate.getSerialNumber().setByteArrayValue(serialNumber);
            byte[] value = c.getEncoded();
            certificateTemplate.getValue().setByteArrayValue(value);

            if (log.isDebugEnabled()) {
               log.debug("Setze Zertifikat[" + iCertChainIdx + "]:" + (new String(label)) + " " + Util
                     .toString(id) + " " + (new String(id)));
               log.debug(Util.toString(value));
            }

            // store certificate in card
            session.createObject(certificateTemplate);

            if (iCertChainIdx == 0) // The first item in the array is the end-user certificate.
            {
               // we also have to update the public keys by the
               // same "subject" attribute as the certificate
               RSAPublicKey keyTemplate1 = new RSAPublicKey();
               // A generic template holding only the subject attribute is applied, so every other
               // key attribute stays as it was.
               GenericTemplate template = new GenericTemplate();

               ByteArrayAttribute subjectDNAttribute = new ByteArrayAttribute(Attribute.SUBJECT);

               subjectDNAttribute.setByteArrayValue(((Name) c.getSubjectDN()).getEncoded());
               template.addAttribute(subjectDNAttribute);

               keyTemplate1.getId().setByteArrayValue(id);

               session.findObjectsInit(keyTemplate1);

               iaik.pkcs.pkcs11.objects.Object[] foundKeys = session.findObjects(1);
               // Every public key with this id is updated, not only the first; the search
               // continues after each setAttributeValues until it returns nothing.
               while (foundKeys.length > 0) {
                  keyTemplate1 = (RSAPublicKey) foundKeys[0];
                  session.setAttributeValues(keyTemplate1, template);
                  foundKeys = session.findObjects(1);
               }; // while
               session.findObjectsFinal();

               // we also have to update the private keys by the
               // same "subject" attribute as the certificate

               RSAPrivateKey keyTemplate2 = new RSAPrivateKey();
               // Private keys with the same id receive the same subject, so after the import the
               // keys and the user certificate share one subject name.
               keyTemplate2.getId().setByteArrayValue(id);

               session.findObjectsInit(keyTemplate2);

               foundKeys = session.findObjects(1);
               while (foundKeys.length > 0) {
                  keyTemplate2 = (RSAPrivateKey) foundKeys[0];
                  session.setAttributeValues(keyTemplate2, template);
                  foundKeys = session.findObjects(1);
               }; // while
               session.findObjectsFinal();
            } // if (iCertChainIdx==0)...
         } // for(iCertChainIdx...)
      } catch (TokenException e) {
         // A failure part-way keeps the certificates created so far on the token; nothing is
         // undone.
         msg = e.getMessage();
         sex = TokenUtil.newException(e, "update of certificate failed");
         e.printStackTrace();
      } catch (CertificateEncodingException e) {
         msg = e.getMessage();
         sex = new CryptoProviderException("certificate decoding failed: " + msg);
      } catch (IOException e) {
         msg = e.getMessage();
         sex = new CryptoProviderException("certificate decoding failed: " + msg);
      } catch (CertificateException e) {
         msg = e.getMessage();
         sex = new CryptoProviderException("certificate decoding failed: " + msg);
      } finally {
         if (session != null) {
            try {
               session.logout();
               session.closeSession();
            } catch (TokenException te) {
            }
            session = null;
         }
      }
      if (sex != null) {
         log.error(msg);
         throw sex;
      }
      log.info("---setCertificate()");
   }

   /**
    * Remove all certificates of this token.
    *
    * @param inPin
    * @throws SecurityDeviceException
    */
   private synchronized void removeAllCertificates(String inPin) throws SecurityDeviceException {
      // Deletes every X.509 public-key certificate visible to the logged-in user, whatever its id,
      // including issuer certificates stored by setCertificate. Other sessions of the application
      // are closed first. The search is restarted after each deletion, so it never continues over
      // a changed object set.
      SecurityDeviceException sex = null;
      String msg = null;
      Session session = null;
      log.info("+++removeAllCertificates()");
      log.debug("Thread: " + Thread.currentThread());
      if (m_token == null) {
         throw new InitializationErrorException("m_token ist NULL, init() wurde nicht aufgerufen oder mit Fehler beendet.");
      }

      try {
         m_token.closeAllSessions();
         session = m_token.openSession(Token.SessionType.SERIAL_SESSION, true, null, null);
         session.login(Session.UserType.USER, inPin.toCharArray());
      } catch (TokenException e) {
         if (((PKCS11Exception) e).getErrorCode() != PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN) {
            if (session != null) {
               try {
                  session.closeSession();
               } catch (TokenException te) {
               }

               session = null;
               msg = "removeAllCertificates : login failed: " + e.getMessage();
            } else
               msg = "removeAllCertificates : open session failed: " + e.getMessage();

            sex = TokenUtil.newException(e, msg);
         }
      }
      if (sex != null) {
         log.error(msg);
         throw sex;
      }
      try {
         // set attributes of template for searching
         X509PublicKeyCertificate certificateTemplate = new X509PublicKeyCertificate();

         // let's get all certificates
         session.findObjectsInit(certificateTemplate);

         // get first object
         iaik.pkcs.pkcs11.objects.Object[] foundCertificate = session.findObjects(1);
         while (foundCertificate.length > 0) {
            X509PublicKeyCertificate cert = (X509PublicKeyCertificate) foundCertificate[0];
            // The debug description is best effort: any failure while building it is swallowed,
            // and deletion goes on.
            if (log.isDebugEnabled()) {
               iaik.x509.X509Certificate c2 = null;
               try {
                  String strLabel = new String(cert.getLabel().getCharArrayValue());
                  c2 = new iaik.x509.X509Certificate(cert.getValue().getByteArrayValue());
                  String strSub = c2.getSubjectDN().getName();
                  String strIss = c2.getIssuerDN().getName();
                  V3Extension isIssuer = c2.getExtension(BasicConstraints.oid);
                  BasicConstraints bc = new BasicConstraints();
                  bc.init(isIssuer.toASN1Object());
                  boolean bIsCA = bc.ca();
                  log.debug("Lösche Zertifikat '" + strLabel + "' Subject '" + strSub + "' ausgestellt von: '" + strIss + "' mit isCA = " + bIsCA + ".");
               } catch (Exception e) {
               }
            }

            // remove this certificate in the card
            session.destroyObject(foundCertificate[0]);

            session.findObjectsFinal();
            session.findObjectsInit(certificateTemplate);

            // get the next certificates
            foundCertificate = session.findObjects(1);
         }; // while
         session.findObjectsFinal();
      } catch (TokenException e) {
         msg = e.getMessage();
         sex = TokenUtil.newException(e, "delete of certificate failed");
         e.printStackTrace();
      } finally {
         if (session != null) {
            try {
               session.logout();
               session.closeSession();
            } catch (TokenException te) {
            }
            session = null;
         }
      }
      if (sex != null) {
         log.error(msg);
         throw sex;
      }
      log.info("---removeAllCertificates()");
   }

   /**
    * Checks that each of the six Norrivia objects (two certificates, two private keys, two public
    * keys) exists exactly once. If not, writes the Base64 reply and an attribute dump to
    * Norrivia_Starsign_Stick.log in the user's home directory, then throws.
    */
   protected void checkNorriviaObjects(String inUserPin, byte[] pkcs7Reply)
         throws SecurityDeviceException {
      log.debug("+checkNorriviaObjects()");
      String msg = null;
      if (m_token == null) {
         throw new InitializationErrorException("m_token ist NULL, init() wurde nicht aufgerufen oder mit Fehler beendet.");
      }
      Session mySession = null;
      Boolean isNorriviaTokenOk = true;
      // Collects the key dumps, and on failure the certificate listing, for the report file.
      String dumpStickData = "Information about Norrivia Objects on the Stick\n";


      // All sessions are closed and the module is released and loaded again with init(device), so
      // the counts come from a fresh module state; device must still hold the parameters of the
      // first init.
      try {
         m_token.closeAllSessions();
         release(); // close module, reset, reinit the module
         this.beVerbose = false;
         init(device); // otherwize thousands of informative messages
         this.beVerbose = true;

         mySession = m_token.openSession(Token.SessionType.SERIAL_SESSION, false, null, null);
         // Logging in as user makes the private key objects visible to the searches below.
         mySession.login(Session.UserType.USER, inUserPin.toCharArray());

         int ok;
         // The one-element array lets findAndDumpObject hand back its text next to the count it
         // returns.
         String[] outObjectData = new String[1];

         // Check the current elements of the Stick: exactly one certificate, one rsa private key
         // and one rsa public key each with id NORRIVIA_SIGN and with id NORRIVIA_ENCR

         // certificate with id NORRIVIA_SIGN
         X509PublicKeyCertificate zertSuchMuster = new X509PublicKeyCertificate();
         zertSuchMuster.getId().setByteArrayValue(getId(0));
         // Each call returns found minus required. With required 1, both a missing object (-1) and
         // a duplicate (+1) mark the token as bad, and only 0 keeps it good.
         ok = findAndDumpObject(mySession, zertSuchMuster, 1, outObjectData);
         if (ok != 0) {
            isNorriviaTokenOk = false;
         }

         // certificate with id NORRIVIA_ENCR
         zertSuchMuster = new X509PublicKeyCertificate();
         zertSuchMuster.getId().setByteArrayValue(getId(1));
         ok = findAndDumpObject(mySession, zertSuchMuster, 1, outObjectData);
         if (ok != 0) {
            isNorriviaTokenOk = false;
         }

         // private key for the signature, only one should be there
         RSAPrivateKey privateKeyTemplate = new RSAPrivateKey();
         privateKeyTemplate.getId().setByteArrayValue(getId(0));
         ok = findAndDumpObject(mySession, privateKeyTemplate, 1, outObjectData);
         dumpStickData += outObjectData[0];
         if (ok != 0) {
            isNorriviaTokenOk = false;
         }

         // public key for the signature, only one should be there
         RSAPublicKey publicKeyTemplate = new RSAPublicKey();
         publicKeyTemplate.getId().setByteArrayValue(getId(0));
         ok = findAndDumpObject(mySession, publicKeyTemplate, 1, outObjectData);
         dumpStickData += outObjectData[0];
         if (ok != 0) {
            isNorriviaTokenOk = false;
         }

         // private key for the encryption, only one should be there
         privateKeyTemplate = new RSAPrivateKey();
         privateKeyTemplate.getId().setByteArrayValue(getId(1));
         ok = findAndDumpObject(mySession, privateKeyTemplate, 1, outObjectData);
         dumpStickData += outObjectData[0];
         if (ok != 0) {
            isNorriviaTokenOk = false;
         }

         // public key for the encryption, only one should be there
         publicKeyTemplate = new RSAPublicKey();
         publicKeyTemplate.getId().setByteArrayValue(getId(1));
         ok = findAndDumpObject(mySession, publicKeyTemplate, 1, outObjectData);
         dumpStickData += outObjectData[0];
         if (ok != 0) {
            isNorriviaTokenOk = false;
         }

         // Only on failure are all certificates listed. The 20 passed as expected count affects
         // only the returned value, which is not checked.
         if (!isNorriviaTokenOk) {
            // dump all certificates on the stick
            zertSuchMuster = new X509PublicKeyCertificate();
            ok = findAndDumpObject(mySession, zertSuchMuster, 20, outObjectData);
            dumpStickData += outObjectData[0];
         }
      } catch (TokenException te) {
         msg = "NORRIVIA-Objekte konnten nicht korrekt gelesen werden: " + te.getMessage();
         throw TokenUtil.newException(te, msg);
      } catch (IOException e) {
         throw new InvalidDeviceException(e);
      } finally {
         if (mySession != null) {
            try {
               mySession.logout();
               mySession.closeSession();
            } catch (TokenException te) {
            }
            mySession = null;
         }
      }

      // The report overwrites any earlier file. A header and the Base64 reply go through a new
      // FileOutputStream, then a separator line. After that stream is closed, the dumps are
      // appended through a FileWriter opened in append mode. Write errors are ignored, and
      // InvalidDeviceException is thrown either way.
      if (!isNorriviaTokenOk) {
         // Create a log output file in the user directory which contains the error details
         // of the stick error
         String myFileName = System.getProperty("user.home");
         String sPr = System.getProperty("file.separator");
         myFileName += sPr + "Norrivia_Starsign_Stick.log";
         File errorfile = new File(myFileName);
         try {
            FileOutputStream errorfileStream = new FileOutputStream(myFileName);
            errorfileStream.write("ImportReply:\n".getBytes());
            Base64OutputStream errorBase64 = new Base64OutputStream(errorfileStream);
            errorBase64.write(pkcs7Reply);
            errorBase64.flush();
            errorfileStream
                  .write("\n\n++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\n"
                        .getBytes());
            errorBase64.close();

            FileWriter fileC = new FileWriter(errorfile, true);
            fileC.write(dumpStickData);
            fileC.close();

         } catch (IOException io) {
         }
         throw new InvalidDeviceException(
               "Der NorriviaStick ist fehlerhaft, es wurde ein Fehlerreport im Home Verzeichnis erzeugt (Dateiname: Norrivia_Starsign_Stick.log) ");
      }

      log.debug("-checkNorriviaObjects()");
   }

   /**
    * Sucht alle zum Muster passenden Objekte, schreibt deren Attribute nach outObjectData[0] und
    * liefert die Abweichung der Anzahl von der erwarteten Anzahl.
    */
   private int findAndDumpObject(Session mySession, Storage zertSuchMuster, int required, String[] outObjectData) throws TokenException {
      // Runs one search to its end. It counts matches and writes each object's present attributes
      // between BEGIN and END lines naming the object class. For example, two matches with
      // required 1 return 1, none returns -1 and exactly one returns 0. An attribute whose text
      // form throws NullPointerException is left out of the dump. findObjectsFinal frees the
      // session for the next search.
      mySession.findObjectsInit(zertSuchMuster);
      iaik.pkcs.pkcs11.objects.Object zertObject[] = null;
      int iCounter = 0;
      zertObject = mySession.findObjects(1);
      String dumpData = "\n";
      iaik.pkcs.pkcs11.objects.Object cargoObject = null;
      while (zertObject.length > 0) {
         iCounter++;
         cargoObject = zertObject[0];
         dumpData += "BEGIN " + cargoObject.getObjectClass() + "\n";
         Hashtable<Long, Attribute> attributeTable = cargoObject.getAttributeTable();
         Collection<Attribute> attributeSet = attributeTable.values();
         Iterator<Attribute> iterator = attributeSet.iterator();
         while (iterator.hasNext()) {
            Attribute attributeData = iterator.next();
            if (attributeData.isPresent()) {
               try {
                  dumpData += "  " + attributeData.toString(true) + "\n";
               } catch (NullPointerException ne) {
               }
            }
         }
         dumpData += "END " + cargoObject.getObjectClass() + "\n";
         zertObject = mySession.findObjects(1);
      }
      mySession.findObjectsFinal();
      outObjectData[0] = dumpData;
      dumpData += "\n";
      return iCounter - required;
   }

   /*
    * Find the Norrivia token in the given slots
    *
    */
   protected Token findNorriviaToken(Slot[] slotsWithToken) {
      // Scans the slots in array order and returns the first token accepted by the label rules
      // below, or null if none qualifies. A slot whose information cannot be read is skipped, and
      // its error is logged only when debug logging is on.
      log.info("+findNorriviaToken()");
      log.debug("Thread: " + Thread.currentThread());
      Token m_tokenLocal = null;
      Token nextToken = null;


      log.info("------ Analyzing all Slots with token ------");
      for (int iSlotIndex = 0; iSlotIndex < slotsWithToken.length; iSlotIndex++) {
         try {

            // for pkcs#11 devices with non-utf-8 encoding
            slotsWithToken[iSlotIndex].setUtf8Encoding(false);

            // get the next slot's token
            nextToken = slotsWithToken[iSlotIndex].getToken();
            log.debug("------ Token information of Slot[" + iSlotIndex + "]: ------");

            TokenInfo tmpTokenInfo = nextToken.getTokenInfo();
            Slot theSlot = nextToken.getSlot();
            SlotInfo slotInfo = theSlot.getSlotInfo();
            if (log.isDebugEnabled()) {
               log.info("SlotID             " + theSlot.getSlotID() + "(" + iSlotIndex + ")");
               log.info("SlotDescription    " + slotInfo.getSlotDescription());
               log.info("ManufacturerID     " + tmpTokenInfo.getManufacturerID());
               log.info("Label              " + tmpTokenInfo.getLabel());
               log.info("Model              " + tmpTokenInfo.getModel());
               log.info("SerialNumber       " + tmpTokenInfo.getSerialNumber());
               log.info("TokenInitialized   " + tmpTokenInfo.isTokenInitialized());
               log.info("UserPinInitialized " + tmpTokenInfo.isUserPinInitialized());
               log.info("UserPinCountLow    " + tmpTokenInfo.isUserPinCountLow());
               log.info("UserPinFinalTry    " + tmpTokenInfo.isUserPinFinalTry());
               log.info("UserPinLocked      " + tmpTokenInfo.isUserPinLocked());
               log.info("UserPinToBeChanged " + tmpTokenInfo.isUserPinToBeChanged());
               log.info("SoPinToBeChanged   " + tmpTokenInfo.isSoPinToBeChanged());
               log.info("ProtectedAuthPath  " + tmpTokenInfo.isProtectedAuthenticationPath());
            }

            // The flag follows the token looked at last, which is the chosen one when the loop
            // breaks below.
            this.isProtectedAuthenticationPath = tmpTokenInfo.isProtectedAuthenticationPath();

            // is this token the Norrivia token we are looking for?
            String strTmpLabel = tmpTokenInfo.getLabel().trim();

            // Uninitialized tokens are accepted only by specific labels. For the blank label the
            // device data and slot description also count: it is accepted when the data lacks the
            // marker string, or the description starts with the first prefix, or it does not start
            // with the second. It is therefore refused only when the marker is present and the
            // description starts with the second prefix but not the first. This reads device,
            // which must be set beforehand.
            if (!tmpTokenInfo.isTokenInitialized()) {
               if ("Blank Token".equalsIgnoreCase(strTmpLabel)
                     && (!(device.getData().toLowerCase().contains("aet")) || ((slotInfo
                     .getSlotDescription().startsWith("Giesecke & Devrient GmbH StarSign C")) || (!slotInfo
                     .getSlotDescription().startsWith("USB CCID Smart Card Reader"))))
               ) {
                  m_tokenLocal = nextToken;
                  break;
               } else if ("Uninitialized Applet".equalsIgnoreCase(strTmpLabel))
               {
                  m_tokenLocal = nextToken;
                  break;
               } else if ("MyPKIToken".equalsIgnoreCase(strTmpLabel) || "Alpha Application".equalsIgnoreCase(strTmpLabel) // Alpha Stick
               ) {
                  m_tokenLocal = nextToken;
                  break;
               } // else...
            } // if(!isTokenInitialized())... Initialisiertes Token...
            // These labels are accepted whether the token is initialized or not, and uninitialized
            // tokens with labels not matched above also fall through to these checks.
            if ("Reseted Token".equalsIgnoreCase(strTmpLabel)
                  || "CryptoServer PKCS11 Token".equalsIgnoreCase(strTmpLabel)) {
               m_tokenLocal = nextToken;
               break;
            }
            // Last rule: any token whose trimmed label contains both words, in any case and
            // position, is taken.
            strTmpLabel = strTmpLabel.toLowerCase();
            if (strTmpLabel.contains("norrivia") && strTmpLabel.contains("stick")) {
               m_tokenLocal = nextToken;
               break;
            }
         } catch (TokenException e) {
            if (log.isDebugEnabled()) {
               log.error("Error when trying to read TokenInfo: " + e.getMessage());
            }
         }
      }// for(iSlotIndex...)
      log.info("-findNorriviaToken()");
      return m_tokenLocal;
   }

   /**
    * Logs the selected token's slot and token details at info level and its mechanism list at
    * trace level. Every error, including m_token being null, is only logged, so the method never
    * throws.
    */
   protected void logTokenInfo() {
      String msg = null;
      try {
         TokenInfo tokenInfo = m_token.getTokenInfo();
         Slot theSlot = m_token.getSlot();
         SlotInfo slotInfo = theSlot.getSlotInfo();
         log.info("");
         log.info("------ Information of selected Token: ------");
         log.info("SlotID               " + theSlot.getSlotID());
         log.info("SlotDescription      " + slotInfo.getSlotDescription());
         log.info("ManufacturerID(Slot) " + slotInfo.getManufacturerID());
         log.info("ManufacturerID(Token)" + tokenInfo.getManufacturerID());
         log.info("Label                " + tokenInfo.getLabel());
         log.info("Model                " + tokenInfo.getModel());
         log.info("SerialNumber         " + tokenInfo.getSerialNumber());
         log.info("TokenInitialized     " + tokenInfo.isTokenInitialized());
         log.info("UserPinInitialized   " + tokenInfo.isUserPinInitialized());
         log.info("UserPinCountLow      " + tokenInfo.isUserPinCountLow());
         log.info("UserPinFinalTry      " + tokenInfo.isUserPinFinalTry());
         log.info("UserPinLocked        " + tokenInfo.isUserPinLocked());
         log.info("UserPinToBeChanged   " + tokenInfo.isUserPinToBeChanged());
         log.info("SoPinToBeChanged     " + tokenInfo.isSoPinToBeChanged());
         log.info("LoginRequired        " + tokenInfo.isLoginRequired());
         log.info("ProtectedAuthPath    " + tokenInfo.isProtectedAuthenticationPath());
         log.trace("----- MECHANISM INFO: -----");

         Mechanism[] m = m_token.getMechanismList();
         for (int i = 0; i < m.length; i++) {
            log.trace(m[i].getName()
                  + "  Digest = " + m[i].isDigestMechanism()
                  + "  FullEncryptDecrypt = " + m[i].isFullEncryptDecryptMechanism()
                  + "  FullSignVerify = " + m[i].isFullSignVerifyMechanism()
                  + "  SingleOperationEncryptDecrypt = " + m[i].isSingleOperationEncryptDecryptMechanism()
                  + "  SingleOperationSignVerify = " + m[i].isSingleOperationSignVerifyMechanism());
         }
      } catch (TokenException te) {
         msg = te.getMessage();
         log.error(msg);
      } catch (Exception e) {
         msg = e.getMessage();
         log.error(msg);
      }
   }

   @Override
   public boolean resetToken() {
      // Re-initialises the token through the subclass's initToken with a fixed PIN argument. A
      // failure is logged as a warning and reported as false instead of being thrown.
      try {
         // Sets up the token again with the label that findNorriviaToken accepts as "Reseted Token",
         // so it is found again after a reset.
         initToken("Reseted Token", "123456");
      } catch (SecurityDeviceException se) {
         log.warn("Cannot reset token", se);
         return false;
      }
      return true;
   }

   /**
    * Overload without progress reporting; it passes a null listener to the two-argument version.
    */
   protected RegistrationInfo registerNorriviaMemberIdNr(String pin) throws SecurityDeviceException {
      return this.registerNorriviaMemberIdNr(pin, null);
   }

   /**
    * Registration flow of the subclass; registerNorriviaMemberNpaDelegate and the one-argument
    * overload both end here.
    */
   abstract protected RegistrationInfo registerNorriviaMemberIdNr(String inUserPinGeben, RegistrationStepListener registrationStepListener) throws SecurityDeviceException;

   /**
    * Tells whether the token already holds the setup this class expects. When it returns false,
    * importReply, sign and getCertificate throw InitializationErrorException, and
    * deleteNorriviaObjects does nothing.
    */
   abstract protected boolean isTokenInitialized(Token token) throws TokenException;

   /**
    * Initialises the token under the given label. generateKeypair passes the user PIN and returns
    * the resulting string as its PUK code, and resetToken passes a fixed value.
    */
   public abstract String initToken(String tokenLabel, String puk) throws SecurityDeviceException;
}
