package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.client.shared.exceptions.XMLDecodingException;

import iaik.utils.Base64Exception;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.BasicConstraints;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;

import javax.crypto.interfaces.DHPublicKey;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The class Util represents generic utility methods.
 * 
 * $Id$
 */
public class Util
{
  public static final String VERSION = "$Id$";
  /**
   * The logger.
   */
  private static Logger log = LoggerFactory.getLogger(Util.class);

  /**
   * Default size of resource buffers
   */
  private static final int DEFAULT_BUFFER_SIZE = 4096;

  private Util()
  {
  }

  /**
   * Konvertiert den uebergebenen byte-Array in well formed HexaDezimal-String um.
   * 
   * @param arrayByte Zu konvertierender byte-Array.
   * @param offset Offset im Array.
   * @param length Laenge des zu konvertierenden bereichs im Array.
   * @param separator Separator zwischen den Byte-Ziffernpaaren.
   * @return well formed HexaDezimal-String.
   */
  public static String toString(byte[] arrayByte, int offset, int length, String separator)
  {
    // Clamps a range that runs past the array end to the bytes that remain, so an oversized length
    // prints to the end instead of failing.
    if (arrayByte.length < offset + length)
    {
      length = arrayByte.length - offset;
    }

    // Two hex digits per byte; separators grow the buffer past this initial capacity. An empty
    // range yields "".
    StringBuffer stringbuffer = new StringBuffer(2 * length);
    boolean flag = true;
    for (int k = 0; k < length; k++)
    {
      // The separator goes only between pairs, never before the first or after the last. Example:
      // {0x0A, 0xFF} gives "0A:FF".
      if (flag)
      {
        flag = false;
      }
      else
      {
        stringbuffer.append(separator);
      }
      stringbuffer.append(toString(arrayByte[offset + k]));
    }
    return stringbuffer.toString();
  }

  /**
   * Konvertiert den uebergebenen byte-Array in well formed HexaDezimal-String um.
   * 
   * @param arrayByte Zu konvertierender byte-Array.
   * @param offset Offset im Array.
   * @param length Laenge des zu konvertierenden bereichs im Array.
   * @return well formed HexaDezimal-String.
   */
  public static String toString(byte[] arrayByte, int offset, int length)
  {
    return toString(arrayByte, offset, length, ":");
  }

  /**
   * Konvertiert den uebergebenen byte-Array in well formed HexaDezimal-String um.
   * 
   * @param arrayByte Zu konvertierender byte-Array.
   * @return well formed HexaDezimal-String.
   */
  public static String toString(byte[] arrayByte)
  {
    return toString(arrayByte, 0, arrayByte.length);
  }

  /**
   * Konvertiert den uebergebenen byte in well formed HexaDezimal-String um.
   * 
   * @param singleByte Zu konvertierender byte.
   * @return well formed HexaDezimal-String.
   */
  public static String toString(byte singleByte)
  {
    StringBuffer stringbuffer = new StringBuffer(2);
    // The high nibble is masked before shifting, so a negative byte's sign extension cannot leak
    // into the digit. Example: (byte) 0xC3 gives i = 12 and j = 3.
    int i = (singleByte & 0xf0) >> 4;
    int j = singleByte & 0xF;
    // 65 is 'A' and 48 is '0', so 12 maps to 'C' and 3 to '3', giving "C3". Letters are always
    // uppercase.
    stringbuffer.append(Character.valueOf((char) (i > 9 ? (65 + i) - 10 : 48 + i)));
    stringbuffer.append(Character.valueOf((char) (j > 9 ? (65 + j) - 10 : 48 + j)));
    return stringbuffer.toString();
  }

  /**
   * Converts a byte array to a String of the format '1:0:5:3:...' where the values are hexadecimal.
   * 
   * @param in the Byte Array to be converted to String
   * @return the String consisting of the Byte Array values
   */
  public static String byteArrayToHexString(byte[] in)
  {
    String rslt;
    // Null and empty input both return null rather than "".
    if ((in != null) && (in.length > 0))
    {
      byte ch = 0x00;
      int i = 0;
      String[] hexChars =
      {
          "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"
      };
      // n bytes need 2n digits and n - 1 colons, which is 3n - 1. The empty case is excluded
      // above, so this is at least 2.
      StringBuffer out = new StringBuffer((in.length * 3) - 1);
      // Every byte but the last is followed by ':'. The last byte is handled after the loop with
      // no trailing separator, e.g. {0x01, 0xAB} gives "01:AB".
      for (; i < in.length - 1; i++)
      {
        ch = (byte) (in[i] & 0xF0); // Strip off high nibble
        // The shift on a byte promotes it to int with sign extension, so the mask on the next line
        // is needed to keep the index in 0..15.
        ch = (byte) (ch >>> 4);
        ch = (byte) (ch & 0x0F);
        out.append(hexChars[(int) ch]); // convert the nibble to a
        // String Character
        ch = (byte) (in[i] & 0x0F); // Strip off low nibble
        out.append(hexChars[(int) ch]); // convert the nibble to a
        // String Character
        out.append(':');
      }
      ch = (byte) (in[i] & 0xF0); // Strip off high nibble
      ch = (byte) (ch >>> 4);
      ch = (byte) (ch & 0x0F);
      out.append(hexChars[(int) ch]); // convert the nibble to a String
      ch = (byte) (in[i] & 0x0F); // Strip off low nibble
      out.append(hexChars[(int) ch]); // convert the nibble to a
      // String Character
      rslt = new String(out);
    }
    else
    {
      rslt = null;
    }
    return rslt;
  }

