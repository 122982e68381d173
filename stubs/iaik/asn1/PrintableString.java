// Stand-in for IAIK-JCE iaik.asn1.PrintableString: ASN.1 PrintableString.
package iaik.asn1;

import java.nio.charset.StandardCharsets;

public class PrintableString extends ASN1Object {

    public PrintableString(String value) {
        super(ASN.PrintableString, false);
        contents = value.getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public Object getValue() {
        return new String(contents, StandardCharsets.US_ASCII);
    }
}
