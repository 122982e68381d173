// Part of the IAIK-CMS stand-in (no IAIK counterpart): moves ASN.1 values between the IAIK
// stand-in types and BouncyCastle's by their DER encoding.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

final class Asn1Bridge {

    private Asn1Bridge() {
    }

    static byte[] der(ASN1Encodable value) {
        try {
            return value.toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static ASN1Primitive toBC(ASN1Object value) {
        try {
            return ASN1Primitive.fromByteArray(DerCoder.encode(value));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static AlgorithmIdentifier toBC(AlgorithmID algorithmID) {
        return AlgorithmIdentifier.getInstance(toBC(algorithmID.toASN1Object()));
    }

    static AlgorithmID toAlgorithmID(AlgorithmIdentifier algorithmIdentifier) throws CMSParsingException {
        try {
            return new AlgorithmID(DerCoder.decode(der(algorithmIdentifier)));
        } catch (CodingException e) {
            throw new CMSParsingException(e.getMessage());
        }
    }
}