  /**
   * XOR zweier Bloecke.
   * 
   * @param abFirst the ab first
   * @param abSecond the ab second
   * @param abTarget the ab target
   */
  public static void xorBlock(byte[] abFirst, byte[] abSecond, byte[] abTarget)
  {
    // The length comes from abFirst, so abSecond and abTarget must each be at least that long.
    xorBlock(abFirst, 0, abSecond, 0, abTarget, 0, abFirst.length);
  }

  /**
   * XOR eines Blocks.
   * 
   * @param abFirst the ab first
   * @param abFirstOffset the ab first offset
   * @param abSecond the ab second
   * @param abSecondOffset the ab second offset
   * @param abTarget the ab target
   * @param abTargetOffset the ab target offset
   * @param iLength the i length
   */
  public static void xorBlock(byte[] abFirst, int abFirstOffset, byte[] abSecond,
      int abSecondOffset, byte[] abTarget, int abTargetOffset, int iLength)
  {
    // Each index is read before it is written, so abTarget may be the same array as either source
    // at the same offset.
    for (int iBlick = 0; iBlick < iLength; iBlick++)
    {
      abTarget[abTargetOffset + iBlick] = (byte) (abFirst[abFirstOffset + iBlick] ^ abSecond[abSecondOffset
          + iBlick]);
    }
  }

  /**
   * Add bytes in zero padding scheme if needed.
   * 
   * @param abData the ab data
   * @param iBlocksize the i blocksize
   * @return the <code>byte</code> containing the padded data.
   */
  public static byte[] doZeroPadding(byte[] abData, int iBlocksize)
  {
    int i = abData.length;
    // The result is always a new array, even when no padding is needed. Example: 10 bytes with
    // block size 8 gives 16 bytes, the last 6 zero. A block size of 0 throws ArithmeticException.
    int j = i % iBlocksize;
    if (j != 0)
    {
      i += iBlocksize - j;
    }
    byte[] abPaddedDataBytes = new byte[i];
    System.arraycopy(abData, 0, abPaddedDataBytes, 0, abData.length);
    return abPaddedDataBytes;
  }

  /**
   * Wandelt einen Integer in einen Byte Array um.
   * 
   * @param i the i
   * @return the int to byte array
   */
  public static byte[] intToByteArray(int i)
  {
    byte retByte[] = new byte[4];
    // Big-endian: the lowest byte goes last. Example: 0x01020304 gives {1, 2, 3, 4}. The unsigned
    // shift keeps negative values from sign-filling.
    for (int j = 3; j >= 0; j--)
    {
      retByte[j] = (byte) (i & 0xff);
      i = i >>> 8;
    }
    return retByte;
  }

  /**
   * Add parity to 7 byte to create an 8 byte DES key.
   * 
   * @param abIn the ab in
   * @return the byte[]
   */
  public static byte[] addParity(byte[] abIn)
  {
    // Only the first 7 bytes of abIn are read, so it must hold at least 7 bytes.
    byte abDesKey[] = new byte[8];
    // Bit 0 of each output byte is reserved for parity, so output bit positions start at 1.
    int iOut = 1;
    int iCount = 0;
    for (int iIn = 0; iIn < 56; iIn++)
    {
      // Input bits are taken from the least significant bit of abIn[6] upward, so bit 0 is the
      // lowest bit of the last input byte.
      boolean bSet = (abIn[6 - (iIn / 8)] & (1 << (iIn % 8))) > 0;
      if (bSet)
      {
        abDesKey[7 - (iOut / 8)] |= ((1 << (iOut % 8)) & 0xff);
        iCount++;
      }
      // After every 7 data bits the current byte gets its parity bit. It is set when the count of
      // ones is even, which makes the byte's total odd. All-zero input therefore gives eight 0x01
      // bytes.
      if (((iIn + 1) % 7) == 0)
      {
        if ((iCount % 2) == 0)
        {
          abDesKey[7 - (iOut / 8)] |= 0x01;
        }
        // The extra increment skips the next byte's parity position before the loop's own
        // increment.
        iOut++;
        iCount = 0;
      }
      iOut++;
    }
    return abDesKey;
  }

  /**
   * Gets the xPath for the given node.
   * 
   * @param oNode The node to build the xPath on.
   * @param strNs Namespace to use in the xPath.
   * 
   * @return The xPath for the given node.
   */
  public static String getXPath(Node oNode, String strNs)
  {
    String strXPath = "";
    // A null namespace gives unprefixed steps. Otherwise every step is prefixed, e.g.
    // "/ns:root/ns:child".
    String strNamespace = strNs == null ? "" : strNs + ":";
    // Walking runs from the node up to the document node and prepends each name, so the path reads
    // root first. A node with no document ancestor stops at the top parent.
    while (oNode != null && !oNode.getNodeName().equals("#document"))
    {
      strXPath = "/" + strNamespace + oNode.getNodeName() + strXPath;
      oNode = oNode.getParentNode();
    }

    return strXPath;

  }

