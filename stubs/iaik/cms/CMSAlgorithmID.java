// Stand-in for IAIK-CMS iaik.cms.CMSAlgorithmID: AlgorithmIDs of CMS algorithms.
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

public class CMSAlgorithmID extends AlgorithmID {

    /** PWRI-KEK key wrap, RFC 3211 (id-alg-PWRI-KEK). */
    public static final CMSAlgorithmID pwri_kek = new CMSAlgorithmID("1.2.840.113549.1.9.16.3.9", "PWRI-KEK", "PWRI-KEK");

    CMSAlgorithmID(String objectID, String name, String implementationName) {
        super(objectID, name, implementationName);
    }
}
