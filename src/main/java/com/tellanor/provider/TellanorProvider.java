/*
 * Extends the CMS SecurityProvider so that two operations run through standard JCA classes and
 * everything else goes to the superclass. deriveKey turns a PBKDF2 algorithm ID plus a
 * PBKDF2KeyAndParameterSpec into a key via a SecretKeyFactory, choosing the factory by the spec's
 * PRF through MAC_ALG_NAMES. wrapKey handles the PWRI-KEK algorithm. It builds a formatted block
 * around the content encryption key, encrypts it twice with one AES/CBC/NoPadding cipher, and
 * writes the generated IV back into the caller's key encryption AlgorithmID.
 */
package com.tellanor.provider;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SecurityProvider;
import iaik.pkcs.pkcs5.PBKDF2KeyAndParameterSpec;
import iaik.utils.CryptoUtils;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings({"nls", "javadoc"})
public class TellanorProvider extends SecurityProvider {

  // XORed with the first three content key bytes in wrapKey, so the three check bytes after the
  // length octet are the bitwise complement of those key bytes.
  private static final byte[] FILL_MASK = {(byte) 0xff, (byte) 0xff,
      (byte) 0xff};
  // Maps each supported HMAC PRF AlgorithmID to the JCA SecretKeyFactory name for PBKDF2 with that
  // HMAC, filled once in the static block below with the five SHA variants; deriveKey looks up the
  // spec's PRF here.
  protected static final Map<AlgorithmID, String> MAC_ALG_NAMES = new HashMap<AlgorithmID, String>();

  static {
    MAC_ALG_NAMES.put((AlgorithmID) AlgorithmID.hMAC_SHA1_.clone(),
        "PBKDF2WithHmacSHA1");
    MAC_ALG_NAMES.put((AlgorithmID) AlgorithmID.hMAC_SHA224.clone(),
        "PBKDF2WithHmacSHA224");
    MAC_ALG_NAMES.put((AlgorithmID) AlgorithmID.hMAC_SHA256.clone(),
        "PBKDF2WithHmacSHA256");
    MAC_ALG_NAMES.put((AlgorithmID) AlgorithmID.hMAC_SHA384.clone(),
        "PBKDF2WithHmacSHA384");
    MAC_ALG_NAMES.put((AlgorithmID) AlgorithmID.hMAC_SHA512.clone(),
        "PBKDF2WithHmacSHA512");
  }

  // Handles only derivation functions whose implementation name is PBKDF2; for any other name kek
  // stays null and the superclass derives the key.
  @Override
  public Key deriveKey(char[] passwort, AlgorithmID derivationAlgorithmID,
      AlgorithmParameterSpec keyDerivationParamSpec) throws NoSuchAlgorithmException,
      InvalidAlgorithmParameterException {

    // A null algorithm ID is rejected up front, before any name lookup or delegation.
    if (derivationAlgorithmID == null) {
      throw new NullPointerException(
          "Cannot derive key with null key derivation function!");
    }

    String derivationName = derivationAlgorithmID.getImplementationName();

    Key kek = null;
    // The name comparison ignores case.
    if ("PBKDF2".equalsIgnoreCase(derivationName)) {
      PBKDF2KeyAndParameterSpec spec = null;

      ASN1Object derivationAlgorithmParams = derivationAlgorithmID
          .getParameter();
      // The algorithm ID must carry encoded parameters, though password, salt, iteration count and
      // key length are all read from the spec below.
      if (derivationAlgorithmParams == null) {
        throw new IllegalArgumentException(
            "keyDerivationAlg has no parameters");
      }
      if (keyDerivationParamSpec == null) {
        throw new IllegalArgumentException(
            "keyDerivationParamSpec cannot be null");
      }
      // Only a PBKDF2KeyAndParameterSpec supplies the PRF and derived key length needed here, so
      // other spec types are refused.
      if (!(keyDerivationParamSpec instanceof PBKDF2KeyAndParameterSpec)) {
        throw new IllegalArgumentException(
            "keyDerivationParamSpec is not a PBEKeyAndParameterSpec");
      }

      spec = (PBKDF2KeyAndParameterSpec) keyDerivationParamSpec;

      // PBEKeySpec expects the key length in bits while the spec gives bytes, so a derived key
      // length of 32 becomes 256.
      PBEKeySpec pbeSpec = new PBEKeySpec(new String(spec.getPassword())
          .toCharArray(), spec.getSalt(), spec.getIterationCount(), spec
          .getDerivedKeyLength() * 8);

      // The PRF from the spec selects the factory, e.g. the HMAC-SHA256 ID gives
      // PBKDF2WithHmacSHA256.
      String algoName = MAC_ALG_NAMES.get(spec.getPrf());
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algoName);
      try {
        kek = keyFactory.generateSecret(pbeSpec);
      } catch (InvalidKeySpecException e) {
        throw new InvalidAlgorithmParameterException("Error generate key: "
            + e.getMessage(), e);
      }
    }