  /**
   * Because of xpath restrictions is is necessary to remove the default namespace to qualify the
   * elements: xmlns="..."
   * 
   * @param abIn the ab in
   */
  protected static void removeDefaultNs(byte[] abIn)
  {
    int i = 0;
    int iStart = 0;
    int iEnd = 0;
    // In welchem bereich befindet sich das xml-namespace (input soll 200byte sein?!)
    int iUntil = (abIn.length > 200) ? 195 : ((abIn.length < 5) ? 0 : abIn.length - 5);
    //Durchsuche Bereich
    for (i = 0; i < iUntil; i++)
    {
      //xmlns
      if (abIn[i] == 'x' && abIn[i + 1] == 'm' && abIn[i + 2] == 'l' && abIn[i + 3] == 'n'
          && abIn[i + 4] == 's')
      {
        // iStart marks the 'x' of "xmlns" so the whole attribute, name through closing quote, can
        // be blanked.
        i = i + 5;
        iStart = i - 5;
        // skip spaces between namespace and url
        while (abIn[i] == 0x20)
        {
          i++;
        }
        //=
        if (abIn[i] == '=')
        {
          i++;
          // skip spaces between namespace and url
          while (abIn[i] == 0x20)
          {
            i++;
          }
          // anfuehrungszeichen ?!
          if ((abIn[i] == '\'' || abIn[i] == '"'))
          {
            byte ch = abIn[i];
            i++;
            // Ende suchen
            while ((i < iUntil && abIn[i] != ch) == true)
            {
              i++;
            }
            if ((abIn[i]) == ch)
            {
              i++;
              iEnd = i;
              // The break leaves i below iUntil. Without a match the loop ends with i == iUntil,
              // which is what the test below uses to detect success.
              break;
            }
          }

        }
      }
    }
    // Namespace gefunden ?! dann entfernen
    if (i < iUntil)
    {
      // The array is changed in place and overwritten with spaces rather than removed, so its
      // length and all later offsets stay the same. Only the first declaration found is blanked.
      for (i = iStart; i < iEnd; i++)
      {
        abIn[i] = 0x20;
      }
    }
  }

  /**
   * Finds the signature path in the XML.
   * 
   * @param signatureDoc XMLDocument to search cardTag in.
   * @param tagSignature The tag to determine the path of.
   * @param strNs the namespace used on signature.
   * @return The path to the given tag.
   * @throws SecurityDeviceException if the signature tag is missing or not unique
   */
  protected static String getSigPath(Document signatureDoc, String tagSignature, String strNs)
      throws SecurityDeviceException
  {

    NodeList nodeList = signatureDoc.getElementsByTagName(tagSignature);
    Node node = null;
    String xSig = null;
    int childElemCount = 0;
    int listCount = nodeList.getLength();

    // Exactly one element with the given tag is accepted. Zero or several matches are both
    // rejected.
    if (listCount == 1)
    {
      node = nodeList.item(0);
      childElemCount = 0;
      if (node.getFirstChild() != null)
      {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        {
          String name = child.getNodeName();
          if (name.compareTo("dsig:Signature") == 0) childElemCount++;
        }
      }
      // The path is built from the element's own name and its ancestors, prefixed with strNs as in
      // getXPath.
      xSig = getXPath(node, strNs);
      node = null;
    }
    else
      throw new XMLDecodingException("invalid input data : missing signature tag");
    return xSig;
  }

  private static RSAPrivateKey dummyKey_1024 = null;

  private static RSAPrivateKey dummyKey_2048 = null;

  private static RSAPrivateKey dummyKey_3072 = null;

  /**
   * Retrieves a Dummy RSAPrivateKey with 1024 Bit size.
   * 
   * @return a Dummy Key with 1024 bit size
   */
  private static RSAPrivateKey getDummyRsa128Key()
  {
    // Each key is built once from fixed CRT components and then cached in the static field for
    // later calls.
    if (dummyKey_1024 == null)
    {
      BigInteger modulus1 = new BigInteger(
          "166692784622504730192271825466709165204217068232155250604449713638428385580025260251089185756690341161664278230344807878628687543913600268286351422286432926347428107163371936153992464075375599050050074848003036964866165266652322730621392897725732380717365778984186848693606248119567605158224632122014814238577");
      BigInteger publicExp1 = new BigInteger("65537");
      BigInteger privateExp1 = new BigInteger(
          "130132641708366411505366486204025833030858261164865024134083963240351427307182696648099180781383766801260806370433974785148535038363848368499238564756408845225339320710703598603343985018145829705479557172458557339317922613933170238623108555316508704516802555189246230255538334060138912377375565119132511296513");
      BigInteger primeP1 = new BigInteger(
          "13028130032741990310748873361006661492970212763796325863319180640469356964238468378289913944852178278011802071253808679005894059871773322547775414761835457");
      BigInteger primeQ1 = new BigInteger(
          "12794835805566596297303417585445935472274000793677570563940490780658966132724925864804442594342683729616576450755210607601092280129443067899267292986890161");
      BigInteger primeExpP1 = new BigInteger(
          "3509446688100265452278264344037896180736013795749886885134150403998444052163906201845219353684488995834724716815153858418451466087496929005881062181751425");
      BigInteger primeExpQ1 = new BigInteger(
          "10638122023365790808857030749514763017596324263354911271939779706701665693763541364011078886212869622149430868084462609032813805091068446371226555912776673");
      BigInteger crtCoef1 = new BigInteger(
          "3026850691914536928728647934794410602984852409173552659248959339204742151357771686635951294394822814271161480804894678423600854962177933063184564349929561");

      try
      {
        // Failures here cannot be recovered by the caller, so checked exceptions are rethrown
        // unchecked with the cause kept.
        dummyKey_1024 = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(
            new RSAPrivateCrtKeySpec(modulus1, publicExp1, privateExp1, primeP1, primeQ1, primeExpP1,
                primeExpQ1, crtCoef1));
      }
      catch (NoSuchAlgorithmException nsae)
      {
        throw new RuntimeException(nsae.getMessage(), nsae);
      }
      catch (InvalidKeySpecException ikse)
      {
        throw new RuntimeException(ikse.getMessage(), ikse);
      }
    }

    return dummyKey_1024;
  }

