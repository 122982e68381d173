// Stand-in for the IAIK PKCS#11 Wrapper (not served): iaik.pkcs.pkcs11.parameters.RSAPkcsOaepParameters,
// a CK_RSA_PKCS_OAEP_PARAMS.
package iaik.pkcs.pkcs11.parameters;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Library.CK_RSA_PKCS_OAEP_PARAMS;

public class RSAPkcsOaepParameters implements Parameters {

    private final Mechanism hashAlgorithm;
    private final long maskGenerationFunction;
    private final long source;
    private final byte[] sourceData;

    public RSAPkcsOaepParameters(Mechanism hashAlgorithm, long maskGenerationFunction, long source, byte[] sourceData) {
        this.hashAlgorithm = hashAlgorithm;
        this.maskGenerationFunction = maskGenerationFunction;
        this.source = source;
        this.sourceData = sourceData;
    }

    @Override
    public Structure getPKCS11ParamsObject() {
        CK_RSA_PKCS_OAEP_PARAMS params = new CK_RSA_PKCS_OAEP_PARAMS();
        params.hashAlg = new NativeLong(hashAlgorithm.getMechanismCode());
        params.mgf = new NativeLong(maskGenerationFunction);
        params.source = new NativeLong(source);
        if (sourceData != null && sourceData.length > 0) {
            Memory data = new Memory(sourceData.length);
            data.write(0, sourceData, 0, sourceData.length);
            params.pSourceData = data;
            params.ulSourceDataLen = new NativeLong(sourceData.length);
        }
        return params;
    }
}
