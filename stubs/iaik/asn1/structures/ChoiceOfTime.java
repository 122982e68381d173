// Stand-in for IAIK-JCE iaik.asn1.structures.ChoiceOfTime: RFC 5652 Time, UTCTime for 1950-2049,
// GeneralizedTime otherwise (encoded by BouncyCastle's Time).
package iaik.asn1.structures;

import java.util.Date;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.cms.Time;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

public class ChoiceOfTime {

    private final Date date;

    public ChoiceOfTime(Date date) {
        this.date = date;
    }

    public ASN1Object toASN1Object() {
        try {
            return DerCoder.decode(new Time(date).toASN1Primitive().getEncoded(ASN1Encoding.DER));
        } catch (java.io.IOException | CodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
