// Stand-in for IAIK-JCE iaik.asn1.structures.AlgorithmID: X.509 AlgorithmIdentifier (OID and
// optional parameters) with its JCE implementation name. equals/hashCode compare the OID only; the
// static constants are shared mutable objects.
package iaik.asn1.structures;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

public class AlgorithmID implements ASN1Type, Cloneable {

    /** OID -> JCE implementation name */
    private static final Map<String, String> IMPLEMENTATIONS = new ConcurrentHashMap<>();

    public static final AlgorithmID sha256 =
            new AlgorithmID("2.16.840.1.101.3.4.2.1", "SHA256", "SHA-256");
    public static final AlgorithmID sha256WithRSAEncryption =
            new AlgorithmID("1.2.840.113549.1.1.11", "sha256WithRSAEncryption", "SHA256withRSA");
    public static final AlgorithmID rsassaPss =
            new AlgorithmID("1.2.840.113549.1.1.10", "RSASSA-PSS", "RSASSA-PSS");
    public static final AlgorithmID rsaEncryption =
            new AlgorithmID("1.2.840.113549.1.1.1", "rsaEncryption", "RSA/ECB/PKCS1Padding");
    public static final AlgorithmID rsaesOAEP =
            new AlgorithmID("1.2.840.113549.1.1.7", "RSAES-OAEP", "RSA/ECB/OAEP");
    public static final AlgorithmID aes128_CBC =
            new AlgorithmID("2.16.840.1.101.3.4.1.2", "AES128-CBC", "AES/CBC/PKCS5Padding");
    public static final AlgorithmID aes192_CBC =
            new AlgorithmID("2.16.840.1.101.3.4.1.22", "AES192-CBC", "AES/CBC/PKCS5Padding");
    public static final AlgorithmID aes256_CBC =
            new AlgorithmID("2.16.840.1.101.3.4.1.42", "AES256-CBC", "AES/CBC/PKCS5Padding");
    public static final AlgorithmID hMAC_SHA1_ =
            new AlgorithmID("1.2.840.113549.2.7", "hmacWithSHA1", "HmacSHA1");
    public static final AlgorithmID hMAC_SHA224 =
            new AlgorithmID("1.2.840.113549.2.8", "hmacWithSHA224", "HmacSHA224");
    public static final AlgorithmID hMAC_SHA256 =
            new AlgorithmID("1.2.840.113549.2.9", "hmacWithSHA256", "HmacSHA256");
    public static final AlgorithmID hMAC_SHA384 =
            new AlgorithmID("1.2.840.113549.2.10", "hmacWithSHA384", "HmacSHA384");
    public static final AlgorithmID hMAC_SHA512 =
            new AlgorithmID("1.2.840.113549.2.11", "hmacWithSHA512", "HmacSHA512");
    public static final AlgorithmID pbkdf2 =
            new AlgorithmID("1.2.840.113549.1.5.12", "PBKDF2", "PBKDF2");

    private ObjectID algorithm;
    private ASN1Object parameter;
    private boolean encodeAbsentParametersAsNull;

    /** Registers the algorithm's name and JCE implementation name; absent parameters encode as NULL. */
    public AlgorithmID(String objectID, String name, String implementationName) {
        algorithm = new ObjectID(objectID, name, null);
        IMPLEMENTATIONS.putIfAbsent(objectID, implementationName);
        encodeAbsentParametersAsNull = true;
    }

    /** Parses an AlgorithmIdentifier SEQUENCE; absent parameters stay absent when re-encoded. */
    public AlgorithmID(ASN1Object algorithmIdentifier) throws CodingException {
        if (!(algorithmIdentifier instanceof SEQUENCE) || algorithmIdentifier.countComponents() < 1
                || algorithmIdentifier.countComponents() > 2
                || !(algorithmIdentifier.getComponentAt(0) instanceof ObjectID)) {
            throw new CodingException("not an AlgorithmIdentifier");
        }
        algorithm = (ObjectID) algorithmIdentifier.getComponentAt(0);
        if (algorithmIdentifier.countComponents() == 2) {
            parameter = algorithmIdentifier.getComponentAt(1);
        }
    }

    public ObjectID getAlgorithm() {
        return algorithm;
    }

    public String getName() {
        return algorithm.getName();
    }

    public String getImplementationName() throws NoSuchAlgorithmException {
        String name = IMPLEMENTATIONS.get(algorithm.getID());
        if (name == null) {
            throw new NoSuchAlgorithmException("no implementation known for " + this);
        }
        return name;
    }

    public ASN1Object getParameter() {
        return parameter;
    }

    public void setParameter(ASN1Object parameter) {
        this.parameter = parameter;
    }

    /** false for absent or ASN.1 NULL parameters */
    public boolean hasParameters() {
        return parameter != null && !(parameter instanceof NULL);
    }

    public void encodeAbsentParametersAsNull(boolean encodeAsNull) {
        encodeAbsentParametersAsNull = encodeAsNull;
    }

    /** The parameters as JCE AlgorithmParameters of the given algorithm (e.g. "OAEP"). */
    public AlgorithmParameters getAlgorithmParameters(String algorithm)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        if (!hasParameters()) {
            return null;
        }
        AlgorithmParameters params = AlgorithmParameters.getInstance(algorithm);
        try {
            params.init(DerCoder.encode(parameter));
        } catch (IOException e) {
            throw new InvalidAlgorithmParameterException("parameters of " + this + ": " + e.getMessage(), e);
        }
        return params;
    }

    public Mac getMacInstance() throws NoSuchAlgorithmException {
        return Mac.getInstance(getImplementationName());
    }

    public MessageDigest getMessageDigestInstance() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(getImplementationName());
    }

    @Override
    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(algorithm);
        if (parameter != null) {
            seq.addComponent(parameter);
        } else if (encodeAbsentParametersAsNull) {
            seq.addComponent(new NULL());
        }
        return seq;
    }

    @Override
    public Object clone() {
        try {
            AlgorithmID copy = (AlgorithmID) super.clone();
            if (parameter != null) {
                copy.parameter = DerCoder.decode(DerCoder.encode(parameter));
            }
            return copy;
        } catch (CloneNotSupportedException | CodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AlgorithmID && ((AlgorithmID) obj).algorithm.equals(algorithm);
    }

    @Override
    public int hashCode() {
        return algorithm.hashCode();
    }

    @Override
    public String toString() {
        return getName() + " (" + algorithm.getID() + ")" + (hasParameters() ? " with parameter" : "");
    }
}
