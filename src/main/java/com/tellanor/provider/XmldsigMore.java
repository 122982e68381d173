/*
 * Holds algorithm URI constants from the 2001/04 and 2007/05 xmldsig-more namespaces for
 * encryption, key wrap, signature, HMAC and digest algorithms. It also offers getAlgUri, which
 * maps a JCA-style HMAC name to its URI for the SHA-1 and SHA-256 cases only.
 */
package com.tellanor.provider;

/**
 * Final with a private constructor, so it acts purely as a constant holder and static utility.
 */
@SuppressWarnings("nls")
public final class XmldsigMore {
  public static final String ENCRYPTION_KW_CAMELLIA256 = "http://www.w3.org/2001/04/xmldsig-more#kw-camellia256";
  public static final String ENCRYPTION_KW_CAMELLIA192 = "http://www.w3.org/2001/04/xmldsig-more#kw-camellia192";
  public static final String ENCRYPTION_KW_CAMELLIA128 = "http://www.w3.org/2001/04/xmldsig-more#kw-camellia128";
  public static final String ENCRYPTION_CAMELLIA256_CBC = "http://www.w3.org/2001/04/xmldsig-more#camellia256-cbc";
  public static final String ENCRYPTION_CAMELLIA192_CBC = "http://www.w3.org/2001/04/xmldsig-more#camellia192-cbc";
  public static final String ENCRYPTION_CAMELLIA128_CBC = "http://www.w3.org/2001/04/xmldsig-more#camellia128-cbc";

  /**
   * Stream cipher URI, listed apart from the Camellia block and key-wrap URIs above.
   */
  public static final String ENCRYPTION_ARCFOUR = "http://www.w3.org/2001/04/xmldsig-more#arcfour";

  /**
   * Unlike the other ECDSA URIs, this one lives in the 2007/05 namespace.
   */
  public static final String SIGNATURE_ECDSA_RIPEMD160 = "http://www.w3.org/2007/05/xmldsig-more#ecdsa-ripemd160";
  public static final String SIGNATURE_ECDSA_SHA512 = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512";
  public static final String SIGNATURE_ECDSA_SHA384 = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384";
  public static final String SIGNATURE_ECDSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256";
  public static final String SIGNATURE_ECDSA_SHA224 = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224";
  public static final String SIGNATURE_ECDSA_SHA1 = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1";
  public static final String SIGNATURE_HMAC_MD5 = "http://www.w3.org/2001/04/xmldsig-more#hmac-md5";
  public static final String SIGNATURE_HMAC_RIPEMD160 = "http://www.w3.org/2001/04/xmldsig-more#hmac-ripemd160";
  public static final String SIGNATURE_HMAC_SHA512 = "http://www.w3.org/2001/04/xmldsig-more#hmac-sha512";
  public static final String SIGNATURE_HMAC_SHA384 = "http://www.w3.org/2001/04/xmldsig-more#hmac-sha384";
  public static final String SIGNATURE_HMAC_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#hmac-sha256";
  public static final String SIGNATURE_HMAC_SHA224 = "http://www.w3.org/2001/04/xmldsig-more#hmac-sha224";
  /**
   * This URI and the next differ only in the separator before the fragment name, '#' here and '/'
   * there, so string comparisons treat them as different algorithms.
   */
  public static final String SIGNATURE_RSA_RIPEMD160_ERRATA = "http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160";
  public static final String SIGNATURE_RSA_RIPEMD160 = "http://www.w3.org/2001/04/xmldsig-more/rsa-ripemd160";
  public static final String SIGNATURE_RSA_MD5 = "http://www.w3.org/2001/04/xmldsig-more#rsa-md5";
  public static final String SIGNATURE_RSA_SHA512 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
  public static final String SIGNATURE_RSA_SHA384 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384";
  public static final String SIGNATURE_RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

  /**
   * The RSA-MGF1 signature URIs all use the 2007/05 namespace.
   */
  public static final String SIGNATURE_RSA_SHA512_MGF1 = "http://www.w3.org/2007/05/xmldsig-more#sha512-rsa-MGF1";
  public static final String SIGNATURE_RSA_SHA384_MGF1 = "http://www.w3.org/2007/05/xmldsig-more#sha384-rsa-MGF1";
  public static final String SIGNATURE_RSA_SHA256_MGF1 = "http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1";

  public static final String DIGEST_SHA384 = "http://www.w3.org/2001/04/xmldsig-more#sha384";
  public static final String DIGEST_SHA224 = "http://www.w3.org/2001/04/xmldsig-more#sha224";
  public static final String DIGEST_MD5 = "http://www.w3.org/2001/04/xmldsig-more#md5";

  /**
   * Every constant above starts with one of these two prefixes except SIGNATURE_RSA_RIPEMD160,
   * whose path uses '/' instead of '#'.
   */
  public static final String XMLDSIG_MORE_NS_2007 = "http://www.w3.org/2007/05/xmldsig-more#";
  public static final String XMLDSIG_MORE_NS_2001 = "http://www.w3.org/2001/04/xmldsig-more#";

  /**
   * Prevents instantiation.
   */
  private XmldsigMore() {

  }

  /**
   * checks the algorithm name for a predefined list and returns the underlying
   * algorithm URI if applicable. Returns null if the algorithm is not included
   * in the list of predefined algs.
   * 
   * @param algName
   *          name of the algorithm to be checked (i.e. "HmacSHA256")
   * @return the algorithm uri for the given name or null
   */
  public static String getAlgUri(String algName) {
    String ret = null;
    // Lowercasing makes every check below case-insensitive; a null name throws
    // NullPointerException here.
    algName = algName.toLowerCase();

    // Substring tests, so "HmacSHA256" becomes "hmacsha256", contains "hmac" and "sha256", and
    // returns SIGNATURE_HMAC_SHA256.
    if (algName.contains("hmac")) {
      if (algName.contains("sha1") || algName.contains("sha-1")) {
        // SHA-1 maps to the core 2000/09 xmldsig namespace URI, which this class has no constant
        // for.
        ret = "http://www.w3.org/2000/09/xmldsig#hmac-sha1";
      } else if (algName.contains("sha256") || algName.contains("sha-256")) {
        ret = SIGNATURE_HMAC_SHA256;
      }
    }

    // Other HMAC names, e.g. "HmacSHA512", and any name without "hmac" give null.
    return ret;
  }
}