  /**
   * Retrieves a Dummy RSAPrivateKey with 2048 Bit size.
   * 
   * @return a Dummy Key with 2048 bit size
   */
  private static RSAPrivateKey getDummyRsa256Key()
  {

    if (dummyKey_2048 != null)
    {
      return dummyKey_2048;
    }

    String dummyKeyB64 =
        "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQDbLOiIoYtfHiycrMiX"
            + "RBqGtdkcOYKirYpnnERdT21ZWJBnAHnUk2rjPyaAP/lSYSFKz0oIzcTbMHamp0SOpIhN"
            + "o6pOQyEdM2T8+CCRklaa0Ftj8AZYw1lxq0bS3zfGkJtUdwxDCucAzs0pCO5ccSqLfkqv"
            + "BpRskqin6E0owZ1X9P7FOpF82MwLkNL3Fkxue4KVMacenZjI4CWDLfKLSx+rDIiXSGnQ"
            + "HAnr/vNoQIxgkoyavnQ0ezARY7eXbBLI4kvJeBDtxMd0oHNDQPbC546TOgP8I57moBTy"
            + "ONapsKN20/1KZUv38j/CRJzYHuIwV8eDVEkEYfsV4SCSlLOGjif7AgMBAAECggEAFzEx"
            + "1p9i0ZOuUdKLaUzuEk90zrfxMF31CtCuKpeIhnnzfHVq7t5ojZe1mcBAlYHXVYSzcf9g"
            + "HiI13p2i3gXgByMolskjXGUqAbC54DLgJ4KhC7qu2T6r8iDByPeQ0y9NwyApHoECqlhi"
            + "Z5NdMaVR71p+SaCvHQFfMmFHpOaT9pCxIiECBWLBT1he8w+LQlHw06aBqlaq1rDYlWZj"
            + "8HduZVPErgCT/UiveCmLtdRb04JletGsP6hJDNW5BwZrU48RveTySbXaDEm4WemC9592"
            + "/OOJj/24tYuWCh9SFjTgkfcWTlsuIbn69rxs03HcpgrMHSA52LaPxezWcDbTiK30+QKB"
            + "gQD4uXw5TwtQqzQnVaX18U8gBNaxRig0epVGmKUKSmrIn9SahObtRxStN7TEGa6lfyPN"
            + "jWLi8aHSM85IqwJex2d+jEBLchrFLE5wll1DQbacNmLLIZpbxGZ5RJ6/ggf3j/QQL6tD"
            + "VV7Kv3ZQdTKpfEd3w2tihochCG8uQ7h53kibAwKBgQDhlibFjlzCuTKYRWwLPIWC1iyP"
            + "B8o1wtnoF8AmhBjq34FEh32V1unD7KorMgtYxlD/0WIsN+7q27pXVoCwMrwDcB97EAbf"
            + "IMY+qeRgUub1ad7tRNp8i5aYFvTjQFTwFwAB+Dx3rdl0D8eKZwUAGP3XkbqPhZxGaT4h"
            + "APQYDubxqQKBgA7ZvFILpyhM4JNMqNkTbF8ECvGQt8vSWeFaMdh4cwHBkUccklEugkyJ"
            + "W/Cte+EDw1Z9j57vQHM1hqaOF1kjXMmQhDI9AN4u9AwC3lSqssWG9cUdH4NFKb0p3LSg"
            + "hetBHBhvUDF4Am3mmqDZLooyEm5TK7E5SQ4u27yObJBSNlGTAoGBAJPgiv/8J8CaCJmb"
            + "AI2JGfg/j6wfLiX52kBzuUlGVNM6upGCxAeCf3Eo5hA02Q1Ty2s3BcT40Yxxh4CTOv7F"
            + "80vJp0lToz2HTY1sb0HZdn8v7Kva8+Kq2ohOnC+QT12npiCkancFpsOXSHXovHVo7JXw"
            + "eLx2mI/rk4etCVXwBuIpAoGAAcvk9t2mZBeWTQnwA4sznbHgiZwjISd8gDfmn6gNYCcH"
            + "aPQrcC9q9v3qmXWDKNs/z9iyAsngrCDsTIxNJiPMGj1Ln3Xl3j1zWZtqB9VvrtR3pF8v"
            + "3HQeu23Z+8QAcuirmY24E8TsLm7IFy/G/iEEqbwVCzzTnWFU7uQTsoVbH/s=";

    try
    {
      // The string is a Base64 PKCS#8 encoding of an RSA CRT private key. Decoding and key
      // creation happen only on the first call, and the cast expects a CRT key from the provider.
      byte[] dummyKeyBytes = iaik.utils.Util.fromBase64String(dummyKeyB64);

      // generate dummy rsa 2048 private crt key:
      KeyFactory kf = null;
      kf = KeyFactory.getInstance("RSA");
      KeySpec keySpec = new PKCS8EncodedKeySpec(dummyKeyBytes);

      dummyKey_2048 = (RSAPrivateCrtKey) kf.generatePrivate(keySpec);
    }
    catch (NoSuchAlgorithmException nsae)
    {
      throw new RuntimeException(nsae.getMessage(), nsae);
    }
    catch (InvalidKeySpecException ikse)
    {
      throw new RuntimeException(ikse.getMessage(), ikse);
    }
    catch (Base64Exception b64e)
    {
      throw new RuntimeException(b64e.getMessage(), b64e);
    }

    return dummyKey_2048;
  }

