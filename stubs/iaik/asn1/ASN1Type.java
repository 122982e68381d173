// Stand-in for IAIK-JCE iaik.asn1.ASN1Type: a structure that converts itself to an ASN1Object.
package iaik.asn1;

public interface ASN1Type {

    /**
     * This stub declares only toASN1Object; IAIK's ASN1Type also declares decode(ASN1Object).
     */
    ASN1Object toASN1Object() throws CodingException;
}