    // Reached with null only when the PBKDF2 branch was skipped.
    if (kek == null) {
      kek = super.deriveKey(passwort, derivationAlgorithmID,
          keyDerivationParamSpec);
    }

    return kek;

  }

  // For PWRI-KEK the keyEncryptionAlgorithm parameter must hold an inner AES AlgorithmID. On
  // success that parameter is replaced with a copy carrying the cipher's IV, so the caller's
  // AlgorithmID is modified.
  @Override
  public byte[] wrapKey(SecretKey contentEncryptionKey,
      AlgorithmID keyEncryptionAlgorithm, Key keyEncryptionKey,
      AlgorithmParameters contentEncryptionAlgorithmParams)
      throws NoSuchAlgorithmException, InvalidKeyException,
      InvalidAlgorithmParameterException, IllegalBlockSizeException,
      BadPaddingException {

    byte[] wrappedKeyBytes = null;
    if (keyEncryptionAlgorithm == null) {
      throw new NullPointerException(
          "Cannot wrap key with null key encryption algorithm!");
    }

    String kekAlgName = keyEncryptionAlgorithm.getImplementationName();

    // Case-insensitive match; a null implementation name falls to the superclass.
    if ((kekAlgName != null) && kekAlgName.equalsIgnoreCase("PWRI-KEK")) {
      ASN1Object asn1Params = keyEncryptionAlgorithm.getParameter();
      if (asn1Params == null) {
        throw new InvalidAlgorithmParameterException(
            "Cannot wrap key with PWRI_WRAP! Missing kek encryption algorihtmID parameter!");
      }
      Cipher aesCipher = null;
      AlgorithmID parameterAlgorithmID = null;
      try {
        // The outer parameter is decoded as another AlgorithmID naming the inner cipher; its name
        // must start with "aes" in any case.
        parameterAlgorithmID = new AlgorithmID(asn1Params);
        String paramAlgName = parameterAlgorithmID.getImplementationName();

        if (!paramAlgName.toLowerCase().startsWith("aes")) {
          throw new NoSuchAlgorithmException("Only AES is supported");
        }
        aesCipher = getAesCipherForPwri(keyEncryptionKey);

      } catch (CodingException e) {
        throw new InvalidAlgorithmParameterException("Invalid parameter encoding: "
            + e.getMessage());
      } catch (NoSuchAlgorithmException e) {
        throw new NoSuchAlgorithmException(
            "No implementation available for kek encryption algorithm "
                + parameterAlgorithmID.getAlgorithm().getName() + ". "
                + e.getMessage());
      } catch (NoSuchPaddingException e) {
        throw new InvalidAlgorithmParameterException("Error generate key: "
            + e.getMessage(), e);
      }

      int aesBlockSize = aesCipher.getBlockSize();

      byte[] contentEncryptionKeyBytes = contentEncryptionKey.getEncoded();
      int contentEncryptionKeySize = contentEncryptionKeyBytes.length;

      // Size of the formatted block: 4 header bytes (key length and three
      // check bytes) plus the key, padded up to a multiple of the AES block
      // size
      int unpaddingSize = contentEncryptionKeySize + 4;
      // With a 16-byte AES block and a 16-byte key: 20 % 16 = 4, padding 12, block 32. When the
      // sum is already a multiple, a whole extra block is added, e.g. a 12-byte key gives 16 + 16
      // = 32.
      int paddingSize = aesBlockSize - (unpaddingSize % aesBlockSize);
      int formattedCEKBlockSize = unpaddingSize + paddingSize;
      // An 8-byte key gives 12 + 4 = 16, which is raised here to 32.
      if (formattedCEKBlockSize < (2 * aesBlockSize)) {
        // The formatted block must cover at least two cipher blocks
        formattedCEKBlockSize = 2 * aesBlockSize;
      }

      byte[] formattedCEKBlock = new byte[formattedCEKBlockSize];
      // cek size octet
      formattedCEKBlock[0] = (byte) contentEncryptionKeySize;

      // Check bytes: complement of the first three key bytes
      CryptoUtils.xorBlock(FILL_MASK, 0, contentEncryptionKeyBytes, 0,
          formattedCEKBlock, 1, 3);

      // Now append the content encryption key
      System.arraycopy(contentEncryptionKeyBytes, 0, formattedCEKBlock, 4,
          contentEncryptionKeySize);

      // Clear content encryption key bytes
      CryptoUtils.zeroBlock(contentEncryptionKeyBytes);

      // Fill the rest with random bytes
      SecureRandom secRandom = getSecureRandom();
      // Everything after the four header bytes and the key is random fill, e.g. 32 - 16 - 4 = 12
      // bytes.
      byte[] paddingBytes = new byte[formattedCEKBlockSize
          - contentEncryptionKeySize - 4];
      secRandom.nextBytes(paddingBytes);
      System.arraycopy(paddingBytes, 0, formattedCEKBlock,
          4 + contentEncryptionKeySize, paddingBytes.length);

      // Clear padding bytes
      CryptoUtils.zeroBlock(paddingBytes);
      
      // NoPadding accepts the block because its size is a multiple of the AES block size, so
      // update returns the whole block encrypted.
      byte[] firstEncryptionResult = aesCipher.update(formattedCEKBlock);

      // store the IV generated by the cipher in the algorithm parameters
      byte[] iv = aesCipher.getIV();
      // Only when the cipher reports an IV is it stored, as an OCTET_STRING inside the inner
      // AlgorithmID, which then replaces the outer parameter.
      if (iv != null) {
        parameterAlgorithmID.setParameter(new OCTET_STRING(iv));
        keyEncryptionAlgorithm.setParameter(parameterAlgorithmID.toASN1Object());
      }

      // The second pass reuses the cipher without reinitialising, so CBC chaining continues from
      // the last ciphertext block of the first pass; the result has the formatted block's length.
      wrappedKeyBytes = aesCipher.doFinal(firstEncryptionResult);

      // clear buffer;
      CryptoUtils.zeroBlock(firstEncryptionResult);
    } else {
      // Every other key encryption algorithm is delegated unchanged.
      wrappedKeyBytes = super.wrapKey(contentEncryptionKey,
          keyEncryptionAlgorithm, keyEncryptionKey,
          contentEncryptionAlgorithmParams);
    }

    return wrappedKeyBytes;
  }

  /**
   * creates an AES/CBC/NoPadding cipher initialized for encryption, to be used
   * as the PWRI key encoding cipher
   * 
   * @param key
   *          the secret key, never null
   * @throws NoSuchAlgorithmException
   *           if there is no AES implementation available
   * @throws NoSuchPaddingException
   *           if the chosen padding is not available
   * @throws InvalidKeyException
   *           if the key is invalid to initialize the cipher
   */
  private Cipher getAesCipherForPwri(Key key) throws NoSuchAlgorithmException,
      NoSuchPaddingException, InvalidKeyException {
    // NoPadding suffices because wrapKey always passes input sized to whole AES blocks.
    Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
    byte[] keyBytes = key.getEncoded();
    // Any key type is accepted as long as its encoded bytes form a valid AES key length; otherwise
    // init throws InvalidKeyException.
    SecretKeySpec keySpec = new SecretKeySpec(keyBytes, 0, keyBytes.length,
        "AES");
    // No IV is passed, so for CBC encryption the provider generates one, which wrapKey reads back
    // with getIV.
    cipher.init(Cipher.ENCRYPT_MODE, keySpec);
    return cipher;
  }

}