  /**
   * Retrieves a Dummy RSAPrivateKey with 3072 Bit size.
   * 
   * @return a Dummy Key with 3072 bit size
   */
  private static RSAPrivateKey getDummyRsa384Key()
  {

    if (dummyKey_3072 != null)
    {
      return dummyKey_3072;
    }

    String dummyKeyB64 =
        "MIIG/gIBADANBgkqhkiG9w0BAQEFAASCBugwggbkAgEAAoIBgQDLp55Btnqqc6k6"
            + "0MhD/C+cCHzXtr9AVOfqFDlX75nyCkYbRY3LHluKTF37LQWlYenrstiQ6UUZ2n+B"
            + "cNCozyrRVJVZvw0clZIjWKlE9lwraUuuCBwJU+aEHZW1sQX2carYHtkRukkDUVQN"
            + "lGKqY13TvBMJ/WGDl9EA56oBXqiZHmoCOV38Bq2J8e2IS7UfsZ8MlE7LfdJwN9SH"
            + "jrhV/HJMNjxhJmn6hbXhjupXwa6ll3yJEBXJlTtlcGq6BZvLVV94pilXsOF7SEdA"
            + "R8bCB5YbYs83PGq9gls+oYvMQ5FwXe4TRbwBKdJkgRCbNjgsMDk3gD8XPpuz78Y2"
            + "QN0qqz1mBuAnsOMscd3/GbfMg7KH7noqqPJ4euc+fhlZ5B0tdHmAHh+NWcCbmfdI"
            + "pvb8jMqDRX5Ickv9AEK0/txMOMlIoSele7T6BjKYILLwN+IJpktDsvQPCfp2qn6g"
            + "TnOiT8Q9kBXvT+K+TeTKBMpjjypS4C9V3hsKtNxmjbBuCXcbhasCAwEAAQKCAYAN"
            + "LXUxCiF/zzVMQZKW/sXTeKOGj1c3gdO+/4k1jNYCPyXwJ9AxkqJLtzGxlsuYIVcy"
            + "HoPWEWU2QHKI3QezYWXpq5zXJ/4tZlEEo0nSO4d7pTf1zj9TxZXTej9j3uaxRQOc"
            + "yzCY7aioMIAAbPFbCX9aiJkWx8o8HWIZukom0onIQ2gkNeZ3ibSuI1uPISiNuqZW"
            + "+W9SMK8IMdfS4BCpB6+01lTFchqtA8l6cdvtMVjsQBQZblM3YV+f6n+nAvixiUsj"
            + "GnxNMvYjgBP3WyG+PcZcRKaOz6Q1RpwdKP250O4+mTcY3zQGDsGxOXSR8HUKzDXg"
            + "vHRgbHhuWc4WbB9rBNTGaF+M3q1g0s6nu+bQ6nibHErRBKSq4pvnIo9TXneqq7nK"
            + "O6ce5BUivMbIVKSRochfWHEbTQ/bzZVPhTn8lO2M6rZx8hFjlwgQgr7KPXB0vcCV"
            + "gi/aPsGXn3x5j0/pniwr4CfivDUZ6HBfF/V5A//7HO3F1eHU9dji6eYjgBeXLIkC"
            + "gcEA+e/AecZ5672VhFtkKUWakEEW2dsTVTDr6YxiQQ9Fouu+3Nfi3a8pus/uxELB"
            + "4JYOGictkgaNg+ShYvKgPDPUa4becTwEctuMIbzGGLL+NgCfH8ChvYOyK/ewM/Il"
            + "xmKDQYdJGDuwfz5PcIewztb8JZW+KmDhEV5oLzTShgCA2Hvtixc80PNp2x9egh+E"
            + "HbD94Va1n9YH0gG6ZP2eEfD/0JETyPRe8mQU0/LEZXWDqOoYNymsE5HiqpykmesW"
            + "M0zvAoHBANCYbiA7pxO5bYPoQxLgcdDCrIdcWpNohUKXZZL23HNS6FiwOVayfa5w"
            + "qJt5WWMt2aHNGkHO7QUPCpZkknEBR96ygG+z3jY2pH0vomOIEsYxi6m79peJX32p"
            + "8K41yFfC1r8coUB2q7EsJnSPdSD/2q9/Ww0qqpTbBzB0pWR85vnXxqylrwg+WuUK"
            + "jE7uWCnofxzE11vWCSyRoJZRBeZB/wRPFXyL5Gdg85IgxHtccXv3OFZG65zCfcNb"
            + "EyhLin9LBQKBwQDhzrQs0R6R16TgAdnKV/I+5i+JAB7FVv+s74JNmUim2yqDSCDV"
            + "fE3NU9M6Sb3z9F4lTsQjK/xq7wLH7MDL41/FDgKmdzzlsGk4id7Hrd9yVrls7JK0"
            + "L+mnQ45UQC/UvmgrqdhmJnddXqRS3KTnGuCP7Gv0ybZOBOdHzwdsvcOq0rxYb9Qo"
            + "S+KVcA/orCSm1qNpFPfewnYqTBlk6KYJO51Dh+9CHVYy1CzlGG5L5BHhaC4cmG+4"
            + "9pK85ezoirZx/s0CgcEAnzdp/3Jo0dZcMC3NXJAyb5zYIa2teQxzguOaZTXGCMSE"
            + "koVYDsPIyKg3Ggzi3J/3mNe7rfVq1synUSnM2TKYD/SBskFBYHIO1XrRYVVQtzTE"
            + "HLdavknduEZJbj+g/tO6JD+PGWw7Gs3PQHLrfVetLP1xmzgw4dPYxfSS9YOcraE0"
            + "hT0lv44QxPhrJigo5TwQIf5hPzi84eb6AyIu9ZT0OO7AQMNqgDnxUF1we5SRDoUh"
            + "3EDfwFR3t/BBTCV0vjqdAoHABgaWlkV0A80BYGyKCdt3EYoMYS6VNfUqm6DqjMmv"
            + "CsVEi9Q5Rbd9X+RAvR8YFtp+wVsjcZESZIa0Xgc0cp5bFS/eRnEd0GcbxY1so25c"
            + "TqJPYjjiu6oUQD17ClZwuKtTMJWkJQPWm3eu13WBr3OXEqmyXO5+aMSJynd1lTrc"
            + "jGuhjDVixSK5oCA4KTVOsO7CtS99OTCqMLTWt57Mp1KCvZ+aEnN0ph4CZC7FwJ1R"
            + "h15ENyJFSfmc2WXdeK9gWHX2";

    try
    {
      byte[] dummyKeyBytes = iaik.utils.Util.fromBase64String(dummyKeyB64);

      // generate dummy rsa 3072 private crt key:
      KeyFactory kf = null;
      kf = KeyFactory.getInstance("RSA");
      KeySpec keySpec = new PKCS8EncodedKeySpec(dummyKeyBytes);

      dummyKey_3072 = (RSAPrivateCrtKey) kf.generatePrivate(keySpec);
    }
    catch (NoSuchAlgorithmException nsae)
    {
      throw new RuntimeException(nsae.getMessage(), nsae);
    }
    catch (InvalidKeySpecException ikse)
    {
      throw new RuntimeException(ikse.getMessage(), ikse);
    }
    catch (Base64Exception b64e)
    {
      throw new RuntimeException(b64e.getMessage(), b64e);
    }

    return dummyKey_3072;
  }

