// Stand-in for IAIK-JCE iaik.asn1.structures.Attribute: X.501 Attribute SEQUENCE { type, SET OF value }.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;

public class Attribute implements ASN1Type {

    private final ObjectID type;
    private final ASN1Object[] values;

    public Attribute(ObjectID type, ASN1Object[] values) {
        this.type = type;
        this.values = values.clone();
    }

    public Attribute(AttributeValue value) throws CodingException {
        this(value.getAttributeType(), new ASN1Object[] { value.toASN1Object() });
    }

    @Override
    public ASN1Object toASN1Object() throws CodingException {
        SET set = new SET(true);
        for (ASN1Object v : values) {
            set.addComponent(v);
        }
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(type);
        seq.addComponent(set);
        return seq;
    }
}
