// Stand-in for IAIK-JCE iaik.asn1.structures.AttributeValue: a typed value that can make an Attribute.
package iaik.asn1.structures;

import iaik.asn1.ASN1Type;
import iaik.asn1.ObjectID;

public abstract class AttributeValue implements ASN1Type {

    public abstract ObjectID getAttributeType();
}