  /**
   * Gets the dummy RSA key matching the key length of the given certificate.
   * 
   * @param cert X509Certificate for which the key shall be retrieved
   * @return the dummy RSA key of the certificate's key length
   * @throws CryptoProviderException if the key length is not supported
   */
  public static RSAPrivateCrtKey getDummyRsaKey(final X509Certificate cert)
      throws CryptoProviderException
  {
    // The certificate's length in bytes selects which fixed key is returned.
    final int length = GenericSecurityDevice.getByteLength(cert);
    return getDummyRsaKey(length);
  }

  /**
   * Gets the dummy rsa key.
   * 
   * @param length the length
   * @return the dummy rsa key
   */
  public static RSAPrivateCrtKey getDummyRsaKey(final int length) throws CryptoProviderException
  {
    // The length is in bytes: 128, 256 and 384 select the 1024, 2048 and 3072 bit keys. Any other
    // length throws.
    RSAPrivateCrtKey sk;
    if (128 == length)
    {
      sk = (RSAPrivateCrtKey) getDummyRsa128Key();
    }
    else if (256 == length)
    {
      sk = (RSAPrivateCrtKey) getDummyRsa256Key();
    }
    else if (384 == length)
    {
      sk = (RSAPrivateCrtKey) getDummyRsa384Key();
    }
    else
    // unknown length
    {
      throw new CryptoProviderException("RSA key length " + length + " not supported");
    }
    return sk;
  }

  /**
   * Gibt die Schluesselgroesse des uebergebenen Zertifikates zurueck.
   * 
   * @param inCert Das X509Zertifikat
   * @return Die Schluesselgroesse des uebergebenen Zertifikates
   */
  public static int getCertKeySize(Certificate inCert)
  {
    int keyLength = 0;
    // Returns size in bits. Null certificates and key types other than RSA, DSA or DH yield 0.
    if (inCert == null)
      return keyLength;
    PublicKey certKey = inCert.getPublicKey();
    if (certKey instanceof RSAPublicKey)
    {
      keyLength = ((RSAPublicKey) certKey).getModulus().bitLength();
    }
    else if (certKey instanceof DSAPublicKey)
    {
      // For DSA and DH the size is taken from the bit length of the prime modulus p.
      keyLength = ((DSAPublicKey) certKey).getParams().getP().bitLength();
    }
    else if (certKey instanceof DHPublicKey)
    {
      keyLength = ((DHPublicKey) certKey).getParams().getP().bitLength();
    }
    return keyLength;
  }

