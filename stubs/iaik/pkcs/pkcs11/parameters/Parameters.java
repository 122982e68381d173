// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.parameters.Parameters, the
// parameter type of Mechanism.setParameters.
package iaik.pkcs.pkcs11.parameters;

import com.sun.jna.Structure;

public interface Parameters {

    /** The native parameter structure passed as CK_MECHANISM.pParameter. */
    Structure getPKCS11ParamsObject();
}