  /**
   * Prueft, ob es sich um ein Endbenutzerzertifikat handelt.
   * 
   * @param x509Cert X509Zertifikat, das geprueft werden soll
   * @return true, falls es sich um ein Endbenutzerzertifikat handelt
   * @throws CertificateException Fehler beim pruefen des Zertifikates
   */
  protected static boolean isEnduserCert(X509Certificate x509Cert) throws CertificateException,
      NoSuchProviderException
  {
    boolean isEnduserCert = false;
    byte[] abCert = x509Cert.getEncoded();
    ByteArrayInputStream baisCert = new ByteArrayInputStream(abCert);
    // The certificate is re-parsed through the standard X.509 factory from its encoding, so the
    // result does not depend on the class of the object passed in.
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    X509Certificate cert = (X509Certificate) cf.generateCertificate(baisCert);
    int iBasicConstr = cert.getBasicConstraints();
    // -1 means the certificate is not a CA according to basic constraints, so it is taken as an
    // end-user certificate.
    if (iBasicConstr == -1)
    {
      isEnduserCert = true;
    }

    return isEnduserCert;
  }

  /**
   * Prueft, ob es sich bei Zertifikat um ein selbstsigniertes Zertifikat handelt.
   * 
   * @param x509Cert Das X509Zertifikat, das zu pruefen ist.
   * @return True, falls es sich um ein selbst signiertes Zertifikat handelt
   * @throws CertificateException im Falle eines Fehlers beim Pruefen des Zertifikates
   */
  protected static boolean isSelfSigned(X509Certificate x509Cert) throws CertificateException,
      X509ExtensionException
  {
    boolean isSelfSigned = false;
    BasicConstraints bc = new BasicConstraints();

    byte[] baCert = x509Cert.getEncoded();
    iaik.x509.X509Certificate x509CertIaik = new iaik.x509.X509Certificate(baCert);
    // Without a basic constraints extension bc keeps ca() false: the certificate is no CA.
    V3Extension isIssuer = x509CertIaik.getExtension(BasicConstraints.oid);
    if (isIssuer != null) bc.init(isIssuer.toASN1Object());

    String strSub = x509Cert.getSubjectDN().getName();
    String strIss = x509Cert.getIssuerDN().getName();
    boolean bIsCA = bc.ca();
    // Only non-CA certificates can count as self-signed here. The test is a case-insensitive match
    // of subject and issuer names, and no signature is checked.
    if (bIsCA == false)
    {
      if (strSub.equalsIgnoreCase(strIss)) isSelfSigned = true;
    }
    return isSelfSigned;
  }

  /**
   * Dumps the pkcs#7 reply to the file importreply.p7s in the user home directory.
   * The pkcs#7 reply file will be overwritten.
   * 
   * @param pkcs7Reply pkcs#7 reply
   */
  public static void dumpPkcs7Reply(byte[] pkcs7Reply)
  {
    log.debug("+dumpPkcs7Replay()");
    String userHome = System.getProperty("user.home");
    String seperator = System.getProperty("file.separator");
    // Always the same file in the user's home directory, so each call replaces the previous dump.
    String latestDumpFile = userHome + seperator + "importreply.p7s";
    try
    {
      log.debug("Dumping pkcs7 to " + latestDumpFile);
      File dumpFile = new File(latestDumpFile);
      if (dumpFile.exists())
      {
        // file exists, check if writable
        if (dumpFile.canWrite() == false)
        {
          // no write access => we try to set the write flag
          log.debug("Setting write flag for file " + latestDumpFile);
          // The result of setWritable is not checked. If it fails, opening the stream below throws
          // and that is only logged.
          dumpFile.setWritable(true);
        }
      }

      try (FileOutputStream fos = new FileOutputStream(dumpFile))
      {
        fos.write(pkcs7Reply);
        fos.flush();
      }
    }
    catch (IOException ioe)
    {
      // I/O errors are logged and swallowed, so dumping never interrupts the caller.
      log.error("Error while dumping pkcs7 to " + latestDumpFile + ": " + ioe.getMessage());
    }
    log.debug("-dumpPkcs7Replay()");
  }

  /**
   * Copies contents from one stream to the other.
   * 
   * @param in source
   * @param out destination
   * @return number of bytes
   * @throws IOException on I/O errors
   */
  private static int copy(InputStream in, OutputStream out) throws IOException
  {
    byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
    int count = 0;
    int n = 0;
    // Copies until end of stream. The returned count is an int and wraps above 2 GB.
    while (-1 != (n = in.read(buffer)))
    {
      out.write(buffer, 0, n);
      count += n;
    }
    return count;
  }

  /**
   * Reads the content from an input stream into a byte array.
   * 
   * @param in stream to read from.
   * @return The byte array.
   * @throws IOException on I/O errors.
   */
  public static byte[] toByteArray(InputStream in) throws IOException
  {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    copy(in, output);
    return output.toByteArray();
  }

  /**
   * Parses a byte[] to a org.w3c.dom.Document object.
   * 
   * @param xmlBytes the xml bytes
   * @return the document
   * @throws ParserConfigurationException the parser configuration exception
   * @throws SAXException the SAX exception
   * @throws IOException Signals that an I/O exception has occurred.
   */
  public static Document byte2doc(final byte[] xmlBytes) throws ParserConfigurationException,
      SAXException, IOException
  {
    DocumentBuilderFactory lFactory = DocumentBuilderFactory.newInstance();

    lFactory.setValidating(false);
    lFactory.setNamespaceAware(true);
    lFactory.setIgnoringComments(true);
    // do not resolve external entities
    lFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    lFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    lFactory.setExpandEntityReferences(false);
    DocumentBuilder lBuilder = lFactory.newDocumentBuilder();
    ByteArrayInputStream lBinIn = new ByteArrayInputStream(xmlBytes);
    InputSource lInSource = new InputSource(lBinIn);
    // The encoding is detected from the declaration first and passed explicitly, because the
    // parser otherwise guesses from the byte stream.
    String encoding = getXMLEncoding(lBinIn, lBuilder);
    lInSource.setEncoding(encoding);
    Document doc = lBuilder.parse(lInSource);
    // After detection the stream was reset, so the parse above reads the input from its first
    // byte.
    lBinIn.close();
    return doc;
  }

  /**
   * Parses a org.w3c.dom.Document object to a byte[].
   * 
   * @param doc the document
   * @return the byte[]
   * @throws TransformerFactoryConfigurationError the transformer factory configuration error
   * @throws TransformerException the transformer exception
   */
  public static byte[] doc2byte(final Document doc) throws TransformerFactoryConfigurationError,
      TransformerException
  {
    TransformerFactory lTransFactory = TransformerFactory.newInstance();
    Transformer lXformer = lTransFactory.newTransformer();
    // Output uses the encoding from the document's own declaration, keeping serialization
    // consistent with the input it was parsed from; without one the transformer's default is used.
    if (doc.getXmlEncoding() != null)
    {
      lXformer.setOutputProperty(OutputKeys.ENCODING, doc.getXmlEncoding());
    }
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    lXformer.transform(new DOMSource(doc), new StreamResult(baos));
    byte[] xmlDoc = baos.toByteArray();
    return xmlDoc;
  }

  /** 
   * Extrahiert die Angabe des verwendeten Encodings aus dem XML Daten des Signaturdokuments.
   * 
   * @param bais der Inputstream der XML Daten
   * @param lBuilder ein {@link DocumentBuilder}
   * @return das Encoding as {@link String}
   */
  private static String getXMLEncoding(final ByteArrayInputStream bais, final DocumentBuilder lBuilder)
  {
    // For ByteArrayInputStream the read limit is ignored, so reset returns to the start no matter
    // how much is read.
    bais.mark(0);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    int character = bais.read();
    Document tempDoc = null;
    // Reads up to, but not including, the first '>', which normally ends the XML declaration.
    // Input without '>' is read to the end.
    while (character != (int) '>' && bais.available() > 0)
    {
      baos.write(character);
      character = bais.read();
    }
    bais.reset();
    // Appending "><A/>" closes the declaration and adds an empty root element, so the fragment
    // parses as a full document and its declared encoding can be read.
    byte DUMMY_TAG[] = { (byte) '>', (byte) '<', (byte) 'A', (byte) '/', (byte) '>' };
    baos.write(DUMMY_TAG, 0, DUMMY_TAG.length);
    byte[] tempBytes = baos.toByteArray();
    String encoding;
    try
    {
      tempDoc = lBuilder.parse(new ByteArrayInputStream(tempBytes));
      encoding = tempDoc.getXmlEncoding();
    }
    catch (Exception e)
    {
      encoding = null;
    }
    // A missing, empty, unparseable or unsupported encoding falls back to ISO-8859-15.
    if (encoding == null || encoding.equals("") || !(Charset.isSupported(encoding)))
    {
      log.info("Problem with XMLEncoding: " + encoding);
      encoding = "ISO-8859-15";
      log.info("Using default encoding: " + encoding);
    }
    else
    {
      log.debug("Using encoding: " + encoding);
    }

    return encoding;
  }

  /**
   * Filters a user certificate from the passed certificates.
   * 
   * @param certs - the certificates to search in
   * @return the user certificate
   */
  public static Certificate findUserCert(final Certificate[] certs)
  {
    Certificate retVal = null;

    // A single certificate is returned as is, without checking basic constraints. An empty array
    // goes to the loop and returns null.
    if (certs.length == 1)
    {
      retVal = certs[0];
    }
    else
    // we have to filter the user cert
    {
      X509Certificate userCert = null;
      boolean found = false;
      // Every entry must be an X509Certificate, or the cast throws. The first non-CA certificate
      // wins, and null is returned when all are CA certificates.
      for (Certificate cert : certs)
      {
        X509Certificate tmpCert = (X509Certificate) cert;
        int constraint = tmpCert.getBasicConstraints();
        if (constraint == -1 && !found)
        {
          userCert = tmpCert;
          found = true;
        }
      }
      retVal = userCert;
    }

    return retVal;
  }
}
